/*
 * Serves the advertising dashboard, scoped to the logged-in web user: a summary page, a per-site
 * all-time history table and a time-bucketed statistics query. getAdvertisers decides from the
 * principal's role which advertiser ids the caller may see. The summary counts and the statistics
 * query both pass that id collection to the managers. The table instead filters history by the
 * advertiser's login, and only for the ADVERTISER role.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.AdvHistoryItem;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.manager.AdvCompanyManager;
import com.pelvora.wnam.manager.AdvHistoryManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.reports.AdvSummaryInfo;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/wnam")
public class AdvertisingController extends BaseController {

	@Autowired
	private AdvCompanyManager companyManager;
		
	@Autowired
	private AdvHistoryManager historyManager;
	
	@Autowired
	private SiteManager siteManager;
	
    @Autowired
    protected WebInterfaceUserManager userManager;

	
	public AdvertisingController() {
	}	

	@RequestMapping(method = RequestMethod.GET, value = "/advhome")
	public String home(ModelMap modelMap) {
		// No principal means no session, so the view becomes a redirect before any manager is
		// queried.
		WebInterfaceUser user = SecurityUtils.principal();
		if (user == null) {
			return "redirect:login";
		}
		
		
		// summary
		AdvSummaryInfo as = new AdvSummaryInfo();
		// One advertiser id collection feeds all three company counts and the advertiser total, so
		// an agent's figures cover every advertiser it manages plus itself.
		Collection<String> cc = getAdvertisers();
		as.setActive(companyManager.findActive(cc).size());
		as.setInactive(companyManager.findInactive(cc).size());
		as.setCompleted(companyManager.findCompleted(cc).size());
		as.setAdvertizers(cc.size());
		
		List<Site> list = siteManager.findByUser(user);
		as.setSites(list.size());
		
		modelMap.addAttribute("stat", as);
		return "advhome";
	}	

	
	@RequestMapping(method = RequestMethod.GET, value = "/advhome/page")
	public @ResponseBody AjaxData<AdvHistoryItem> getAdvTable() {

		WebInterfaceUser user = SecurityUtils.principal();
		
		// For every role other than ADVERTISER, null is passed as the advertiser, and the history
		// manager receives it as is.
		String advertiser = null;
		if (user.getRole() == WebInterfaceUser.Role.ADVERTISER) {
			advertiser = user.getLogin();
		}
		
		List<Site> list = siteManager.findByUser(user);

		List<AdvHistoryItem> ati = new ArrayList<>();
		for (Site s: list) {
			AdvHistoryItem i = historyManager.getSiteAllTimeHistory(s.getId(), advertiser);
			// The site id slot of each row is overwritten with the site's address.
			i.setSiteId(s.getAddress());
			ati.add(i);
		}

		return new AjaxData<AdvHistoryItem>(ati);
	}	

	@RequestMapping(method = RequestMethod.POST, value = "/advstat")
	public @ResponseBody Collection<AdvHistoryItem> advstat(
			@RequestParam String start, 
			@RequestParam String end, 
			@RequestParam Integer period) {


		HttpHeaders responseHeaders = new HttpHeaders();
	    responseHeaders.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
		
		// Defaults to the last 24 hours (24 × 3,600,000 ms). If start fails to parse, both
		// defaults stay. If only end fails, the parsed start is kept and end stays at now. Parse
		// errors are only logged.
		Date endDate = new Date();
		Date startDate = new Date(endDate.getTime()-24*3600000);
		try {
			startDate = DateUtils.getDateTimeFormat().parse(start);
			endDate = DateUtils.getDateTimeFormat().parse(end);
		} catch (ParseException e) {
			log.error(e.getMessage());
		}
		
		final Date sd = startDate;
		final Date ed = endDate;
		int periodHours = period;
		

		Collection<AdvHistoryItem> list = historyManager.getHistory(getAdvertisers(), sd, ed, periodHours);
		
		return list; 
	}

	//-----------------------------------------------------------------------------------------------------------	
	// utils
	//

	protected Collection<String> getAdvertisers() {
		WebInterfaceUser user = SecurityUtils.principal();
		if (user == null) {
			return Collections.emptyList();
		}
				
		if (user.getRole() == WebInterfaceUser.Role.ADVERTISER) {
			// An advertiser sees only its own records, identified by user id.
			return Arrays.asList(new String []{user.getId()});
		}
		if (user.getRole() == WebInterfaceUser.Role.ADVAGENT) {
			// An agent gets its own id plus the id of each user findByAgent returns. The set drops
			// duplicates, so its size counts distinct advertisers.
			List<WebInterfaceUser> users = userManager.findByAgent(user.getId());
			
			Set<String> advertisers = new HashSet<String>();
			for (WebInterfaceUser member: users) {
				advertisers.add(member.getId());
			}
			advertisers.add(user.getId());
			return advertisers;
		}
		// Any other role, like a missing principal, yields an empty collection, so the summary
		// counts for it are computed over no advertisers.
		return Collections.emptyList();
	}
	
}
