/*
 * Connects the application to VK over OAuth and the VK method API: getAuthUrl builds the
 * authorization link, getToken trades the returned code for a VkToken, and the remaining methods
 * call users, friends, groups, wall, likes, notes and short-link methods with that token. Every
 * method-API call builds a query string with the fixed API version, fetches it with a new
 * RestTemplate into a per-payload VkResponse subclass, and passes the reply to checkResponse,
 * which turns a set error into a WnamException. The like and repost checks log request failures at
 * debug level and answer false rather than throwing. Site settings come from the inherited
 * getSocnetParams, and no state is kept between calls apart from constants.
 */
package com.pelvora.wnam.services.socnet.vk;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.Token;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class VkService extends SocnetService {

  /**
   * Sent as v on every request, the token exchange included; changing it can change the reply
   * shapes that the nested classes map.
   */
  private static final String VK_API_VER = "5.63";

  private static final String VK_CODE_URL = "https://oauth.vk.com/authorize";
  private static final String VK_TOKEN_URL = "https://oauth.vk.com/access_token";
  private static final String VK_METHOD_URL = "https://api.vk.com/method/";

  private static final String VK_USER_GET = "users.get";
  private static final String VK_FRIENDS_GET = "friends.get";
  private static final String VK_WALL_POST = "wall.post";
  private static final String VK_GET_REPOSTS = "wall.getReposts";
  private static final String VK_WALL_GET = "wall.get";

  private static final String VK_LIKES_ADD = "likes.add";
  private static final String VK_IS_LIKED = "likes.isLiked";
  private static final String VK_GET_LIKES = "likes.getList";

  private static final String VK_GROUP_GET = "groups.get";
  private static final String VK_GROUP_JOIN = "groups.join";
  private static final String VK_NOTE_ADD = "notes.add";
  private static final String VK_GET_LINK_KEY = "utils.getShortLink";

  private static final String READ_SCOPE = "offline";
  /**
   * Comma-separated VK scopes exposed through getReadScope and getWriteScope; the write set adds
   * the wall, notes and groups access used by postMessage, addNote and addGroup.
   */
  private static final String WRITE_SCOPE = "offline,wall,notes,groups";

  /**
   * Returns "#" when the site has no VK settings. modify is fixed to false, so only the read scope
   * is requested. state is a fresh random value, kept in the session for the callback's check.
   */
  @Override
  public String getAuthUrl(Site site) {
    SocnetParams socnet = getSocnetParams(site);
    if (socnet == null) return "#";

    boolean modify = false;
    String state = newState();
    return VK_CODE_URL + "?client_id=" + socnet.getClientId() +
      "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri()) +
      "&response_type=code" +
      "&scope=" + getScope(modify) +
      "&v=" + VK_API_VER +
      "&state=" + state;
  }

  @Override
  public VkToken getToken(Site site, String code) throws WnamException {
    // A null code is rejected before any settings lookup, while a site without VK settings yields
    // null instead of an exception.
    if (code == null) throw new WnamException("Auth code not defined");
    SocnetParams socnet = getSocnetParams(site);
    if (socnet == null) return null;

    RestTemplate template = new RestTemplate();
    // The redirect_uri has to match the one sent in the authorization request, so both are built
    // by getRedirectUri with the same arguments; this reply maps straight onto VkToken with no
    // error envelope, so checkResponse is not applied.
    VkToken token = template.getForObject(VK_TOKEN_URL +
        "?v=" + VK_API_VER +
        "&client_id=" + socnet.getClientId() +
        "&client_secret=" + socnet.getClientSecret() +
        "&code=" + code +
        "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri()),
      VkToken.class);
    // Records the site id on the token, or null when no site was given.
    token.setSite(site != null ? site.getId() : null);
    log.debug("VK token received");
    return token;
  }

  @Override
  public VkUser getUser(Token token) throws WnamException {
    checkToken(token);
    return getUser(token.getAccessToken());
  }

  /**
   * users.get without user ids answers for the token's owner, and the reply is a list, so an empty
   * list is reported as a missing user and otherwise the first entry is returned.
   */
  protected VkUser getUser(String token) throws WnamException {
    RestTemplate template = new RestTemplate();
    VkUserResponse response = template.getForObject(VK_METHOD_URL + VK_USER_GET +
      "?v=" + VK_API_VER +
      "&fields=uid,first_name,last_name,screen_name,sex,bdate,country,city,home_town" +
      "&access_token=" + token, VkUserResponse.class);
    checkResponse(response);
    if (response.getResponse().size() == 0) {
      throw new WnamException("User not found");
    } else {
      return response.getResponse().get(0);
    }
  }

  /**
   * Return groups that the current user is a member of or that they manage
   */
  public VkArray getGroup(String token) throws WnamException {
    // The reply maps to VkArray, so only the count and the integer group ids are kept.
    checkToken(token);
    RestTemplate template = new RestTemplate();
    VkArrayResponse response = template.getForObject(VK_METHOD_URL + VK_GROUP_GET +
      "?v=" + VK_API_VER +
      "&access_token=" + token, VkArrayResponse.class);
    checkResponse(response);
    return response.getResponse();
  }

  /**
   * The current user joins the group
   * @return true if the API answered 1
   */
  public boolean addGroup(String token, int groupId) throws WnamException {
    checkToken(token);
    RestTemplate template = new RestTemplate();
    VkResponse<Integer> response = template.getForObject(VK_METHOD_URL + VK_GROUP_JOIN +
      "?v=" + VK_API_VER +
      "&access_token=" + token +
      "&group_id=" + groupId, VkResponse.class);
    checkResponse(response);
    // Comparing through Integer.valueOf(1).equals avoids unboxing a null payload; any other value,
    // null included, gives false.
    return Integer.valueOf(1).equals(response.getResponse());
  }

  public String getShortKey(String token, String url) throws WnamException {
    checkToken(token);
    RestTemplate template = new RestTemplate();
    VkShortKeyResponse response = template.getForObject(VK_METHOD_URL + VK_GET_LINK_KEY +
        "?v=" + VK_API_VER +
        "&access_token=" + token +
        "&url={url}", VkShortKeyResponse.class, url);
    checkResponse(response);
    return response.getResponse().getKey();
  }

  /**
   * Checks whether the current user is in the like list of the given page url.
   */
  @Override
  protected boolean isLiked(Site site, String token, String likeUrl) {
    try {
      // Resolving the user first supplies the id to look for; a failed lookup throws and lands in
      // the catch, giving false.
      VkUser user = getUser(token);
      RestTemplate template = new RestTemplate();
      SocnetParams socnet = getSocnetParams(site);
      VkArrayResponse response = template.getForObject(VK_METHOD_URL + VK_GET_LIKES +
        "?v=" + VK_API_VER +
        "&type=sitepage" +
        "&owner_id=" + socnet.getClientId() +
        "&page_url=" + likeUrl +
        "&access_token=" + token, VkArrayResponse.class);
      checkResponse(response);
      // True only when the current user's id appears among the liker ids returned in items.
      boolean result = response.getResponse().getItems().contains(user.getId());
      if (result) log.debug("Found like for {}", likeUrl);
      return result;
    } catch (Exception e) {
      log.debug(e.toString());
      return false;
    }
  }

  /**
   * Tries the wall pattern first and the photo pattern only when that fails, so a URL matching
   * neither returns false with no request. Example: a URL ending in /wall-123_456 gives type post,
   * owner -123 and item 456.
   */
  protected boolean isLiked(String token, String url) {
    VkObjectType type = VkObjectType.post;
    int[] param = getOwnerItem(url, "wall");
    if (param == null) {
      type = VkObjectType.photo;
      param = getOwnerItem(url, "photo");
    }
    if (param != null) {
      return isLiked(token, type, param[0], param[1]);
    }
    return false;
  }

  /**
   * Takes the path segment that starts with /t, ending it at the next slash or, when no slash
   * follows, at the next question mark, and parses its two underscore-separated numbers.
   */
  private int[] getOwnerItem(String url, String t) {
    int i = url.indexOf("/" + t);
    // A match at index 0 is not accepted; a full URL starts with its scheme, so the segment is
    // never at index 0 there.
    if (i > 0) {
      int[] result = new int[2];
      int end = url.indexOf("/", i + 1);
      if (end < 0) end = url.indexOf("?", i + 1);
      String oi;
      if (end < 0) {
        oi = url.substring(i + t.length() + 1);
      } else {
        oi = url.substring(i + t.length() + 1, end); // ownerId_itemId
      }
      // Only the first two parts are used, so photo-1_2_3 yields -1 and 2; fewer than two parts,
      // or parts that are not integers, give null.
      String[] p = oi.split("_");
      if (p.length > 1) {
        try {
          result[0] = Integer.parseInt(p[0]);
          result[1] = Integer.parseInt(p[1]);
          return result;
        } catch (Exception e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * @param ownerId ID of the user or community that owns the object
   * @param itemId Object ID
   */
  protected boolean isLiked(String token, VkObjectType type, int ownerId, int itemId) {
    // Any failure, including an API error turned into WnamException by checkResponse, is logged
    // and reported as false.
    try {
      RestTemplate template = new RestTemplate();
      VkLikeResponse response = template.getForObject(VK_METHOD_URL + VK_IS_LIKED +
        "?v=" + VK_API_VER +
        "&type=" + type +
        "&owner_id=" + ownerId +
        "&item_id=" + itemId +
        "&access_token=" + token, VkLikeResponse.class);
      checkResponse(response);
      // A repost counts as well: copied is OR-ed with liked, so either one marks the user as
      // having engaged with the object.
      boolean result = response.getResponse().isLiked() || response.getResponse().isCopied();
      if (result) log.debug("Found like or repost for {}_{}", ownerId, itemId);
      return result;
    } catch (Exception e) {
      log.debug(e.toString());
      return false;
    }
  }

  /**
   * Scans the current user's own wall; no count or offset is sent, so only the posts in the API's
   * default first page are checked.
   */
  protected boolean isRepost(String token, String url) {
    try {
    if (url == null || url.isEmpty()) return false;
    RestTemplate template = new RestTemplate();
    VkPostsResponse response = template.getForObject(VK_METHOD_URL + VK_WALL_GET +
      "?v=" + VK_API_VER +
      "&access_token=" + token, VkPostsResponse.class);
    checkResponse(response);
    for (VkPost post : response.getResponse().getItems()) {
      log.debug("Post: " + post);
      if (post.getAttachments() != null) {
        for (VkAttachment att: post.getAttachments()) {
          log.debug("Link: " + att.getLink());
          // Prefix matching lets a shared link with extra trailing parameters still count; a link
          // whose url is null throws, and the scan ends with false through the catch.
          if (att.getLink() != null && att.getLink().getUrl().startsWith(url)) {
            log.debug("Found post for {}", url);
            return true;
          }
        }
      }
    }
    return false;
    } catch (Exception e) {
      log.debug(e.toString());
      return false;
    }
  }

  @Override
  public boolean isLikedOrRepost(Site site, String token, String url) {
    try {
      // The URL is percent-decoded once, before both checks; UTF-8 is a charset every Java
      // platform supports, so this catch is not expected to run.
      url = URLDecoder.decode(url, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error(e.toString());
    }
    log.debug("Check liked or repost for {}", url);
    try {
      // Short-circuit order: the wall scan runs only when the like check returns false.
      return isLiked(token, url) || isRepost(token, url);
    } catch (HttpClientErrorException e) {
      log.debug(e.toString() + " " + e.getResponseBodyAsString());
      return false;
    } catch (Exception e) {
      log.debug(e.toString());
      return false;
    }
  }

  /**
   * @return Likes count
   */
  public int addLike(VkToken token, VkObjectType type, int owner, int itemId) throws WnamException {
    // Takes the VkToken object rather than a raw string; VkLikesResponse is passed so Jackson
    // binds the payload to VkLikes, with the declared VkResponse<VkLikes> as its supertype.
    checkToken(token);
    RestTemplate template = new RestTemplate();
    VkResponse<VkLikes> response = template.getForObject(VK_METHOD_URL + VK_LIKES_ADD +
      "?v=" + VK_API_VER +
      "&type=" + type +
      "&owner_id=" + owner +
      "&item_id=" + itemId +
      "&access_token=" + token.getAccessToken(), VkLikesResponse.class);
    checkResponse(response);
    return response.getResponse().getLikes();
  }

  /**
   * Posts to the token owner's own wall, taking owner_id from getUserId; the message goes in as a
   * template variable so RestTemplate encodes spaces and symbols, and the post id from the reply
   * is returned.
   */
  public int postMessage(VkToken token, String message) throws WnamException {
    checkToken(token);
    RestTemplate template = new RestTemplate();
    VkResponse<VkPostId> response = template.getForObject(VK_METHOD_URL + VK_WALL_POST +
      "?v=" + VK_API_VER +
      "&owner_id=" + token.getUserId() +
      "&message={message}" +
      "&access_token=" + token.getAccessToken(), VkPostIdResponse.class, message);
    checkResponse(response);
    return response.getResponse().getPostId();
  }

  public int addNote(String token, String title, String text) throws WnamException {
    checkToken(token);
    RestTemplate template = new RestTemplate();
    // Title and text are template variables for the same encoding reason; with the raw
    // VkResponse.class a numeric reply binds as Integer and is unboxed into the returned int.
    VkResponse<Integer> response = template.getForObject(VK_METHOD_URL + VK_NOTE_ADD +
      "?v=" + VK_API_VER +
      "&title={title}" +
      "&text={text}" +
      "&access_token=" + token, VkResponse.class, title, text);
    checkResponse(response);
    return response.getResponse();
  }

  public VkArray getFriends(String token) throws WnamException {
    checkToken(token);
    RestTemplate template = new RestTemplate();
    VkArrayResponse response = template.getForObject(VK_METHOD_URL + VK_FRIENDS_GET +
      "?v=" + VK_API_VER +
      "&access_token=" + token, VkArrayResponse.class);
    checkResponse(response);
    return response.getResponse();
  }

  @Override
  public int getUsersCount(Token token) throws WnamException {
    // The total comes from the count field, not from the size of items, so it does not depend on
    // how many ids the reply lists.
    return getFriends(token.getAccessToken()).getCount();
  }

  @Override
  protected String getWriteScope() {
    return WRITE_SCOPE;
  }

  @Override
  protected String getReadScope() {
    return READ_SCOPE;
  }

  @Override
  public SocnetType getSocnet() {
    return SocnetType.VK;
  }

  /**
   * Only the error field is tested; a reply with neither error nor response passes, and the caller
   * then receives a null payload.
   */
  private void checkResponse(VkResponse response) throws WnamException {
    log.debug("Response: {}", response);
    if (response.getError() != null) {
      throw new WnamException(response.getError().toString());
    }
  }

  /**
   * Shape of count-plus-items replies such as friends.get, groups.get and likes.getList; items
   * holds plain integer ids and starts empty.
   */
  private static class VkArray {
    private int count;
    private List<Integer> items = new ArrayList<>();

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public List<Integer> getItems() {
      return items;
    }

    @Override
    public String toString() {
      return "{" +
        "count=" + count +
        ", items=" + items +
        '}';
    }
  }

  /**
   * Maps one group record; the JsonProperty annotations bind the snake_case keys, and the closed,
   * admin and member flags stay as the ints VK sends.
   */
  private static class VkGroup {
    private int id;
    private String name;
    private String screenName;
    private int closed;
    private String type;
    private int isAdmin;
    private int isMember;

    public int getId() {
      return id;
    }

    public void setId(int id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @JsonProperty("screen_name")
    public String getScreenName() {
      return screenName;
    }

    public void setScreenName(String screenName) {
      this.screenName = screenName;
    }

    @JsonProperty("is_closed")
    public int getClosed() {
      return closed;
    }

    public void setClosed(int closed) {
      this.closed = closed;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    @JsonProperty("is_admin")
    public int getIsAdmin() {
      return isAdmin;
    }

    public void setIsAdmin(int isadmin) {
      isAdmin = isadmin;
    }

    @JsonProperty("is_member")
    public int getIsMember() {
      return isMember;
    }

    public void setIsMember(int ismember) {
      isMember = ismember;
    }

    @Override
    public String toString() {
      return "VkGroup{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", screenName='" + screenName + '\'' +
        ", closed=" + closed +
        ", type='" + type + '\'' +
        ", isAdmin=" + isAdmin +
        ", isMember=" + isMember +
        '}';
    }
  }

  /**
   * Each subclass fixes T so that getForObject receives a class literal carrying the payload type,
   * which a plain VkResponse.class would lose to erasure.
   */
  private static class VkUserResponse extends VkResponse<List<VkUser>> {
  };

  private static class VkArrayResponse extends VkResponse<VkArray> {
  };

  private static class VkShortKeyResponse extends VkResponse<VkLinkKey> {
  };

  private static class VkLikesResponse extends VkResponse<VkLikes> {
  };

  private static class VkPostIdResponse extends VkResponse<VkPostId> {
  };


  public static class VkLikeResponse extends VkResponse<VkIsLike> {
  };

  public static class VkPostsResponse extends VkResponse<VkPostItems> {
  };

  /**
   * Result of wall.post
   */

  private static class VkPostId {
    private int postId;

    @JsonProperty("post_id")
    public int getPostId() {
      return postId;
    }

    public void setPostId(int postId) {
      this.postId = postId;
    }
  }

  /**
   * Result of likes.add
   */

  private static class VkLikes {
    private int likes;

    public int getLikes() {
      return likes;
    }

    public void setLikes(int likes) {
      this.likes = likes;
    }

    @Override
    public String toString() {
      return "Likes{" +
        "likes=" + likes +
        '}';
    }
  }

  /**
   * Bundles an object type with its owner and item ids, the same values the four-argument isLiked
   * takes.
   */
  private static class LikeParam {
    int ownerId;
    int itemId;
    VkObjectType type;
  }

}
