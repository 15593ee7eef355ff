/*
 * Wraps one ad history item for display, exposing its click and display counts and its begin and
 * end times formatted with the shared date-time format. Depending on the constructor used, a
 * wrapper also carries a site or an ad company. The site and company getters return null when that
 * part was not given.
 */
package com.pelvora.wnam.reports;

import com.pelvora.wnam.AdvCompany;
import com.pelvora.wnam.AdvHistoryItem;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.utils.DateUtils;

import java.util.Date;

public class AdvHistoryWrapper {

	private AdvHistoryItem item;
	private Site site;
	private AdvCompany company;
	
	public AdvHistoryWrapper(AdvHistoryItem item){
		this.item = item;
	}
	
	public AdvHistoryWrapper(AdvHistoryItem item, Site site){
		this.item = item;
		this.site = site;
	}
	
	public AdvHistoryWrapper(AdvHistoryItem item, AdvCompany company){
		this.item = item;
		this.company = company;
	}

	public int getClickCount() {
		return item.getClickCount();
	}
	
	public int getDisplayCount() {
		return item.getDisplayCount();
	}
	
	public String getStartPeriod() {
		return DateUtils.getDateTimeFormat().format(new Date(item.getBegin()));
	}
	
	public String getEndPeriod() {
		return DateUtils.getDateTimeFormat().format(new Date(item.getEnd()));
	}
	
	public String getSiteName() {
		// Joins the site id and address with a single space.
		return  site!=null?site.getId()+" " + site.getAddress():null; 
	}
	
	public String getCompanyName() {
		return  company!=null?company.getName():null; 
	}

	public String getAdvertiser() {
		return company!=null?company.getAdvertiser():null;
	}
}
