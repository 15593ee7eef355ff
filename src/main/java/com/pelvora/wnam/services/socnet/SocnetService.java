/*
 * Base for each network's OAuth and API service. Subclasses name their network, build authorize
 * links and exchange codes for tokens. This class resolves per-site settings with a fallback to
 * global settings, guards the callback with a session-bound state value, and wraps like or repost
 * checks so that errors become false. A link built with newState must be followed by checkState on
 * the callback in the same HTTP session.
 */
package com.pelvora.wnam.services.socnet;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class SocnetService {
    protected Logger   log = LoggerFactory.getLogger(getClass());

    /** Session attribute prefix of the OAuth state newState keeps and checkState compares. */
    private static final String STATE_ATTR = "oauth_state_";

    @Autowired
    private SettingsManager settingsManager;
    
    @Autowired
    private SiteManager     siteManager;
    
    public abstract SocnetType getSocnet();

    public SocnetParams getSocnetParams(String siteId){
        return getSocnetParams(siteManager.find(siteId));
    }

    /**
     * Site settings are used only when present, enabled and with a non-empty client id; otherwise
     * the global settings for this network apply. Null is returned when those are missing or
     * disabled.
     */
    public SocnetParams getSocnetParams(Site site){
        SocnetParams socnetParams = null;
        if(site != null){
            socnetParams = site.getSocnetParams(getSocnet());
        }
        
        if (socnetParams == null || !socnetParams.isEnabled() || socnetParams.getClientId().length() == 0) {
            socnetParams = settingsManager.find().getSocnetParams().get(getSocnet());
        }
        
        if (socnetParams != null && socnetParams.isEnabled())
            return socnetParams;
        else
            return null;
    }

    public abstract String getAuthUrl(Site site);

    /**
     * A fresh OAuth state for an authorize link, kept in the HTTP session of the request that
     * asks for the link, so that checkState can match the network's callback to that session.
     */
    protected String newState() {
        // Outside a request thread the attributes are null, so the state is not stored and
        // checkState will later return false for it.
        String state = UUID.randomUUID().toString();
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            // The key is per network, so links to two networks in one session keep separate
            // states.
            attributes.setAttribute(STATE_ATTR + getSocnet(), state, RequestAttributes.SCOPE_SESSION);
        }
        return state;
    }

    /** Whether the callback carries the state of this network's last link given to its session. */
    public boolean checkState(HttpServletRequest request) {
        // getSession(false) avoids creating a session. A missing session, a missing state
        // parameter or a mismatch all give false.
        HttpSession session = request.getSession(false);
        String state = request.getParameter("state");
        return session != null && state != null && state.equals(session.getAttribute(STATE_ATTR + getSocnet()));
    }

    public abstract Token getToken(Site site, String code) throws WnamException;

    public abstract SocnetUser getUser(Token token) throws WnamException;

    /**
     * Check if the user liked or reposted the url
     */
    public boolean isLikedOrRepost(Token token, String url) {
        try {
        	// Site lookup and token failures are logged at debug and reported as not liked.
        	Site site = siteManager.find(token.getSite());
        	return isLikedOrRepost(site, token.getAccessToken(), url);
        }
        catch (HttpClientErrorException e) {
        	log.debug(e.toString() + " " + e.getResponseBodyAsString());
        	return false;
        } 
        catch (Exception e) {
            log.debug(e.toString());
            return false;
        }
    }
    
    public boolean isLikedOrRepost(Site site, String token, String url){
    	try {
			// The url is decoded once, so an encoded value such as a%2Fb becomes a/b before the
			// subclass checks it. If decoding fails, the raw url is used.
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e.toString());
		}
    	
        log.debug("Check liked or repost for {}", url);
        try {
        	// isRepost runs only when isLiked is false. With the defaults below isLiked returns
        	// true, so a subclass that overrides neither passes every check.
        	return (isLiked(site, token, url) || isRepost(site, token, url));
        } 
        catch (HttpClientErrorException e) {
        	log.debug(e.toString() + " " + e.getResponseBodyAsString());
        	return false;
        } 
        catch (Exception e) {
            log.debug(e.toString());
            return false;
        }
    }
    
    protected boolean isLiked(Site site, String token, String likeUrl){
    	return true;
    }
    
    protected boolean isRepost(Site site, String token, String url){
    	return false;
    }
    
    /**
     * Like object
     */
    public boolean likeObject(Token token, String objectId) throws WnamException {
        return false;
    }

    /**
     * Defaults for networks without liking or counting: false and 0.
     */
    public int getUsersCount(Token token) throws WnamException {
        return 0;
    }
    
    public <T> T post(String url, Class<T> clazz, String... params) {
        RestTemplate rt = new RestTemplate();
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("Content-Type", "multipart/form-data; charset=utf-8");
        MultiValueMap<String, String> mvm = new LinkedMultiValueMap<String, String>();
        int i = 0;
        // params alternate name and value: post(u, C.class, "a", "1", "b", "2") sends a=1 and b=2.
        // An odd count throws ArrayIndexOutOfBoundsException.
        while (i < params.length) {
            mvm.add(params[i++], params[i++]);
        }
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(mvm, requestHeaders);
        try {
            ResponseEntity<T> responseEntity = rt.exchange(url, HttpMethod.POST, requestEntity, clazz);
            return responseEntity.getBody();
        } catch (HttpClientErrorException ex) {
            log.debug("HttpClientErrorException "+ex.getResponseBodyAsString());
            return null;
        }
    }
    
    protected String getRedirectUri(String siteId, String redirectUri){
    	return getRedirectUri(siteManager.find(siteId), redirectUri);
    }
    
    protected String getRedirectUri(Site site, String redirectUri){
        // The path is rewritten only when there is no site: "h/cp/social/vk" becomes
        // "h/wnam/vk_auth", where 11 is the length of "/cp/social/". Other values pass unchanged.
        if (site == null) {
            int j = redirectUri.indexOf("/cp/social/");
            if (j != -1) {
                String snt = redirectUri.substring(j + 11);
                return redirectUri.substring(0, j)+"/wnam/" + snt + "_auth";
            }
        }
        return redirectUri;
    }
    
    protected String getScope(boolean modify){
        return modify ? getWriteScope() : getReadScope();
    }

    protected abstract String getWriteScope();

    protected abstract String getReadScope();

    /**
     * Lets subclasses fail early with WnamException instead of calling a network with no token.
     */
    protected void checkToken(Object token) throws WnamException {
        if (token == null)
            throw new WnamException("Token not defined");
    }

}
