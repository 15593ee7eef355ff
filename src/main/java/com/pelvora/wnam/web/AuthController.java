/*
 * Serves the callback endpoints that VK, OK, Facebook, Instagram, ESIA, Google and Yandex redirect
 * to after login, plus a test page linking to each provider's auth URL. Each callback turns the
 * provider's error parameters into an exception, exchanges the code for a token and reads the
 * user. Some then call further API methods. The outcome is rendered through the shared result
 * builder as a small UTF-8 HTML page with a "Try again" link back to auth_test. The OK callback
 * stores its token in the HTTP session under "token", and like_ok only fills its model when that
 * attribute is present in the same session.
 */
package com.pelvora.wnam.web;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.manager.SiteManager;
import com.pelvora.wnam.services.socnet.SocnetFactory;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.SocnetUser;
import com.pelvora.wnam.services.socnet.Token;
import com.pelvora.wnam.services.socnet.esia.EsiaService;
import com.pelvora.wnam.services.socnet.esia.EsiaToken;
import com.pelvora.wnam.services.socnet.esia.EsiaUser;
import com.pelvora.wnam.services.socnet.facebook.FacebookGroup;
import com.pelvora.wnam.services.socnet.facebook.FacebookService;
import com.pelvora.wnam.services.socnet.facebook.FacebookToken;
import com.pelvora.wnam.services.socnet.facebook.FacebookUser;
import com.pelvora.wnam.services.socnet.google.GoogleService;
import com.pelvora.wnam.services.socnet.instagram.InstagramComment;
import com.pelvora.wnam.services.socnet.instagram.InstagramService;
import com.pelvora.wnam.services.socnet.instagram.InstagramToken;
import com.pelvora.wnam.services.socnet.instagram.InstagramUser;
import com.pelvora.wnam.services.socnet.instagram.Media;
import com.pelvora.wnam.services.socnet.ok.Discussion;
import com.pelvora.wnam.services.socnet.ok.OkService;
import com.pelvora.wnam.services.socnet.ok.OkToken;
import com.pelvora.wnam.services.socnet.ok.OkUser;
import com.pelvora.wnam.services.socnet.vk.VkService;
import com.pelvora.wnam.services.socnet.vk.VkToken;
import com.pelvora.wnam.services.socnet.vk.VkUser;
import com.pelvora.wnam.services.socnet.ya.YandexService;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.net.util.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.util.HtmlUtils;

/**
 * All mappings sit under /wnam, so the relative hrefs auth_test and like_<type> written into
 * generated pages resolve inside this controller.
 */
@Controller
@RequestMapping(value = "/wnam")
public class AuthController extends BaseController {

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private VkService vkService;

    @Autowired
    private OkService okService;

    @Autowired
    private FacebookService facebookService;

    @Autowired
    private InstagramService instagramService;

    @Autowired
    private EsiaService esiaService;

    @Autowired
    private GoogleService googleService;

    @Autowired
    private YandexService yandexService;

    @Autowired
    private SiteManager siteManager;

    /**
     * Resolves the service implementation from a SocnetType for the check_like endpoint.
     */
    @Autowired
    private SocnetFactory socnetFactory;

    @RequestMapping(method = RequestMethod.GET, value = "/vk_auth")
    @ResponseBody
    public ResponseEntity<byte[]> vkAuth(@RequestParam(required = false) String code,
            @RequestParam(required = false) String error,
            @RequestParam(value = "error_description", required = false) String errorDescription) {

        log.debug("Request vk code "+code);
        try {
            // A provider-reported error is rethrown so the single catch below logs it and renders
            // the generic error page, and no code exchange is attempted.
            if (error != null) {
                throw new Exception(error + ". " + errorDescription);
            }

            // A null first argument requests the token with no site. The group lookup and users
            // count only feed the debug log; the page carries the user text, access token and user
            // id.
            VkToken token = vkService.getToken(null, code);
            VkUser user = vkService.getUser(token);
            vkService.getGroup(token.getAccessToken());
            int users = vkService.getUsersCount(token);
            log.debug("Users count {}", users);

            // Appending "" converts the id to the String used as data_ref in the like link.
            return result(SocnetType.VK, user.toString(), token.getAccessToken(), user.getId() + "");

        } catch (Exception e) {
            log.error(e.toString());
            return result("error");
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/ok_auth")
    @ResponseBody
    public ResponseEntity<byte[]> okAuth(@RequestParam(required = false) String code,
            @RequestParam(required = false) String error, HttpServletRequest request) {

        // Only whether the code is null is logged here, unlike the other callbacks which log the
        // code itself.
        log.debug("Request ok code" + (code==null ? " null" : ""));
        try {
            if (error != null) {
                throw new Exception(error);
            }

            OkToken token = okService.getToken(null, code);
            OkUser user = okService.getUser(token);
            List<Discussion> discussions = okService.getDiscussions(token);
            // Only the first discussion is probed for likes and comments; a null or empty list
            // skips both calls.
            if(discussions != null && !discussions.isEmpty()) {
                Discussion d = discussions.get(0);
                okService.getDiscussionLikes(token, d.getObjectId(), d.getObjectType());
                okService.getDiscussionComments(token, d.getObjectId(), d.getObjectType());
            }

            int users = okService.getUsersCount(token);
            log.debug("Users count {}", users);

            // The repost target is read with a null site and placed into a JSON attachment (href,
            // caption, description) built by string concatenation.
            SocnetParams socnet = okService.getSocnetParams((Site)null);
            String attachment = "{\"href\": \"" + socnet.getObjectRepost()
                    + "\",\"caption\": \"Examplesoft\",\"description\": \"Интересный сайт\"}";

            okService.addPost(token, attachment);
            // Must happen before returning: like_ok reads this session attribute to build its post
            // link and takes the site from it when no siteId is given.
            request.getSession().setAttribute("token", token);
            return result(SocnetType.OK, user.toString(), token.getAccessToken(), user.getUid());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return result("error");
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/fb_auth")
    @ResponseBody
    public ResponseEntity<byte[]> facebookAuth(HttpServletRequest request,
            @RequestParam(required = false) String code,
            @RequestParam(required = false) String error,
            @RequestParam(value = "error_description", required = false) String errorDescription) {

        log.debug("Request facebook code " + code);
        Customer cust = null;
        // Cookies are scanned before the token exchange. A mac cookie selects the customer whose
        // note later gets the user text appended; if several mac cookies arrive, the last one
        // wins.
        Cookie[] cookies = request.getCookies();
        if (cookies != null && cookies.length > 0) {
            for (Cookie cooky : cookies) {
                if ("mac".equals(cooky.getName())) {
                    String mac = cooky.getValue();
                    log.debug("Cookie mac=" + mac);
                    cust = customerManager.findByMac(mac);
                }
                if ("dst".equals(cooky.getName())) {
                    // The dst value is Base64-decoded only for logging, using the platform default
                    // charset.
                    log.debug("Cookie dst=" + new String(Base64.decodeBase64(cooky.getValue())));
                }
                if ("wnam".equals(cooky.getName())) {
                    String dst = cooky.getValue();
                }
            }
        }

        try {
            if (error != null) {
                throw new Exception(error + ". " + errorDescription);
            }

            FacebookToken token = facebookService.getToken(null, code);
            FacebookUser user = facebookService.getUser(token);
            // The user text is appended on a new line, so a note "abc" becomes "abc\n" followed by
            // the user text. Nothing is stored when no customer was found by mac.
            if(user != null && cust != null) {
                cust.setNote(cust.getNote()+"\n"+user.toString());
                customerManager.update(cust);
            }
            // Permission and member lookups only exercise the API; their results are discarded,
            // and members are fetched for the first group only.
            facebookService.getPermissions(token.getAccessToken(), user.getId());
            List<FacebookGroup> groups = facebookService.getGroups(token.getAccessToken(), user.getId());
            if(!groups.isEmpty()) {
                facebookService.getMembers(token.getAccessToken(), groups.get(0).getId());
            }

            int users = facebookService.getUsersCount(token);
            log.debug("Users count {}", users);

            return result(SocnetType.FB, user.toString(), token.getAccessToken(), user.getId());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return result("error");
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/like_fb")
    public String likeFb(ModelMap modelMap,
            @RequestParam(required = false) String siteId,
            @RequestParam(required = false) String token,
            @RequestParam(name="data_ref", required = false) String dataRef) {
        // A missing or empty siteId leaves site null, and the params are then requested with a
        // null site.
        Site site = null;
        if(siteId != null && !siteId.isEmpty()) {
            site = siteManager.find(siteId);
        }
        SocnetParams socnet = facebookService.getSocnetParams(site);

        // The view name matches the link result builds for SocnetType.FB ("like_" + "fb"); token
        // and data_ref arrive from that link unchanged.
        modelMap.put("like_url", socnet.getObjectLike());
        modelMap.put("app_id", socnet.getClientId());
        modelMap.put("token", token);
        modelMap.put("data_ref", dataRef);
        return "like_fb";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/like_vk")
    public String likeVk(ModelMap modelMap,
            @RequestParam(required = false) String siteId,
            @RequestParam(required = false) String token,
            @RequestParam(name="data_ref", required = false) String dataRef) {
        // Same site resolution as likeFb: no siteId means a null site is passed to
        // getSocnetParams.
        Site site = null;
        if(siteId != null && !siteId.isEmpty()) {
            site = siteManager.find(siteId);
        }
        SocnetParams socnet = vkService.getSocnetParams(site);

        modelMap.put("app_id", socnet.getClientId());
        modelMap.put("like_url", socnet.getObjectLike());
        modelMap.put("token", token);
        modelMap.put("data_ref", dataRef);
        return "like_vk";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/like_ok")
    public String likeOk(HttpServletRequest request,
        ModelMap modelMap,
        @RequestParam(required = false) String siteId,
        @RequestParam(required = false) String token,
        @RequestParam(name="data_ref", required = false) String dataRef) {

        // Relies on okAuth having stored a Token under "token"; without it the method skips every
        // model attribute and renders the view bare.
        Token okToken = (Token)request.getSession().getAttribute("token");
        if(okToken != null) {
            // With no siteId in the request, the site recorded on the session token is used
            // instead.
            if(StringUtils.isEmpty(siteId)) {
                siteId = okToken.getSite();
            }
            Site site = siteManager.find(siteId);
            SocnetParams socnet = okService.getSocnetParams(site);

            try {
                modelMap.put("post_url", okService.getPostLink(okToken, "{\"media\": [{\"type\": \"link\",\"url\": \"" + socnet.getObjectRepost()
                    + "\"},{\"type\": \"text\",\"text\": \"Интересный сайт\"}]}", request.getScheme() + "://" + request.getServerName()
                    + ":" + request.getServerPort() + request.getContextPath() + "/wnam/auth_test"));
            } catch (WnamException e) {
                e.printStackTrace();
            }
            // This view expects the key appid, unlike app_id in the Facebook and VK like pages.
            modelMap.put("appid", socnet.getClientId());
            modelMap.put("like_url", socnet.getObjectLike());
            modelMap.put("token", token);
            modelMap.put("data_ref", dataRef);
        }
        return "like_ok";
    }

    @RequestMapping(method = RequestMethod.GET, value = "/check_like/{type}")
    @ResponseBody
    public boolean checkLikeFb(@PathVariable String type, @RequestParam String token, @RequestParam String likeUrl) {
        // The path segment is upper-cased to match enum constants, so /check_like/vk selects
        // SocnetType.VK; an unknown type makes valueOf throw IllegalArgumentException. Token and
        // likeUrl are required parameters here.
        SocnetType socnetType = SocnetType.valueOf(type.toUpperCase());
        SocnetService service = socnetFactory.getSocnetService(socnetType);
        return service.isLikedOrRepost(null, token, likeUrl);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/instagram_auth")
    @ResponseBody
    public ResponseEntity<byte[]> instagramAuth(@RequestParam(required = false) String code,
            @RequestParam(required = false) String state,
            @RequestParam(required = false) String error,
            @RequestParam(value = "error_reason", required = false) String errorReason,
            @RequestParam(value = "error_description", required = false) String errorDescription) {

        log.debug("Request instagram code " + code);
        try {
            if (error != null) {
                throw new Exception(error + ". " + errorReason + ". " + errorDescription);
            }

            // The user is taken from the token response itself rather than from a separate user
            // lookup.
            InstagramToken token = instagramService.getToken(null, code);
            InstagramUser user = token.getUser();
            log.debug("User: {}", user);

            // A fixed short code selects the media; it is commented on and liked by id, then liked
            // again by short code, and each boolean outcome is only logged.
            Media media = instagramService.getMediaByShortCode(token, "BJPZygFBtTT");
            log.debug("Media: {}", media);

            boolean result = instagramService.addComment(token, media.getId(), "Интересное фото");
            log.debug("Add comment: {}", result);

            Collection<InstagramComment> comments = instagramService.getComments(token, media.getId());
            log.debug("Get comments: {}", comments);

            result = instagramService.likeObject(token, media.getId());
            log.debug("Like object: {}", result);

            result = instagramService.likeObject(token, "BJPZygFBtTT");
            log.debug("Like object by short code: {}", result);

            int users = instagramService.getUsersCount(token);
            log.debug("Users count {}", users);

            return result(user.toString());
        } catch (HttpClientErrorException e) {
            log.error(e.toString() + ". " + e.getResponseBodyAsString());
            log.error("", e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result("error");
    }

    @RequestMapping(method = RequestMethod.GET, value = "/esia_auth")
    @ResponseBody
    public ResponseEntity<byte[]> esiaAuth(@RequestParam(required = false) String code,
            @RequestParam(required = false) String error,
            @RequestParam(value = "error_description", required = false) String errorDescription,
            @RequestParam(required = false) String state) {

        log.debug("Request esia code " + code);
        log.debug("State " + state);

        // Holds the exception message for the error page; String.valueOf turns a null message into
        // the text "null".
        String eee = "";

        try {
            if (error != null) {
                throw new Exception(error + " " + errorDescription);
            }

            EsiaToken token = esiaService.getToken(null, code);
            EsiaUser user = esiaService.getUser(token);

            return result(user.toString());
        } catch (Exception e) {
            eee = e.getMessage();
            log.error(e.getMessage(), e);
        }

        // the message may carry request parameters, so result() escapes it before it goes into the page
        return result("error " + String.valueOf(eee));
    }

    @RequestMapping(method = RequestMethod.GET, value = "/google_auth")
    @ResponseBody
    public ResponseEntity<byte[]> googleAuth(@RequestParam(required = false) String code,
            @RequestParam(required = false) String error,
            @RequestParam(value = "error_description", required = false) String errorDescription) {
        log.debug("Request google code " + code);
        try {
            if (error != null) {
                throw new Exception(error + " " + errorDescription);
            }
            // Google and Yandex callbacks only exchange the code and read the user, with no
            // further API calls.
            Token token = googleService.getToken(null, code);
            SocnetUser user = googleService.getUser(token);

            return result(user.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return result("error");
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/yandex_auth")
    @ResponseBody
    public ResponseEntity<byte[]> yandexAuth(
            @RequestParam(required = false) String state,
            @RequestParam(required = false) String code,
            @RequestParam(required = false) String error,
            @RequestParam(value = "error_description", required = false) String errorDescription) {
        log.debug("Request yandex code " + code);

        try {
            if (error != null) {
                throw new Exception(error + " " + errorDescription);
            }
            Token token = yandexService.getToken(null, code);
            SocnetUser user = yandexService.getUser(token);

            return result(user.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result("error");
    }

    /**
     * Message-only page: a null SocnetType means no like link is added.
     */
    private ResponseEntity<byte[]> result(String string) {
        return result(null, string, "");
    }

    /**
     * The like link produced through this overload always carries empty token and data_ref values.
     */
    private ResponseEntity<byte[]> result(SocnetType type, String string, String token) {
        return result(type, string, "", "");
    }

    /**
     * The message goes through String.valueOf before escaping, so a null message shows as "null".
     */
    private ResponseEntity<byte[]> result(SocnetType type, String string, String token, String userId) {
        String s = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/></head><body><div style='margin:100px;'>"
                + HtmlUtils.htmlEscape(String.valueOf(string)) + "<br/><br/><a href=auth_test>Try again</a><br><br>";
        // The link is like_ plus the lower-cased type name, e.g. like_ok for SocnetType.OK. Token
        // and user id are escaped, and the query separator is written as &amp; because it sits
        // inside an HTML attribute.
        if (type != null) {
            s += "<a href='like_" + type.name().toLowerCase() + "?token=" + HtmlUtils.htmlEscape(String.valueOf(token))
                    + "&amp;data_ref=" + HtmlUtils.htmlEscape(String.valueOf(userId)) + "'>like</a>";
        }
        s += "</div></body></html>";
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));

        // Content-Length comes from the UTF-8 byte array, not the string length, since Cyrillic
        // characters take two bytes each.
        byte[] data = s.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);

        return new ResponseEntity<byte[]>(data, (MultiValueMap) responseHeaders, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/auth_test")
    public ResponseEntity<byte[]> authTest(Authentication authentication,
            @RequestParam(name="result", required=false) String result) {
        if(result != null) {
            log.debug("authTest Result: "+result);
        }

        // The result parameter is logged even when test interfaces are off; in that case only the
        // disabled notice is returned, with no provider links.
        if (!settingsManager.find().isTestInterfaces()) {
            return result("Тестовые запросы отключены");
        }

        // Each provider's auth URL is requested with a null site and written directly into an
        // href.
        String s = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"/></head><body><div style='margin:100px;'>"
                + "<a href='" + vkService.getAuthUrl(null)
                + "' >Auth in VK</a><br><br>" + "<a href='"
                + okService.getAuthUrl(null)
                + "' >Auth in Ok</a><br><br>" + "<a href='"
                + facebookService.getAuthUrl(null)
                + "' >Auth in Facebook</a><br><br>" + "<a href='"
                + instagramService.getAuthUrl(null)
                + "' >Auth in Instagram</a><br><br>" + "<a href='"
                + esiaService.getAuthUrl(null)
                + "' >Auth in ESIA</a><br><br>" + "<a href='"
                + googleService.getAuthUrl(null)
                + "' >Auth in Google</a><br><br>" + "<a href='"
                + yandexService.getAuthUrl((Site)null)
                + "' >Auth in Yandex</a><br><br>" + "</div></body></html>";

        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("text", "html"));

        // As in result, the declared length is the UTF-8 byte count of the page.
        byte[] data = s.getBytes(Charset.forName("UTF-8"));
        responseHeaders.setContentLength(data.length);

        return new ResponseEntity<byte[]>(data, (MultiValueMap) responseHeaders, HttpStatus.OK);
    }
}
