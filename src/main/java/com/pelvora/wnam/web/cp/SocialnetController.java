/*
 * Runs the captive-portal social login flow under /cp: it sends the browser to a network's
 * authorization URL, takes the callback code, exchanges it for a token and user, and stores the
 * converted profile on the Customer found by the connection's MAC. Each handler first loads the
 * request's ConnectionInfo from the cache and records the chosen network type on it, and the
 * callback handlers write it back so later requests see the same state. The like and repost
 * handlers ask the SocnetService whether the user liked the site's configured object before
 * sending the client to NAS login. ESIA logins also create or validate the customer and finish the
 * redirect directly.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.SocialProfile;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.socnet.SocnetFactory;
import com.pelvora.wnam.services.socnet.SocnetRepostChecker;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.SocnetUser;
import com.pelvora.wnam.services.socnet.Token;
import com.pelvora.wnam.services.socnet.facebook.FacebookService;
import com.pelvora.wnam.services.socnet.vk.VkService;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/cp")
public class SocialnetController extends CpBaseController {

    /**
     * Per-request connection state, read with getCiFromRequest and saved again with put after the
     * handlers change it.
     */
    @Autowired
    private ConnectionInfoCache cic;
    @Autowired
    private SocnetFactory socnetFactory;
    @Autowired
    private SiteManager siteManager;
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private CustomerHandler customerHandler;
    @Autowired
    private SocnetRepostChecker socnetRepostChecker;
    @Autowired
    private SessionManager sessionManager;
    
    //переадресация на страницу авторизации в соц.сети
    @RequestMapping(method = RequestMethod.GET, value = "/sr/{type}")
    public ResponseEntity<byte[]> getSocialNetworkSR(HttpServletRequest request, @PathVariable String type) throws ResponseException {
    	log.debug("getSocialNetworkSR, type=" + type);
    	Site site = null;    	
    	SocnetType socnetType = getSocnetType(type);
    	ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci != null) {
           	site = siteManager.find(ci.getSite());
        	// The chosen network is stored on the connection so the later callback can tell ESIA
        	// apart from the other networks.
        	ci.setSnt(socnetType);
        } else {
            log.debug("ConnectionInfo not found (sr), IP=" + Utils.getIpFromRequest(request));
    	}
        String url = socnetFactory.getSocnetService(socnetType).getAuthUrl(site);
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Location", url);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/social/{type}")
    public ResponseEntity<byte[]> getSocialNetworkRedirect(HttpServletRequest request, @PathVariable String type) throws ResponseException {
    	log.debug("getSocialNetworkRedirect callback, type=" + type);
    	WnamProperties replacement = new WnamProperties();
    	ConnectionInfo ci = cic.getCiFromRequest(request);
    	// The private overload throws when ci is null, so ci is non-null in every branch below.
    	SocialProfile sp = getSocialNetworkRedirect(ci, request, type, replacement);
    	// An ESIA login that produced a profile is complete, so access is granted at once through
    	// the site's redirect parameters.
    	if ((sp != null) && (ci.getSnt() == SocnetType.ESIA)) {
    		//здесь разрешаем авторизацию поскольку мы получили все данные
    		Site site = siteManager.find(ci.getSite());
    		return pageGenerator.processRedirectRequestCi(ci, siteManager.getRedirectParams(site));
    	} else if (ci.getPhase() == ConnectionInfo.Phase.RUN) {
    		return pageGenerator.returnPage(siteManager.getRedirectParams(siteManager.find(ci.getSite())).getFormName(), ci, replacement);
    	}
    	return pageGenerator.loginAtNasCi(ci);
    }

	/**
	 * Validates the callback, exchanges the code for a token and profile, fills template
	 * placeholders in replacement and stores the profile on the customer; returns the profile, or
	 * null if conversion gave none.
	 */
	private SocialProfile getSocialNetworkRedirect(ConnectionInfo ci, HttpServletRequest request, String type, WnamProperties replacement) throws ResponseException {
		boolean sntReposted = false;
		SocnetType socnetType = getSocnetType(type);
		if (ci == null) {
            log.debug("ConnectionInfo not found (social), IP=" + request.getRemoteAddr());
            throw new ResponseException("Ошибка обработки (social, запроса нет в кэше CI)", true);
		}
		ci.setSnt(socnetType);
		Site site = siteManager.find(ci.getSite());
		Customer cust = customerManager.findByMac(ci.getMac());
		SocialProfile sp = null;
        try {
            SocnetService socnetService = socnetFactory.getSocnetService(socnetType);
        	// An ESIA callback without a code is an error report, so its error and
        	// error_description parameters become the message.
        	if (request.getParameter("code")==null && socnetType == SocnetType.ESIA )
        		throw new ResponseException("Ошибка ЕСИА: "+request.getParameter("error")+" "+request.getParameter("error_description"),true);
            // The state must be the one the authorize link gave this browser's session.
            if (!socnetService.checkState(request))
                throw new ResponseException("Ошибка авторизации в соцсети: ответ не к этому входу", true);
            Token token = socnetService.getToken(site, request.getParameter("code"));
            SocnetUser user = socnetService.getUser(token);
            sp = user.convert();
            SocnetParams socnetParams = socnetService.getSocnetParams(site);
            // For Facebook and VK with a configured like object, the page placeholders are filled;
            // a positive break time also queues a repost check keyed by MAC and marks the session
            // below as reposted.
            if ( (socnetService instanceof FacebookService || socnetService instanceof VkService) && !socnetParams.getObjectLike().isEmpty()) {
                replacement.setProperty("$(app_id)", socnetParams.getClientId());
                replacement.setProperty("$(like_url)", socnetParams.getObjectLike());
                replacement.setProperty("$(type)", socnetService.getSocnet().name().toLowerCase());
                if (socnetParams.getBreakTime() != null && socnetParams.getBreakTime() > 0) {
                	SocnetRepostChecker.Data data = new SocnetRepostChecker.Data(token, user.getType(), socnetParams.getObjectLike(), socnetParams.getBreakTime());
                	socnetRepostChecker.addForCheck(ci.getMac(), data);
                	sntReposted = true;
                }
            }
            String objectLikeId = socnetParams.getObjectLike();
            if (objectLikeId != null && objectLikeId.startsWith("http")) {
            	ci.setDstExtra(objectLikeId);
                replacement.setProperty("$(dst)", ci.getDstExtra());
            }
        } catch (ResponseException x) {
        	throw x;
        } catch (WnamException x) {
            log.error(x.toString());
            throw new ResponseException("Ошибка авторизации в соцсети: " + x.getMessage(), true);
        } catch (Exception x) {
            log.error("", x);
            throw new ResponseException("Общая ошибка авторизации", true);
        }
        // ESIA needs a configured site, and it creates the customer on first login; a null from
        // createCustomer is reported as the user limit.
        if ((sp != null) && (socnetType == SocnetType.ESIA)) {
            if (site == null) {
            	throw new ResponseException("Ошибка настройки ЕСИА: URL перенаправления", false);
            }
        	AuthParams ap = siteManager.getAuthParams(site);
        	if (cust == null) {
        		cust = customerHandler.createCustomer(ci.getMac(), ci.getIp(), "",
	        				"ESIA", ci.getEmail(), ci.getFio(), ci.getServer(), request.getHeader("User-Agent"), ci.getLang(), ap.isSetNoAd(), ci.getSite());
	        	if (cust == null) {
	        		throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
	        	}
        	}
        	cust.setSmsCode("ESIA");
        	cust.setLastValidateDate(System.currentTimeMillis());
        } 
        // The new profile inherits its counters from the stored one before it replaces it.
        if ((sp != null) && (cust != null)) {
            SocialProfile esp = cust.getSocial();
        	long now = System.currentTimeMillis();
            updateSocialProfile(sp, esp, now);
            sp.setUpdated(now);
        	cust.setSocial(sp);
            if (sp.getPhone() != null && sp.getPhone().length() > 1) {
            	// Only digits are kept, e.g. "+1 (555) 010-2030" becomes "15550102030".
            	cust.setPhone(sp.getPhone().replaceAll("[^\\d]", ""));
            }
        	customerManager.update(cust);
        	// The recent active session on the customer's IP gets the network type and, if a
        	// repost check was queued, the friend count.
        	Session sess = sessionManager.findActiveRecentByIp(cust.getIp());
        	if (sess != null) {
        		sess.setSnt(sp.getType());      
        		if (sntReposted) {
        			sess.setSntReposted(true);
        			sess.setSntNumberOfFriends(sp.getFriends());
        		}
				sessionManager.update(sess);
        	}
        }
        // Saves the changes made to ci, such as the network type and dstExtra.
        cic.put(ci);
		return sp;
	}

    //обработка кода авторизации в социальной сети и проверка лайка
    @RequestMapping(method = RequestMethod.POST, value = "/socialcheck/{socId}")
    public ResponseEntity<byte[]> socialCheck(HttpServletRequest request, @PathVariable String socId,
    		@RequestParam(required = false) String code,
    		@RequestParam(required = false) String error,
    		@RequestParam(value = "error_description", required = false) String errorDescription) throws ResponseException {
    	// An error parameter is raised as a plain Exception so the catch at the end wraps it as
    	// "Ошибка авторизации".
    	try {
	    	if (error != null) {
	    		throw new Exception(error + ". " + errorDescription);
	    	}
	    	ConnectionInfo ci = cic.getCiFromRequest(request);
	        SocnetType socnetType = getSocnetType(socId);
	        Customer cust = null;
	        Site site = null;
	        SocnetService socnetService = socnetFactory.getSocnetService(socnetType);
	        // A missing ConnectionInfo is only logged, which leaves cust and site null; the
	        // profile is then not stored, and the connection is not saved or like-checked.
	        if (ci != null) {
	        	ci.setSnt(socnetType);
		        if (ci.getMac() != null) {
	            	log.debug("Cookie mac=" + ci.getMac());
		        	cust = customerManager.findByMac(ci.getMac());
	        	}
				if (ci.getSite() != null && !ci.getSite().isEmpty()) {
					log.debug("Cookie site_id=" + ci.getSite());
					site = siteManager.find(ci.getSite());
				}
	        } else {
	            log.debug("ConnectionInfo not found (social), IP=" + request.getRemoteAddr());
	        }
	        if (!socnetService.checkState(request)) {
	            throw new Exception("ответ не к этому входу");
	        }
	        Token token;
	        try {
	            token = socnetService.getToken(site, code);
	            SocnetUser user = socnetService.getUser(token);
	            // The profile is stored only when both the user and a customer matched by MAC
	            // exist.
	            if (user != null && cust != null) {
                    SocialProfile sp = user.convert();
                    if (sp != null) {
                        SocialProfile esp = cust.getSocial();
                        long now = System.currentTimeMillis();
                        updateSocialProfile(sp, esp, now);
                        sp.setUpdated(now);
                        cust.setSocial(sp);
                        customerManager.update(cust);
                    }
                }
	        } catch (WnamException e) {
	    		throw new ResponseException("Ошибка авторизации: " + e.getMessage(), true);
	        }
	        SocnetParams socnet = socnetService.getSocnetParams(site);
	        if (ci != null) {
	        	cic.put(ci);
		        // If the site's like object is not yet liked or reposted, the like page is
		        // returned instead of login.
		        if (!socnetService.isLikedOrRepost(site, token.getAccessToken(), socnet.getObjectLike()))
		            return likePage(ci, token, socnet, socnetType);
		        if (ci.getSnt() == SocnetType.ESIA)
		        	return pageGenerator.processRedirectRequestCi(ci, siteManager.getRedirectParams(site));
	        }
	        return pageGenerator.loginAtNasCi(ci);
        } catch (ResponseException e) {
        	throw e;
        } catch (Exception e) {
    		log.error(e.getMessage(), e);
    		throw new ResponseException("Ошибка авторизации: " + e.getMessage(), true);
        }
    }

	/**
	 * Maps a path segment case-insensitively to the enum, e.g. "esia" to SocnetType.ESIA; an
	 * unknown or null value becomes "Метод доступа не поддерживается".
	 */
	private SocnetType getSocnetType(String socId) throws ResponseException {
		SocnetType socnetType;
        try {
            socnetType = SocnetType.valueOf(socId.toUpperCase());
        } catch (Exception e) {
            log.error(e.getMessage());
    		throw new ResponseException("Метод доступа не поддерживается", true);
        }
		return socnetType;
	}
    
    //переадресация на страницу авторизации в ЕСИА
    @RequestMapping(method = RequestMethod.GET, value = "/esia")
    public ResponseEntity<byte[]> getEsiaRedirect(HttpServletRequest request) {
    	ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            log.debug("ConnectionInfo not found (ESIA), IP=" + Utils.getIpFromRequest(request));
    	}
    	String esia_url = null;
    	// With no ConnectionInfo, or no URL from the service, the Location is "#".
    	if (ci != null) {
    		esia_url = socnetFactory.getSocnetService(SocnetType.ESIA).getAuthUrl(siteManager.find(ci.getSite()));
    		log.debug("getEsiaRedirect {} MAC={}", esia_url!=null, ci.getUsername());
    	}
        if (esia_url == null)
        	esia_url = "#";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Location", esia_url);
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.FOUND);
    }

    //проверка лайка или репоста
    @RequestMapping(method = RequestMethod.POST, value = "/sociallike/{socId}")
    public @ResponseBody boolean checkLike(HttpServletRequest request, @PathVariable String socId,
            @RequestParam String token,
            @RequestParam(value = "like_url") String likeUrl) throws ResponseException {
        ConnectionInfo ci = cic.getCiFromRequest(request);
        SocnetService socnetService = socnetFactory.getSocnetService(getSocnetType(socId));
        if (ci == null) {
            throw new ResponseException("Ошибка обработки (sociallike, запроса нет в кэше CI)", true);
        }
        Site site = siteManager.find(ci.getSite());
        return socnetService.isLikedOrRepost(site, token, getObjectLike(socnetService, site));
    }

    /**
     * The like page's return_url points here; login at the NAS follows only after the like check
     * passes.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/sociallike/{socId}")
    public ResponseEntity<byte[]> returnLike(HttpServletRequest request, @PathVariable String socId,
            @RequestParam String token,
            @RequestParam(value = "like_url") String likeUrl) throws ResponseException {
        SocnetService socnetService = socnetFactory.getSocnetService(getSocnetType(socId));
        ConnectionInfo ci = cic.getCiFromRequest(request);
        if (ci == null) {
            throw new ResponseException("Ошибка обработки (sociallike, запроса нет в кэше CI)", true);
        }
        Site site = siteManager.find(ci.getSite());
        if (!socnetService.isLikedOrRepost(site, token, getObjectLike(socnetService, site))) {
        	throw new ResponseException("Не поставлен лайк", true);
        }
        return pageGenerator.loginAtNasCi(ci);
    }

    /**
     * Any failure while reading the site's network parameters is reported as an authorization
     * error.
     */
    private String getObjectLike(SocnetService socnetService, Site site) throws ResponseException {
        try {
            return socnetService.getSocnetParams(site).getObjectLike();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ResponseException("Ошибка авторизации: " + e.getMessage(), true);
        }
    }

    //запрос страницы с кнопкой лайка
    private ResponseEntity<byte[]> likePage(ConnectionInfo ci, Token token, SocnetParams socnet, SocnetType type) {
        // The page name and return_url use the lower-case type, e.g. "like_" plus the type name,
        // with a return_url of "sociallike/<type>?token=…&like_url=…".
        String pageName = "like_" + type.name().toLowerCase();
        WnamProperties properties = new WnamProperties();
        properties.put("$(app_id)", socnet.getClientId());
        properties.put("$(like_url)", socnet.getObjectLike());
        properties.put("$(return_url)", "sociallike/" + type.name().toLowerCase() + "?token=" + token.getAccessToken()
                + "&like_url=" + socnet.getObjectLike());
        return pageGenerator.returnPage(pageName, ci, properties);
    }
    
    /**
     * Sets the change and update counters and the creation time on sp from the stored profile esp;
     * with no stored profile, it starts at one update created now.
     */
    private void updateSocialProfile(SocialProfile sp, SocialProfile esp, long now) {
    	if (esp != null) {
    		// For example, a stored profile with 2 changes and 5 updates yields 3 changes and 6
    		// updates after a different network type, or 2 and 6 after the same type.
    		if (esp.getType() != sp.getType() )
        		sp.setNum_changes(1 + esp.getNum_changes());
    		else
    			sp.setNum_changes(esp.getNum_changes());
            sp.setNum_updates(1 + esp.getNum_updates());
            sp.setCreated(esp.getCreated());
    	} else {
            sp.setNum_updates(1);
            sp.setCreated(now);
    	}
	}
}
