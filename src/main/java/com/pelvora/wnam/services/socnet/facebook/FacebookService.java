/*
 * Connects sites to Facebook through the OAuth dialog and the Graph API. getAuthUrl and getToken
 * run the authorization-code flow with each site's client id and secret from getSocnetParams, and
 * refreshToken trades a token for a new one. Each other method makes one request with a new
 * RestTemplate, building the query string by concatenation, and passes typed replies through
 * checkResponse, which turns an error body into a WnamException. isLikedOrRepost and isLiked first
 * reduce a numeric id or a URL to a Graph object id, then check the user's likes and recent posts.
 * The only shared state is the logger and constants.
 */
package com.pelvora.wnam.services.socnet.facebook;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.Token;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class FacebookService extends SocnetService {

    private Logger log = LoggerFactory.getLogger(getClass());
   
    private static final String FB_API_VER = "v2.9";
    private static final String FB_CODE_URL = "https://www.facebook.com/dialog/oauth";
    /**
     * Base for every Graph call; the trailing slash lets paths be appended directly, e.g.
     * FB_METHOD_URL + "me" for the current user.
     */
    private static final String FB_METHOD_URL = "https://graph.facebook.com/" + FB_API_VER + "/";

    private static final String FB_TOKEN_URL = FB_METHOD_URL + "oauth/access_token";

    private static final String FB_USER_GET = FB_METHOD_URL + "me";

    /**
     * Permissions requested in the dialog; getReadScope returns this set, and WRITE_SCOPE adds
     * publishing and group permissions to it.
     */
    private static final String READ_SCOPE = "email,public_profile,user_friends"
            + ",user_birthday,user_location,user_hometown,user_likes,user_posts";

    private static final String WRITE_SCOPE = READ_SCOPE + ",publish_actions,publish_pages,user_managed_groups"
            + ",read_custom_friendlists";

    /**
     * Returns "#" when the site has no social network parameters, so the link goes nowhere instead
     * of failing. write is fixed to false before it is passed to the inherited getScope. The state
     * from newState() is appended to the URL, and nothing here checks it on return.
     */
    @Override
    public String getAuthUrl(Site site)
    {
        SocnetParams s = getSocnetParams(site);
        if (s == null) return "#";

        boolean write = false;
        String state = newState();
        return FB_CODE_URL + "?client_id=" + s.getClientId() 
                + "&redirect_uri=" + getRedirectUri(site, s.getRedirectUri())
                + "&response_type=code&scope=" + getScope(write)
                + "&state=" + state;
    }

    @Override
    public FacebookToken getToken(Site site, String code) throws WnamException {
        
        // A null code is rejected before any network call, but a site without parameters yields
        // null rather than an exception.
        if (code == null) {
            throw new WnamException("Auth code not defined");
        }

        SocnetParams s = getSocnetParams(site);
        if (s == null) return null;

        RestTemplate restTemplate = new RestTemplate();
        // The redirect_uri must be built the same way as in getAuthUrl, since the code is
        // exchanged against the redirect it was issued for.
        String FB_URL = FB_TOKEN_URL + "?client_id=" + s.getClientId() 
                + "&client_secret=" + s.getClientSecret() 
                + "&code=" + code
                + "&redirect_uri=" + getRedirectUri(site, s.getRedirectUri());
        try {
            // The token JSON is mapped onto FacebookToken and stamped with the site id, or null
            // when no site is given. Request failures are logged with the token URL only, so the
            // secret-bearing query stays out of the log, then rethrown unchanged.
            FacebookToken fbToken = restTemplate.getForObject(FB_URL, FacebookToken.class);
            fbToken.setSite(site != null ? site.getId() : null);
            log.debug("Facebook token {}", fbToken);
            return fbToken;
        } catch (Exception ex) {
            log.error("Failed request for: {}.\n{}", FB_TOKEN_URL, ex);
            throw ex;
        }
    }
    
    /**
     * Uses the fb_exchange_token grant with the old token and no redirect_uri. Unlike getToken
     * there is no try block, so RestTemplate exceptions reach the caller unlogged.
     */
    public FacebookToken refreshToken(Site site, String oldToken) throws WnamException {
        checkToken(oldToken);

        SocnetParams s = getSocnetParams(site);
        if (s == null) return null;

        RestTemplate restTemplate = new RestTemplate();
        FacebookToken fbToken = restTemplate.getForObject(FB_TOKEN_URL + "?grant_type=fb_exchange_token"
                    + "&client_id=" + s.getClientId() 
                    + "&client_secret=" + s.getClientSecret() 
                    + "&fb_exchange_token=" + oldToken, FacebookToken.class);
        fbToken.setSite(site != null ? site.getId() : null);
        log.debug("Facebook token {}", fbToken);
        return fbToken;
    }

    @Override
    public FacebookUser getUser(Token token) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        // The fields list decides what FacebookUser gets; getUsersCount depends on friends being
        // requested here.
        FacebookUser user = restTemplate.getForObject(FB_USER_GET 
                + "?access_token=" + token.getAccessToken() 
                + "&fields=name,gender,birthday,location,hometown,email,friends,link", FacebookUser.class);
        log.debug("Response: {}", user);
        // Graph errors come back inside the body, so they are checked here after mapping rather
        // than caught as exceptions.
        if (user.getError() != null) {
            throw new WnamException(user.getError().toString());
        }
        return user;
    }

    public List<FacebookGroup> getGroups(String token, String userId) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        GroupsResponse response = restTemplate.getForObject(FB_METHOD_URL + userId + "/groups"
                + "?access_token=" + token, GroupsResponse.class);
        checkResponse(response);
        return response.getData();
    }

    public List<GroupMember> getMembers(String token, String groupId) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        GroupMembersResponse response = restTemplate.getForObject(FB_METHOD_URL + groupId + "/members?access_token=" + token,
                GroupMembersResponse.class);
        
        checkResponse(response);
        return response.getData();
    }

    public String getPermissions(String token, String userId) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        String permissions = restTemplate.getForObject(FB_METHOD_URL + userId + "/permissions"
                + "?access_token=" + token, String.class);
        log.debug("Response: {}", permissions);
        return permissions;
    }

    public boolean inviteToGroup(String token, String groupId, String userId) throws WnamException {
        checkToken(token);
        
        // post takes alternating name and value arguments, here access_token=token and
        // member=userId, sent as form parameters.
        FacebookResponse response = post(FB_METHOD_URL + groupId + "/members", FacebookResponse.class, 
                "access_token", token, "member", userId);
        
        checkResponse(response);
        // Only an explicit true counts; a missing success field gives false.
        return response.getSuccess() != null && ((boolean)response.getSuccess());
    }
    
    public FacebookUrlObject getObjectFromURL(String token, String url) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        // The URL is passed as the {id} template variable, so RestTemplate expands and encodes it
        // instead of concatenating it raw. A reply with og_object means the URL is known as an
        // Open Graph object; callers branch on that.
        FacebookUrlObject o = restTemplate.getForObject(FB_METHOD_URL + "?access_token=" + token 
                + "&id={id}", FacebookUrlObject.class, url);
        log.debug("Response: {}", o);
        return o;
    }
    
    @Override
    public boolean likeObject(Token token, String objectId) throws WnamException {
        checkToken(token);
        
        // Likes the object for the token's user; the result is read the same way as in
        // inviteToGroup.
        FacebookResponse response = post(FB_METHOD_URL + objectId + "/likes", FacebookResponse.class,
                "access_token", token.getAccessToken());
        
        checkResponse(response);
        return response.getSuccess() != null && ((boolean)response.getSuccess());
    }
    
    public List<FacebookPost> getPosts(String token, String objectId) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        PostsResponse response = restTemplate.getForObject(FB_METHOD_URL + objectId + "/feed"
                + "?access_token=" + token 
                + "&fields=from,link,name,caption,message,description,is_published,story,type,permalink_url,created_time", PostsResponse.class);
        
        checkResponse(response);
        return response.getData();
    }
    
    protected boolean isRepostByUrl(String token, String url) {
        log.debug("Check repost {}", url);
        RestTemplate restTemplate = new RestTemplate();
        try {
            PostsResponse response = restTemplate.getForObject(FB_METHOD_URL + "me/posts"
                    + "?access_token=" + token 
                    + "&fields=link,object_id&limit=100", PostsResponse.class);
            checkResponse(response);
            for (FacebookPost p : response.getData()) {
                log.debug("Compare url: {}, objectId: {}", p.getLink(), p.getObjectId());
                if (p.getLink() != null && p.getLink().startsWith(url)) {
                    log.debug("Found post for {}", url);
                    return true;
                }
            }
        } catch (HttpClientErrorException hce) {
            log.debug(hce.toString() + " " + hce.getResponseBodyAsString());
        } catch (Exception ex) {
            log.debug(ex.toString());
        }
        log.debug("Repost not found for {}", url);
        return false;
    }
    
    /**
     * Same scan as isRepostByUrl, but it needs an exact object_id match instead of a link prefix.
     */
    protected boolean isRepostById(String token, String objectId) {
        log.debug("Check repost {}", objectId);
        RestTemplate restTemplate = new RestTemplate();
        try {
            PostsResponse response = restTemplate.getForObject(FB_METHOD_URL + "me/posts"
                    + "?access_token=" + token 
                    + "&fields=link,object_id&limit=100", PostsResponse.class);
            checkResponse(response);
            for (FacebookPost p : response.getData()) {
                log.debug("Compare url: {}, objectId: {}", p.getLink(), p.getObjectId());
                if (p.getObjectId() != null && objectId.equals(p.getObjectId())) {
                    log.debug("Found post for {}", objectId);
                    return true;
                }
            }
        } catch (HttpClientErrorException hce) {
            log.debug(hce.toString() + " " + hce.getResponseBodyAsString());
        } catch (Exception ex) {
            log.debug(ex.toString());
        }
        log.debug("Repost not found for {}", objectId);
        return false;
    }
   
    public FacebookPost getPost(String token, String postId) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        FacebookPost post = restTemplate.getForObject(FB_METHOD_URL + postId 
                + "?access_token=" + token 
                + "&fields=from,link,name,caption,message,description,is_published,story,type,permalink_url,created_time", FacebookPost.class);
        log.debug("Response: {}", post);
        return post;
    }
    
    public String publishPost(String token, String objectId, PublishPost post) throws WnamException {
        checkToken(token);
        // The token travels in the JSON body here rather than in the query string.
        post.setAccessToken(token);

        RestTemplate restTemplate = new RestTemplate();
        // The reply is read as a plain map, so errors are found under the "error" key and the new
        // post id under "id".
        Map<String, Object> postResult = restTemplate.postForObject(FB_METHOD_URL + objectId + "/feed",
                post, Map.class);
        log.debug("Response: {}", postResult);
        if (postResult.get("error") != null) {
            throw new WnamException(postResult.get("error").toString());
        }
        return (String)postResult.get("id");
    }

    public List<FacebookObject> getFriendLists(String token) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        ObjectResponse response = restTemplate.getForObject(FB_METHOD_URL + "me/friendlists"
                + "?access_token=" + token 
                + "&fields=id,name", ObjectResponse.class);
        checkResponse(response);
        return response.getData();
    }
   
    public List<FacebookObject> getLikesById(String token, String objectId) throws WnamException {
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        // target_id limits me/likes to the one page, so an empty list means the user has not liked
        // it.
        ObjectResponse response = restTemplate.getForObject(FB_METHOD_URL + "me/likes"
                + "?access_token=" + token 
                + "&target_id=" + objectId, ObjectResponse.class);
        checkResponse(response);
        return response.getData();
    }
    
    public boolean isLikesById(String token, String objectId) throws WnamException {
        log.debug("Check liked for {}", objectId);
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        ObjectResponse response = restTemplate.getForObject(FB_METHOD_URL + "me/likes"
                + "?access_token=" + token 
                + "&target_id=" + objectId, ObjectResponse.class);
        checkResponse(response);
        // Same query as getLikesById, reduced to whether any entry came back.
        boolean result = !response.getData().isEmpty();
        if (result) {
            log.debug("Found like for {}", objectId);
        } else {
            log.debug("Like not found for {}", objectId);
        }
        return result;
    }
   
    public boolean isLikesByUrlId(String token, String urlId) throws WnamException {
        log.debug("Check liked for {}", urlId);
        checkToken(token);
        
        RestTemplate restTemplate = new RestTemplate();
        // Reads the likes listed on the object itself, and returns true when that list has any
        // entry.
        ObjectResponse response = restTemplate.getForObject(FB_METHOD_URL + urlId + "/likes"
                + "?access_token=" + token, ObjectResponse.class);
        checkResponse(response);
        boolean result = !response.getData().isEmpty();
        if (result) {
            log.debug("Found like for {}", urlId);
        } else {
            log.debug("Like not found for {}", urlId);
        }
        return result;
    }

    /**
     * Decodes the URL first; UTF-8 is always supported, so the catch only logs. Example: "00123"
     * parses, and objectId becomes "123". A page URL fails to parse, so it is looked up. Without
     * og_object the top-level id is used; with it, the og_object id is checked for likes and the
     * decoded URL for reposts. || skips the repost scan once a like is found. Any exception gives
     * false.
     */
    @Override
    public boolean isLikedOrRepost(Site site, String token, String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error(ex.toString());
        }
        log.debug("Check liked or repost for {}", url);
        FacebookUrlObject urlObject = null;
        String objectId = null;
        try {
            // a purely numeric value is taken as an object id
            try {
                objectId = "" + Long.parseLong(url);
            } catch (Exception ex) {}
            if (objectId == null) {
                urlObject = getObjectFromURL(token, url);
                if (urlObject.getOgObject() == null) {
                    objectId = urlObject.getId();
                }
            }
            if (objectId != null) {
                return isLikesById(token, objectId) || isRepostById(token, objectId);
            }
            return isLikesByUrlId(token, urlObject.getOgObject().getId()) || isRepostByUrl(token, url);
        } catch (HttpClientErrorException hce) {
            log.debug(hce.toString() + " " + hce.getResponseBodyAsString());
        } catch (Exception ex) {
            log.debug(ex.toString());
        }
        return false;
    }

    @Override
    public SocnetType getSocnet() {
        return SocnetType.FB;
    }

    /**
     * Friend total from the summary of the friends field. A null anywhere along the chain is
     * caught and gives 0, but errors from getUser still propagate.
     */
    @Override
    public int getUsersCount(Token token) throws WnamException {
        FacebookUser user = getUser(token);
        try {
            return user.getFriends().getSummary().getTotalCount();
        } catch (Exception x) {}
        return 0;
    }

    /**
     * Each subclass fixes the generic type, so Jackson can map the data list to the right element
     * type from a plain Class argument despite erasure.
     */
    private static class GroupsResponse extends FacebookResponse<List<FacebookGroup>> {}

    private static class GroupMembersResponse extends FacebookResponse<List<GroupMember>> {}

    private static class PostsResponse extends FacebookResponse<List<FacebookPost>> {}

    private static class ObjectResponse extends FacebookResponse<List<FacebookObject>> {}

    private static class LinkResponse extends FacebookResponse<List<FacebookLinkObject>> {}

    /**
     * Same id-or-URL resolution as isLikedOrRepost, but without URL decoding or the repost check.
     * A numeric id or a URL without og_object goes through me/likes; an og_object id is checked
     * through its own likes.
     */
    @Override
    protected boolean isLiked(Site site, String token, String likeUrl) {
        log.debug("Check liked {}", likeUrl);
        String objectId = null;
        try {
            try {
                objectId = "" + Long.parseLong(likeUrl);
            } catch (Exception ex) {}
            boolean result;
            if (objectId != null) {
                List<FacebookObject> likes = getLikesById(token, objectId);
                result = !likes.isEmpty();
            } else {
                FacebookUrlObject urlObject = getObjectFromURL(token, likeUrl);
                if (urlObject.getOgObject() == null) {
                    List<FacebookObject> likes = getLikesById(token, urlObject.getId());
                    result = !likes.isEmpty();
                } else {
                    result = isLikesByUrlId(token, urlObject.getOgObject().getId());
                }
            }
            if (result) {
                log.debug("Found like for {}", likeUrl);
            } else {
                log.debug("Like not found for {}", likeUrl);
            }
            return result;
        } catch (HttpClientErrorException hce) {
            log.debug(hce.toString() + " " + hce.getResponseBodyAsString());
        } catch (Exception ex) {
            log.debug(ex.toString());
        }
        return false;
    }

    @Override
    protected String getWriteScope() {
        return WRITE_SCOPE;
    }

    @Override
    protected String getReadScope() {
        return READ_SCOPE;
    }
    
    /**
     * Logs every typed reply and throws with the error's toString when the body holds an error.
     */
    private void checkResponse(FacebookResponse response) throws WnamException {
        log.debug("Response: {}", response);
        if (response.getError() != null) {
            throw new WnamException(response.getError().toString());
        }
    }

}
