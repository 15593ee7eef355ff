/*
 * Talks to the OK social network over HTTP: it builds the OAuth authorization link, exchanges or
 * refreshes codes for OkToken objects, and calls REST methods for the current user, friends,
 * discussions, likes, comments and posts. getToken and refreshToken copy the site's client id,
 * secret and public key onto the token, and every API method reads them back from it to sign its
 * request, so tokens must come from one of those two. Each fb.do call hashes the access token with
 * the client secret, appends that to the alphabetically ordered key=value parameters and sends the
 * lowercased MD5 of the whole as sig. Replies with a positive error_code become a WnamException.
 */
package com.pelvora.wnam.services.socnet.ok;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.Token;
import com.pelvora.wnam.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class OkService extends SocnetService {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Authorization page, token endpoint, and the single endpoint through which every named API
     * method is called via its method parameter.
     */
    private static final String OK_CODE_URL = "https://connect.ok.ru/oauth/authorize";
    private static final String OK_TOKEN_URL = "https://api.ok.ru/oauth/token.do";
    private static final String OK_METHOD_URL = "https://api.ok.ru/fb.do";

    private static final String READ_SCOPE = "VALUABLE_ACCESS";
    /**
     * Permissions are joined with semicolons; the write set is the read set plus like, messaging
     * and stream publishing.
     */
    private static final String WRITE_SCOPE = READ_SCOPE + ";LIKE;MESSAGING;PUBLISH_TO_STREAM";

    @Override
    public String getAuthUrl(Site site) {
        // With no OK parameters for the site there is nothing to authorize, so a bare "#" link is
        // returned rather than null.
        SocnetParams socnet = getSocnetParams(site);
        if (socnet == null) {
            return "#";
        }
        // getScope is always asked for the modify variant here.
        boolean modify = true;
        // A new state value per call, sent with the request and echoed back by OK along with the
        // code, as OAuth does.
        final String state = newState();
        return OK_CODE_URL + "?client_id=" + socnet.getClientId() + "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri()) + "&response_type=code&state=" + state + "&scope=" + getScope(modify);
    }

    @Override
    public OkToken getToken(Site site, String code) throws WnamException {
        // A missing code is an error, whereas missing site parameters below only yield null.
        if (code == null) {
            throw new WnamException("Auth code not defined");
        }
        SocnetParams socnet = getSocnetParams(site);
        if (socnet == null) {
            return null;
        }
        RestTemplate template = new RestTemplate();
        // Credentials and code travel as query parameters of a POST with no body;
        // permissions_granted lists the read scope plus LIKE and MESSAGING, not PUBLISH_TO_STREAM
        // from the write scope.
        OkToken token = template.postForObject(OK_TOKEN_URL + "?client_id=" + socnet.getClientId() + "&client_secret=" + socnet.getClientSecret()
                + "&code=" + code + "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri()) + "&grant_type=authorization_code&permissions_granted=" + READ_SCOPE + ";LIKE;MESSAGING", null, OkToken.class);
        log.debug("OK token {}", token);
        // A failure reported inside the returned token becomes the exception message, followed by
        // its description.
        if (token.getError() != null) {
            throw new WnamException(token.getError() + ". " + token.getErrorDescription());
        }
        // The signing material is stored on the token because getUser and the other API methods
        // read client secret and public key from it, not from the site; the site id lets
        // refreshToken find the same parameters later, and a null site leaves it unset.
        token.setClientId(socnet.getClientId());
        token.setClientSecret(socnet.getClientSecret());
        token.setPublicKey(socnet.getPublicKey());
        token.setSite(site != null ? site.getId() : null);
        return token;
    }

    public OkToken refreshToken(OkToken oldToken) throws WnamException {
        // Needs a refresh token from an earlier exchange; parameters are looked up by the site id
        // getToken stored, and null is returned if none exist.
        if (oldToken == null || oldToken.getRefreshToken() == null) {
            throw new WnamException("Refresh token not defined");
        }
        SocnetParams socnet = getSocnetParams(oldToken.getSite());
        if (socnet == null) {
            return null;
        }
        RestTemplate template = new RestTemplate();
        // The new token receives the same client data and site as the old one, so it can be used
        // and refreshed again in turn.
        OkToken token = template.postForObject(OK_TOKEN_URL + "?refresh_token=" + oldToken.getRefreshToken() + "&client_id=" + socnet.getClientId() + "&client_secret=" + socnet.getClientSecret()
                + "&grant_type=refresh_token", null, OkToken.class);
        log.debug("OK token {}", token);
        if (token.getError() != null) {
            throw new WnamException(token.getError() + ". " + token.getErrorDescription());
        }
        token.setClientId(socnet.getClientId());
        token.setClientSecret(socnet.getClientSecret());
        token.setPublicKey(socnet.getPublicKey());
        token.setSite(oldToken.getSite());
        return token;
    }

    @Override
    public OkUser getUser(Token token) throws WnamException {
        // checkToken runs first; the cast then requires a token built by getToken or refreshToken,
        // since any other Token type fails with ClassCastException.
        checkToken(token);
        OkToken okToken = (OkToken) token;
        // MD5 of access token followed by client secret, in the case printMD5 returns; it forms
        // the tail of the signed string.
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        final String params = "application_key=" + okToken.getPublicKey() + "method=users.getCurrentUser" + md5;
        // sig == md5("application_key=PUBLIC_KEYmethod=users.getCurrentUser" + md5(access_token + CLIENT_SECRET))
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final OkUser response = template.getForObject(OK_METHOD_URL + "?method=users.getCurrentUser&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig, OkUser.class);
        log.debug("Response: {}", response);
        // A positive error code in the parsed user means failure; zero, the default when none is
        // sent, means success.
        if (response.getErrorCode() > 0) {
            throw new WnamException(response.getErrorMsg());
        }
        return response;
    }

    /**
     * friends.get takes no extra parameters, so the signed string holds only application_key and
     * method; the body is mapped straight to a String array and logged.
     */
    public String[] getFriends(Token token) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        final String params = "application_key=" + okToken.getPublicKey() + "method=friends.get" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final String[] response = template.getForObject(OK_METHOD_URL + "?method=friends.get&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig, String[].class);
        log.debug("Response: {}", Arrays.toString(response));
        return response;
    }

    @Override
    public int getUsersCount(Token token) throws WnamException {
        // The count is the length of the friends array, so every call makes one friends.get
        // request.
        return getFriends(token).length;
    }

    @Override
    protected boolean isLiked(Site site, String token, String likeUrl) {
        // Like and repost checks are not done for OK: both methods answer false whatever the site,
        // token or URL.
        return false;
    }

    @Override
    protected boolean isRepost(Site site, String token, String url) {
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
     * discussions.getList is signed with no extra parameters; checkResponse throws on a positive
     * error code before the discussion list is returned.
     */
    public List<Discussion> getDiscussions(Token token) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        final String params = "application_key=" + okToken.getPublicKey() + "method=discussions.getList" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final DiscussionsResponse response = template.getForObject(OK_METHOD_URL + "?method=discussions.getList&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig, DiscussionsResponse.class);
        checkResponse(response);
        return response.getDiscussions();
    }

    public List<OkUser> getDiscussionLikes(Token token, String discussionId, DiscussionType discussionType) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        // Extra parameters join the signed string in alphabetical key order: application_key,
        // discussionId, discussionType, method. The enum's constant name is the value, e.g.
        // GROUP_TOPIC gives discussionType=GROUP_TOPIC in both the signature and the URL.
        final String params = "application_key=" + okToken.getPublicKey() + "discussionId=" + discussionId + "discussionType=" + discussionType + "method=discussions.getDiscussionLikes" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final LikesResponse response = template.getForObject(OK_METHOD_URL + "?method=discussions.getDiscussionLikes&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig + "&discussionId=" + discussionId + "&discussionType=" + discussionType, LikesResponse.class);
        checkResponse(response);
        // The users who liked the discussion, taken from the users field of the reply.
        return response.getUsers();
    }

    /**
     * Unlike the list calls, the body is returned as raw text without checkResponse, so an error
     * reply reaches the caller as a string.
     */
    public String likeDiscussion(Token token, String discussionId, DiscussionType discussionType) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        final String params = "application_key=" + okToken.getPublicKey() + "discussionId=" + discussionId + "discussionType=" + discussionType + "method=discussions.addDiscussionLike" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final String response = template.getForObject(OK_METHOD_URL + "?method=discussions.addDiscussionLike&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig + "&discussionId=" + discussionId + "&discussionType=" + discussionType, String.class);
        log.debug("Response: {}", response);
        return response;
    }

    public List<OkComment> getDiscussionComments(Token token, String discussionId, DiscussionType discussionType) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        // Same signing pattern as getDiscussionLikes, with method=discussions.getComments sorting
        // last.
        final String params = "application_key=" + okToken.getPublicKey() + "discussionId=" + discussionId + "discussionType=" + discussionType + "method=discussions.getComments" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final CommentsResponse response = template.getForObject(OK_METHOD_URL + "?method=discussions.getComments&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig + "&discussionId=" + discussionId + "&discussionType=" + discussionType, CommentsResponse.class);
        checkResponse(response);
        return response.getComments();
    }

    public String addComment(Token token, String discussionId, DiscussionType discussionType, String comment) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        // This method names the target entityId and entityType, which sort between comment and
        // method. The comment is signed raw but sent URL-encoded: for "hi there" the signature
        // covers comment=hi there while the URL carries comment=hi+there.
        final String params = "application_key=" + okToken.getPublicKey() + "comment=" + comment + "entityId=" + discussionId + "entityType=" + discussionType + "method=discussions.addDiscussionComment" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        // URI.create hands RestTemplate a finished URI, so the already-encoded comment is not
        // encoded a second time as a String template URL would be.
        final String response = template.getForObject(URI.create(OK_METHOD_URL + "?method=discussions.addDiscussionComment&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig + "&entityId=" + discussionId + "&entityType=" + discussionType + "&comment=" + encodeParam(comment)), String.class);
        log.debug("Response: {}", response);
        return response;
    }

    public String likeComment(Token token, String discussionId, DiscussionType discussionType, String commentId) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        // comment_id sorts before discussionId, so it sits right after application_key in the
        // signed string, while in the URL it is simply appended last.
        final String params = "application_key=" + okToken.getPublicKey() + "comment_id=" + commentId + "discussionId=" + discussionId + "discussionType=" + discussionType + "method=discussions.addCommentLike" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        final String response = template.getForObject(OK_METHOD_URL + "?method=discussions.addCommentLike&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig + "&discussionId=" + discussionId + "&discussionType=" + discussionType + "&comment_id=" + commentId, String.class);
        log.debug("Response: {}", response);
        return response;
    }

    public String addPost(Token token, String attachment) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        final String md5 = Utils.printMD5(token.getAccessToken() + okToken.getClientSecret());
        // Posts go to the user's own feed with type=USER, which sorts after method; the attachment
        // is signed raw and sent encoded through a ready URI, as in addComment.
        final String params = "application_key=" + okToken.getPublicKey() + "attachment=" + attachment + "method=mediatopic.post" + "type=USER" + md5;
        final String sig = Utils.printMD5(params).toLowerCase();
        RestTemplate template = new RestTemplate();
        log.debug("Post attachment: {}", attachment);
        final String response = template.getForObject(URI.create(OK_METHOD_URL + "?method=mediatopic.post&type=USER&application_key=" + okToken.getPublicKey() + "&access_token=" + token.getAccessToken()
                + "&sig=" + sig + "&attachment=" + encodeParam(attachment)), String.class);
        log.debug("Response: {}", response);
        return response;
    }

    /**
     * Builds a link to the OK posting widget rather than calling the API.
     */
    public String getPostLink(Token token, String attachment, String returnUrl) throws WnamException {
        checkToken(token);
        OkToken okToken = (OkToken) token;
        // This signature differs from the fb.do calls: MD5 over st.attachment and, when given,
        // st.return, followed directly by the client secret, with no access token and no
        // lowercasing.
        final String sig;
        if (returnUrl != null) {
            sig = Utils.printMD5("st.attachment=" + attachment + "st.return=" + returnUrl + okToken.getClientSecret());
        } else {
            sig = Utils.printMD5("st.attachment=" + attachment + okToken.getClientSecret());
        }
        // st.return is added to the link only when returnUrl is non-null, matching whichever
        // string was signed above.
        return "https://connect.ok.ru/dk?st.cmd=WidgetMediatopicPost&st.app=" + okToken.getClientId() + "&st.attachment=" + attachment + "&st.signature=" + sig
                + (returnUrl != null ? "&st.return=" + returnUrl : "")
                + "&st.popup=popup&st.silent=on";
    }

    @Override
    public SocnetType getSocnet() {
        return SocnetType.OK;
    }

    /**
     * Shared check for the typed replies; logging comes first so failing bodies are logged too. A
     * reply without error_code parses as zero and passes; any positive code throws with error_msg.
     */
    private void checkResponse(OkResponse response) throws WnamException {
        log.debug("Response: {}", response);
        if (response.getErrorCode() > 0) {
            throw new WnamException(response.getErrorMsg());
        }
    }

    /**
     * UTF-8 is always present in Java, so the checked exception is rethrown unchecked. Spaces
     * become + and non-ASCII characters become percent-encoded UTF-8 bytes, e.g. é becomes %C3%A9.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reply of discussions.getList; entities carries related users. Its toString feeds the debug
     * log in checkResponse and adds error details only when error_code is non-zero.
     */
    private static class DiscussionsResponse extends OkResponse {
        private List<Discussion> discussions;
        private Entities entities;

        public List<Discussion> getDiscussions() {
            return discussions;
        }

        public void setDiscussions(List<Discussion> discussions) {
            this.discussions = discussions;
        }

        public Entities getEntities() {
            return entities;
        }

        public void setEntities(Entities entities) {
            this.entities = entities;
        }

        @Override
        public String toString() {
            return "DiscussionsResponse{" +
                    "discussions=" + discussions +
                    ", entities=" + entities +
                    ", anchor='" + getAnchor() + '\'' +
                    getErrorStr() +
                    '}';
        }
    }

    /**
     * Reply of discussions.getDiscussionLikes, holding the users who liked the discussion.
     */
    private static class LikesResponse extends OkResponse {
        private List<OkUser> users;

        public List<OkUser> getUsers() {
            return users;
        }

        public void setUsers(List<OkUser> users) {
            this.users = users;
        }

        @Override
        public String toString() {
            return "LikesResponse{" +
                    "users=" + users +
                    ", anchor='" + getAnchor() + '\'' +
                    getErrorStr() +
                    '}';
        }
    }

    /**
     * Reply of discussions.getComments, with fields for the discussion id and type alongside the
     * comment list.
     */
    private static class CommentsResponse extends OkResponse {
        private String discussionId;
        private DiscussionType discussionType;
        private List<OkComment> comments;

        public String getDiscussionId() {
            return discussionId;
        }

        public void setDiscussionId(String discussionId) {
            this.discussionId = discussionId;
        }

        public DiscussionType getDiscussionType() {
            return discussionType;
        }

        public void setDiscussionType(DiscussionType discussionType) {
            this.discussionType = discussionType;
        }

        public List<OkComment> getComments() {
            return comments;
        }

        public void setComments(List<OkComment> comments) {
            this.comments = comments;
        }

        @Override
        public String toString() {
            return "CommentsResponse{" +
                    "discussionId='" + discussionId + '\'' +
                    ", discussionType=" + discussionType +
                    ", comments=" + comments +
                    ", anchor='" + getAnchor() + '\'' +
                    getErrorStr() +
                    '}';
        }
    }

}
