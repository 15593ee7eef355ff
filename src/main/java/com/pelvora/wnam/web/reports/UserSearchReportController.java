/*
 * Serves three search report pages. For each, a GET builds an empty report with a default period,
 * and a POST runs the search and refills the model for the same view. The URL search resolves a
 * host to IP addresses, finds flows to those addresses and then the sessions the flows belong to.
 * The session search filters sessions by site, session id, MAC, IP and access point MAC, and turns
 * a phone number into customer MACs first. The NetFlow search collects the peers of the resolved
 * addresses and finds sessions that used those peer IPs. Each POST wraps sessions and customers in
 * small view beans for the templates, and a WnamException becomes an "error" model entry that
 * clears the report type.
 */
package com.pelvora.wnam.web.reports;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Flow;
import com.pelvora.wnam.NfdFlow;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.manager.sessions.SessionReportManager;
import com.pelvora.wnam.reports.SearchReport;
import com.pelvora.wnam.reports.SearchSessReport;
import com.pelvora.wnam.services.security.SecurityUtils;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/wnam")
public class UserSearchReportController extends BaseReportController {

	@Autowired
	private SessionReportManager sessionReportManager;

	@Autowired
	private FlowManager flowManager;

	@Autowired
	private CustomerManager customerManager;

	@RequestMapping(method = RequestMethod.GET, value = "/rep_search")
	public String searchReport(ModelMap model) {
		SearchReport report = new SearchReport();
		report.setPeriod(31 * 24); // start with a monthly period
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_search";
	}

	/**
	 * Addresses are resolved from the URL field, flows to them give the session ids, and those ids
	 * select the sessions. With no URL, sessions come from the period alone. Exceptions other than
	 * WnamException are not caught here and leave the method.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/rep_search")
	public String searchReportForm(ModelMap model, @ModelAttribute SearchReport report) throws Exception {
		try {
			setReportPeriod(report, true);

			List<String> addresses = null;

			// flowList and sessionIds stay null unless flows were actually queried, and a null
			// sessionIds later selects the period search instead of the id lookup.
			Collection<FlowWrapper> flowList = null;
			Collection<String> sessionIds = null;

			// check we must search flows here
			if (report.getUrl() != null) {
				report.setUrl(report.getUrl().trim());

				if (!report.getUrl().isEmpty()) {
					try {
						addresses = parseIp(report.getUrl());
					} catch (Exception e) {
						log.error(e.getMessage());
						throw new WnamException("Некорректный формат URL в строке поиска");
					}
					model.addAttribute("address", addresses);

					// When flowManager reports no flows at all, the flow query is skipped and
					// "flows" is set to null. The search then falls back to sessions by period
					// filtered by the resolved addresses.
					if (flowManager.getCount() > 0) {
						Collection<Flow> flows = flowManager.getFlows(null, report.getStartDate(), report.getEndDate(),
								addresses);

						flowList = new ArrayList<>();
						// The LinkedHashSet keeps the flows' order but drops repeated ids, so
						// several flows of one session lead to a single session lookup.
						sessionIds = new LinkedHashSet<>();
						for (Flow f : flows) {
							sessionIds.add(f.getSessionId());
							flowList.add(new FlowWrapper(f));
						}
					}

					model.addAttribute("flows", flowList);
				}
			}

			Collection<Session> sessions;
			if (sessionIds != null) {
				sessions = sessionReportManager.findAll(sessionIds);
			} else {
				// Only the newest 1000 sessions by startTime are fetched. addresses is still null
				// here when the URL field was empty or absent.
				PageRequest pageRequest = PageRequest.of(0, 1000, Sort.Direction.DESC, "startTime");
				sessions = sessionReportManager.findByPeriod(report.getStartDate(), report.getEndDate(), addresses,pageRequest);
			}

			Map<String, UserWrapper> userMap = new LinkedHashMap<>();

			List<SessionWrapper> sessionsList = new ArrayList<>();
			for (Session s : sessions) {
				sessionsList.add(new SessionWrapper(s, siteManager.find(s.getSiteId())));
				// Sessions of one customer share a UserWrapper that starts at 1 and gains one per
				// later session. If customerManager.find returns null, nothing is stored, so that
				// customer is looked up again next time and never counted.
				UserWrapper user = userMap.get(s.getCustomerId());
				if (user == null) {
					Customer customer = customerManager.find(s.getCustomerId());
					if (customer != null) {
						user = new UserWrapper(customer);
						userMap.put(s.getCustomerId(), user);
					}
				} else {
					user.incSessions();
				}
			}

			model.addAttribute("sessions", sessionsList);

			model.addAttribute("users", userMap.values());

		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}

		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());

		return "rep_search";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/rep_search_sess")
	public String searchSessReport(ModelMap model) {
		// Without a logged-in principal the login view is returned instead of the form.
		if (SecurityUtils.principal() == null) {
			return "login";
		}
		SearchSessReport report = new SearchSessReport();
		report.setPeriod(31 * 24); // start with a monthly period
		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());
		return "rep_search_sess";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/rep_search_sess")
	public String searchSessReportForm(ModelMap model, @ModelAttribute SearchSessReport report) throws Exception {
		try {
			setReportPeriod(report, true);

			Set<String> macs = new HashSet<>();

			// A MAC takes precedence and the phone is used only when the MAC is empty. With
			// neither, an empty set is passed to the query.
			if (report.getMac() != null && !"".equals(report.getMac())) {
				macs.add(report.getMac());
			} else if (report.getPhone() != null && !"".equals(report.getPhone())) {
				List<Customer> lc = customerManager.findByPhoneAll(report.getPhone());
				if (lc != null) {
					int j = 0;
					for (Customer c : lc) {
						macs.add(c.getMac());

						// The check runs after the add, so up to eleven customers contribute: the
						// eleventh add makes j 11, which exceeds 10 and stops the loop. Repeated
						// MACs collapse in the HashSet.
						if (++j > 10) {
							break;
						}
					}
				}
			}

			// The form's limit is the page size, newest sessions first.
			PageRequest pageRequest = PageRequest.of(0, report.getLimit(), Sort.Direction.DESC, "startTime");
			List<Session> sessions = sessionReportManager.findByPeriodAndParams(report.getStartDate(),
					report.getEndDate(), report.getSite(), report.getSess_id(), macs, report.getIp(), report.getApmac(),pageRequest);

			Map<String, UserWrapper> userMap = new LinkedHashMap<>();

			List<SessionWrapper> sessionsList = new ArrayList<>();
			for (Session s : sessions) {
				sessionsList.add(new SessionWrapper(s, siteManager.find(s.getSiteId())));
				UserWrapper user = userMap.get(s.getCustomerId());
				if (user == null) {
					Customer customer = customerManager.find(s.getCustomerId());
					if (customer != null) {
						user = new UserWrapper(customer);
						userMap.put(s.getCustomerId(), user);
					}
				} else {
					user.incSessions();
				}
			}

			model.addAttribute("sessions", sessionsList);

			model.addAttribute("users", userMap.values());

		} catch (WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}

		model.addAttribute("report", report);
		model.addAttribute("sites", getSites());
		model.addAttribute("bclient", getActiveClient());

		return "rep_search_sess";
	}

	/**
	 * NetFlow report for given URL
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/rep_search_nf")
	public String searchNfReport(ModelMap model) {
		SearchReport report = new SearchReport();
		report.setPeriod(6);
		model.addAttribute("sites", getSites());
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_search_nf";
	}

	@RequestMapping(method = RequestMethod.POST, value = "/rep_search_nf")
	public String searchNfReportForm(ModelMap model, @ModelAttribute SearchReport report)
			throws WnamException {

		// The user is read before the try, because it later restricts which sites the session
		// query may cover.
		WebInterfaceUser user = getWebInterfaceUser();

		try {
			setReportPeriod(report, true);
			model.addAttribute("sites", getSites());

			List<String> addresses = null;

			// The search is refused with a form error unless Utils.isData accepts the URL field.
			if (!Utils.isData(report.getUrl())) {
				throw new WnamException("Укажите URL или IP адрес в строке поиска");
			} else {

				report.setUrl(report.getUrl().trim());

				// A field of only spaces trims to empty, leaving addresses null for the flow
				// query.
				if (!report.getUrl().isEmpty()) {
					try {
						addresses = parseIp(report.getUrl());
					} catch (Exception e) {
						throw new WnamException("Некорректный формат URL в строке поиска");
					}
					model.addAttribute("address", addresses);
				}

				final List<NfdFlow> flows = flowManager.getNfdFlows(report.getStartDate(), report.getEndDate(),
						addresses);
				model.addAttribute("flows", flows);

				// collect all addresses seen in the flows
				final Set<Long> iplist = new TreeSet<>();
				for (NfdFlow f : flows) {
					iplist.add(f.getSrc_ip());
					iplist.add(f.getDst_ip());
				}
				// exclude the searched addresses themselves
				if (addresses != null) {
					for (final String s : addresses) {
						// Each searched address is converted with Utils.stringToLong and removed,
						// so the set keeps only the peers of the searched host.
						long a = Utils.stringToLong(s);
						iplist.remove(a);
					}
				}

				// convert IP addresses to strings
				final Set<String> iplist_s = new HashSet<>();
				for (final Long l : iplist) {
					final String s = Utils.longToString(l);
					iplist_s.add(s);
				}
				// find sessions by these addresses
				List<Session> sessions = Collections.emptyList();
				// No peers means no session query and an empty result.
				if (!iplist_s.isEmpty()) {
					sessions = sessionReportManager.findByPeriodAndSite(report.getStartDate(), report.getEndDate(),
							iplist_s, getSites(report.getSite(), user));
				}
				final Map<String, Customer> userMap = new LinkedHashMap<>();
				final List<SessionWrapper> sessionsList = new ArrayList<>();
				for (final Session s : sessions) {
					sessionsList.add(new SessionWrapper(s, siteManager.find(s.getSiteId())));
					Customer cust = userMap.get(s.getCustomerId());
					if (cust == null) {
						cust = customerManager.find(s.getCustomerId());
						if (cust != null) {
							// The counter is zeroed when a customer is first seen, so the
							// increment below gives 1 for the first session. Three sessions of one
							// customer end at 3. This changes the Customer object returned by
							// find.
							cust.setSmsSentCount(0);
							userMap.put(s.getCustomerId(), cust);
						}
					}
					if (cust != null) {
						cust.setSmsSentCount(cust.getSmsSentCount() + 1); // number of sessions with given ip
					}
				}
				log.debug("Search matched flows: {}, sessions: {}, customers: {}", flows.size(), sessions.size(), userMap.size());

				model.addAttribute("sessions", sessionsList);
				model.addAttribute("users", userMap.values());
			}
		} catch (final WnamException e) {
			model.addAttribute("error", e.getMessage());
			report.setType(null);
		}
		model.addAttribute("report", report);
		model.addAttribute("bclient", getActiveClient());
		return "rep_search_nf";
	}

	/**
	 * Admins get null. Other users get the ids of their sites from getSites(). An empty selection
	 * or "0" keeps all of them, a permitted selection narrows the list to that one site, and a
	 * site outside the permitted ones yields an empty list.
	 */
	private Collection<String> getSites(String selectedSite, WebInterfaceUser user) {
		Collection<String> sites = null;
		if (!user.isAdmin()) {
			sites = getSites().stream().map(BaseDocument::getId).collect(Collectors.toSet());
			if (!StringUtils.isEmpty(selectedSite) && !"0".equals(selectedSite)) {
				if (sites.contains(selectedSite)) {
					sites = Collections.singleton(selectedSite);
				} else {
					sites = Collections.emptyList();
				}
			}
		}
		return sites;
	}

	/**
	 * Input containing "://" is parsed as a URL and only its host is kept. Other input is taken
	 * whole as a host name or literal address. getAllByName returns every address for the host, so
	 * one name can give several entries. Text such as "example.com/path" without a scheme is used
	 * whole as a host name.
	 */
	private List<String> parseIp(String path) throws MalformedURLException, UnknownHostException {
		List<String> result = new ArrayList<>();
		String host;
		if (path.contains("://")) {
			URL url = new URL(path);
			host = url.getHost();
		} else {
			host = path;
		}

		InetAddress[] addr = InetAddress.getAllByName(host);
		for (InetAddress a : addr) {
			result.add(a.getHostAddress());
		}

		return result;
	}

	public static class SessionWrapper {
		private final Session session;
		private final String site;

		SessionWrapper(Session session, Site site) {
			this.session = session;
			// The site is shown by its address, or null when siteManager found no site for the
			// session.
			this.site = site != null ? site.getAddress() : null;
		}

		public String getMac() {
			return session.getMac();
		}

		public String getIp() {
			return session.getIp();
		}

		public String getSite() {
			return site;
		}

		public long getLength() {
			// Integer division by 60 truncates, so a length of 125 gives 2.
			return session.getLength() / 60;
		}

		public String getStartTime() {
			return DateUtils.dtf(session.getStartTime());
		}

		public long getSent() {
			return session.getSent();
		}

		public long getReceived() {
			return session.getReceived();
		}

		public Session getSession() {
			return session;
		}
	}

	public static class UserWrapper {
		private final Customer customer;
		private int sessions;

		UserWrapper(Customer customer) {
			this.customer = customer;
			// The count starts at 1 because a wrapper is created on a customer's first session.
			this.sessions = 1;
		}

		public Customer getCustomer() {
			return customer;
		}

		public String getMac() {
			return customer.getMac();
		}

		public String getPhone() {
			return customer.getPhone();
		}

		public String getDhcp() {
			return customer.getClientId();
		}

		public int getSessions() {
			return sessions;
		}

		void incSessions() {
			this.sessions++;
		}

	}

	public static class FlowWrapper {
		private Flow flow;

		FlowWrapper(Flow flow) {
			this.flow = flow;
		}

		public String getUrl() {
			return flow.getUrl();
		}

		public long getOctets() {
			return flow.getOctets();
		}

		/**
		 * The flow time is formatted with the same DateUtils.dtf as session start times.
		 */
		public String getTime() {
			return DateUtils.dtf(flow.getTime());
		}

	}
}
