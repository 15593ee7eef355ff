/*
 * Shows and trims the cache of pending SMS authorization requests. Both the GET and the POST end
 * in returnCache. It limits site owners to requests from sites they can see and adds the device
 * vendor from the MAC address. For users with isHideMacTel set, it also masks the MAC and phone
 * before the list reaches the view. The POST removes cached requests by phone number, and site
 * owners can remove only phones that belong to their own sites.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.OuiService;
import com.pelvora.wnam.services.sms.SmsQCache;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping({"/wnam/incomplete", "/lk/incomplete"})
public class IncompleteAuthController extends BaseController{

    @Autowired
    private OuiService ouiService;
    @Autowired
    private SmsQCache smsCache;
    @Autowired
    private BClientManager bClientManager;
    @Autowired
    private SiteManager siteManager;

    private String returnCache(ModelMap model) throws WnamException {
        WebInterfaceUser principal = getWebInterfaceUser();
        List<SmsRequestItem> cache = smsCache.getCache();
        if (principal.getRole().isSiteOwner()) {
            // Site owners see only entries whose site ID is among the sites findAllFiltered
            // returns for them and their clients. Other roles see the whole cache.
            Collection<Site> sites = siteManager.findAllFiltered(principal, bClientManager.getClientsId(principal.getBclient()));
            Set<String> siteIds = sites.stream().map(BaseDocument::getId).collect(Collectors.toSet());
            cache = cache.stream().filter(s -> siteIds.contains(s.getSmsStat().getSite())).collect(Collectors.toList());
        }
        for (SmsRequestItem i : cache) {
            SmsStat ss = i.getSmsStat();
            // The vendor is looked up from the full MAC before any masking, so masking does not
            // affect the lookup.
            ss.setVendor(ouiService.get(ss.getMac()));
            if (principal.isHideMacTel()) {
                // Masking keeps the first 9 characters of the MAC, so AA:BB:CC:DD:EE:FF becomes
                // AA:BB:CC:XX:XX:XX. A phone such as 79991234567 keeps 4 characters, then five
                // asterisks, then the rest from index 9, giving 7999*****67.
                if (ss.getMac() != null && ss.getMac().length() > 9) ss.setMac(ss.getMac().substring(0, 9) + "XX:XX:XX");
                if (ss.getPhone() != null && ss.getPhone().length() > 9) ss.setPhone(ss.getPhone().substring(0, 4)
                        + "*****" + ss.getPhone().substring(9));
            }
        }
        model.addAttribute("timeout", smsCache.getCacheTimeout());
        model.addAttribute("data", cache);
        return "incomplete";
    }

    @RequestMapping(method = RequestMethod.GET)
    public String get(ModelMap model) throws WnamException {
        return returnCache(model);
    }

    @RequestMapping(method = RequestMethod.POST)
    public String post(ModelMap model, @RequestParam(value = "id[]", required = false) String phones[]) throws WnamException {
        if (phones != null) {
            WebInterfaceUser principal = getWebInterfaceUser();
            // A null value means no limit, since only site owners get a set of permitted phones.
            Set<String> allowed = null;
            if (principal.getRole().isSiteOwner()) {
                Collection<Site> sites = siteManager.findAllFiltered(principal, bClientManager.getClientsId(principal.getBclient()));
                Set<String> siteIds = sites.stream().map(BaseDocument::getId).collect(Collectors.toSet());
                allowed = smsCache.getCache().stream().map(SmsRequestItem::getSmsStat)
                        .filter(s -> siteIds.contains(s.getSite())).map(SmsStat::getPhone).collect(Collectors.toSet());
            }
            for (String phone : phones) {
                // Phones outside the permitted set are skipped without an error.
                if (allowed == null || allowed.contains(phone)) smsCache.remove(phone);
            }
        }
        return returnCache(model);
    }
}
