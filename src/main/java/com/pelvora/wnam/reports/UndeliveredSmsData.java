/*
 * Groups SMS delivery counters by operator and by country, each list with its own total. Getters
 * return the live lists and totals for callers to fill in place; nothing here sums the lists into
 * the totals.
 */
package com.pelvora.wnam.reports;

import java.util.ArrayList;
import java.util.List;

public class UndeliveredSmsData
{

    private List<UndeliveredSmsInfo> operators      = new ArrayList<UndeliveredSmsInfo>();
    private UndeliveredSmsInfo       totalOperators = new UndeliveredSmsInfo();
    
    private List<UndeliveredSmsInfo> countries      = new ArrayList<UndeliveredSmsInfo>();
    private UndeliveredSmsInfo       totalCountries = new UndeliveredSmsInfo();

    public List<UndeliveredSmsInfo> getOperators()
    {
        return operators;
    }
    
    public List<UndeliveredSmsInfo> getCountries()
    {
        return countries;
    }

    public UndeliveredSmsInfo getTotalOperators()
    {
        return totalOperators;
    }
    
    public UndeliveredSmsInfo getTotalCountries()
    {
        return totalCountries;
    }
}
