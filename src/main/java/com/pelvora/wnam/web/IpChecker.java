/*
 * Decides from the allowed_subnets parameter whether a client address is blocked. checkIpAccess
 * returns true only when subnets are configured and the address matches none of them.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.utils.Utils;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IpChecker {

    @Autowired
    private AppParameterManager environment;

    // MAP of subnets
    private Map<Long, Long> allowed_subnets;

    @PostConstruct
    public void init() {
        allowed_subnets = Utils.getMatchingSubnetsMap(environment.getProperty("allowed_subnets", ""));
    }

    public boolean checkIpAccess(String ipstr) {
        // With no subnets configured, no address is blocked.
        if (allowed_subnets.isEmpty()) return false;
        long given_ip = Utils.stringToLong(ipstr);
        //Loop thru subnets
        for (Long ip : allowed_subnets.keySet())
            if (ip == (given_ip & allowed_subnets.get(ip))) return false;
        return true;
    }
}
