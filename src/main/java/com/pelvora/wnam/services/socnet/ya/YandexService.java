/*
 * Connects the application to Yandex OAuth and the Yandex Audience segment API. A login starts
 * from an authorize link built by getAuthUrl. The callback's code is exchanged by getToken, or
 * renewed by refreshToken, for a YaToken whose expiry time is computed locally, and getUser then
 * reads the account profile with that token. Web-interface logins are matched back to their user
 * through userMap: getAuthUrl(WebInterfaceUser) stores a UserState under a random state, and
 * getPrincipal consumes it once. The segment methods upload CSV data as multipart requests and
 * confirm, extend, list or delete segments with the token as a bearer header, turning HTTP error
 * bodies into WnamException messages.
 */
package com.pelvora.wnam.services.socnet.ya;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.Token;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class YandexService extends SocnetService {
    /**
     * Browser authorize endpoint, token endpoint shared by code exchange and refresh, and profile
     * endpoint that takes the access token as a query parameter.
     */
    private static final String YA_AUTH_URL = "https://oauth.yandex.ru/authorize";
    private static final String YA_TOKEN_URL = "https://oauth.yandex.ru/token";
    private static final String YA_USER_URL = "https://login.yandex.ru/info";

    /**
     * Pending web-interface logins, keyed by the OAuth state value. Entries are added by
     * getAuthUrl(WebInterfaceUser) and removed by getPrincipal, or by a later getAuthUrl once older
     * than ten minutes. The map is concurrent because the authorize link and the callback arrive
     * on different requests.
     */
    private ConcurrentHashMap<String, UserState> userMap = new ConcurrentHashMap<>();

    @Override
    public String getAuthUrl(Site site) {
        SocnetParams socnet = getSocnetParams(site);
        // Without configured parameters the link becomes "#", so the page renders a dead link
        // instead of failing.
        if (socnet == null) {
            return "#";
        }

        // A fresh random state is made on every call and kept in the session, not in userMap.
        String state = newState();
        return YA_AUTH_URL + "?client_id=" + socnet.getClientId() +
                "&redirect_uri=" + getRedirectUri(site, socnet.getRedirectUri()) +
                "&response_type=code&state=" + state;
    }

    /**
     * Web-interface variant: it passes a null site, so the parameters and redirect URI are the
     * ones resolved for no site, and the state is remembered in userMap so the callback can find
     * the user.
     */
    public String getAuthUrl(WebInterfaceUser user) {
        SocnetParams socnet = getSocnetParams((Site) null);
        if (socnet == null) {
            return "#";
        }

        // The same random state is the userMap key and the state sent to Yandex, which echoes it
        // back on the callback.
        String state = UUID.randomUUID().toString();
        // Pruning runs on every new link, so abandoned logins do not pile up; 1000 * 600 is
        // 600,000 ms, so an entry made 11 minutes (660,000 ms) ago is dropped.
        userMap.values().removeIf(s -> System.currentTimeMillis() - s.time > 1000 * 600);
        userMap.put(state, new UserState(user));
        return YA_AUTH_URL + "?client_id=" + socnet.getClientId() +
                "&redirect_uri=" + getRedirectUri((Site) null, socnet.getRedirectUri()) +
                "&response_type=code&state=" + state;
    }

    /**
     * Returns the web-interface user who requested the link carrying this state, or null when the
     * state is null, unknown, already used or older than ten minutes.
     */
    public WebInterfaceUser getPrincipal(String state) {
        if (state == null) {
            return null;
        }
        // remove rather than get makes each state single-use: a repeated callback with the same
        // state gets null.
        UserState userState = userMap.remove(state);
        // a pending login state is valid for ten minutes
        if (userState == null || System.currentTimeMillis() - userState.time > 1000 * 600) {
            return null;
        }
        return userState.user;
    }

    @Override
    public YaToken getToken(Site site, String code) throws WnamException {
        // The code is checked before the configuration lookup, so a missing code always raises,
        // even when no parameters are configured.
        if (code == null) {
            throw new WnamException("Auth code not defined");
        }

        SocnetParams socnet = getSocnetParams(site);
        if (socnet == null) {
            // No configured parameters gives null, not an exception, so callers must handle a null
            // token.
            return null;
        }

        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("client_id", socnet.getClientId());
        map.add("client_secret", socnet.getClientSecret());
        map.add("code", code);
        map.add("grant_type", "authorization_code");

        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);
        ResponseEntity<YaToken> tokenEntity = template.exchange(YA_TOKEN_URL, HttpMethod.POST, entity, YaToken.class);
        // RestTemplate's default error handler already throws HttpStatusCodeException for 4xx and
        // 5xx, so this branch only catches other non-200 answers, such as 204 or a redirect.
        if (tokenEntity.getStatusCode() != HttpStatus.OK) {
            throw new WnamException(tokenEntity.getStatusCode().toString());
        }

        YaToken token = tokenEntity.getBody();
        // The token records which site it belongs to, or null for the web-interface login.
        token.setSite(site != null ? site.getId() : null);
        // getExpires is the token lifetime in seconds (expires_in). For example, 3600 gives an
        // expiry one hour from now.
        token.setExpiresAt(DateUtils.addSeconds(new Date(), token.getExpires()));
        log.debug("Yandex token {}", token);
        return token;
    }

    @Override
    public YaUser getUser(Token token) throws WnamException {
        checkToken(token);
        RestTemplate template = new RestTemplate();
        // The raw JSON body is fetched only to be logged; the next call requests the same URL
        // again and maps it to YaUser.
        String s = template.getForObject(YA_USER_URL + "?format=json&oauth_token=" + token.getAccessToken(), String.class);
        log.info("Response: {}", s);
        YaUser response = template.getForObject(YA_USER_URL + "?format=json&oauth_token=" + token.getAccessToken(), YaUser.class);
        log.debug("Response: {}", response);
        // A body without an id does not identify an account and is treated as a failed lookup.
        if (response.getId() == null) {
            throw new WnamException("User not found");
        }
        return response;
    }

    @Override
    protected String getWriteScope() {
        return null;
    }

    @Override
    protected String getReadScope() {
        return null;
    }

    @Override
    public SocnetType getSocnet() {
        return SocnetType.YANDEX;
    }

    /**
     * Same flow as getToken but with the refresh_token grant; the site arrives as a string id and
     * is stored on the new token as given.
     */
    public YaToken refreshToken(String site, String refreshToken) throws Exception {
        if (refreshToken == null) {
            throw new WnamException("Refresh token not defined");
        }

        SocnetParams socnet = getSocnetParams(site);
        if (socnet == null) {
            return null;
        }

        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("client_id", socnet.getClientId());
        map.add("client_secret", socnet.getClientSecret());
        map.add("refresh_token", refreshToken);
        map.add("grant_type", "refresh_token");

        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);
        ResponseEntity<YaToken> tokenEntity = template.exchange(YA_TOKEN_URL, HttpMethod.POST, entity, YaToken.class);
        if (tokenEntity.getStatusCode() != HttpStatus.OK) {
            throw new WnamException(tokenEntity.getStatusCode().toString());
        }

        YaToken token = tokenEntity.getBody();
        token.setSite(site);
        token.setExpiresAt(DateUtils.addSeconds(new Date(), token.getExpires()));
        log.debug("Yandex token {}", token);
        return token;
    }

    /**
     * Posts the bytes as a multipart form with a single part named "file" and returns the segment
     * from the response's "segment" wrapper.
     */
    private Segment sendFile(String uri, Token token, byte[] data) throws Exception {
        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("Authorization", "Bearer " + token.getAccessToken());
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own; overriding getFilename makes the part go
        // out as a file upload named data.csv.
        map.add("file", new ByteArrayResource(data) {
            public String getFilename() {
                return "data.csv";
            }
        });
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(map, headers);
        try {
            ResponseEntity<YaSegmentHolder> response = template.postForEntity(uri, entity, YaSegmentHolder.class);
            log.info("Segment: " + response);
            if (response.getStatusCode() != HttpStatus.OK) {
                throw new WnamException(response.getStatusCode().toString());
            }
            return response.getBody().segment;
        } catch (HttpStatusCodeException ex) {
            log.error(ex.getResponseBodyAsString());
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> error = mapper.readValue(ex.getResponseBodyAsString(), HashMap.class);
            throw new WnamException(error.get("message"));
        } catch (Exception e) {
            throw new WnamException(e.getMessage());
        }
    }

    /**
     * Confirms an uploaded segment by posting its id, name, hashed flag and content type, wrapped
     * under "segment", to the segment's confirm URL.
     */
    private Segment saveSegment(YaToken token, Segment segment) throws Exception {
        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token.getAccessToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Only these four fields are copied into a fresh Segment, so nothing else set on the
        // caller's object, such as createdAt, is sent.
        YaSegmentHolder yaSegmentHolder = new YaSegmentHolder();
        yaSegmentHolder.segment = new Segment();
        yaSegmentHolder.segment.setId(segment.getId());
        yaSegmentHolder.segment.setName(segment.getName());
        yaSegmentHolder.segment.setHashed(segment.getHashed());
        yaSegmentHolder.segment.setContentType(segment.getContentType());

        ObjectMapper mapper = new ObjectMapper();
        String jsonPayload = mapper.writeValueAsString(yaSegmentHolder);
        HttpEntity<String> entity = new HttpEntity<String>(jsonPayload, headers);
        String uri = "https://api-audience.yandex.ru/v1/management/segment/" + segment.getId() + "/confirm";
        log.debug("uri: {}", uri);
        ResponseEntity<YaSegmentHolder> response = template.postForEntity(uri, entity, YaSegmentHolder.class);
        log.info("Segment: " + response);
        if (response.getStatusCode() != HttpStatus.OK) {
            throw new WnamException(response.getStatusCode().toString());
        }
        return response.getBody().segment;
    }

    /**
     * Upload must come before confirmation because the confirm URL needs the segment id that the
     * upload returns.
     */
    public Segment uploadSegment(StringBuilder data, YaToken yaToken) throws Exception {
        String uri = "https://api-audience.yandex.com/v1/management/segments/upload_csv_file";
        // The CSV text is sent as UTF-8 bytes.
        Segment segment = sendFile(uri, yaToken, data.toString().getBytes("UTF-8"));
        segment.setCreatedAt(new Date());
        // A random UUID suffix keeps each new segment name distinct.
        segment.setName("PELVORA: " + UUID.randomUUID().toString());
        // The values are declared unhashed, with content type "mac"; confirmation then sends these
        // settings to Yandex.
        segment.setHashed(false);
        segment.setContentType("mac");
        // The segment returned by confirmation replaces the local object, so the caller receives
        // the server's view of it.
        segment = saveSegment(yaToken, segment);
        log.info("Segment created in Yandex.; segmentId: " + segment.getId());
        return segment;
    }

    /**
     * Appends the CSV rows to an existing segment (modification_type=addition) and returns the
     * segment from the response in place of the one passed in.
     */
    public Segment modifySegment(YaToken token, Segment segment, StringBuilder data) throws Exception {
        String uri = "https://api-audience.yandex.ru/v1/management/segment/" + segment.getId() + "/modify_data?modification_type=addition";
        segment = sendFile(uri, token, data.toString().getBytes("UTF-8"));
        log.info("Segment modified in Yandex.; segmentId: " + segment.getId());
        return segment;
    }

    /**
     * Lists the account's segments; errors are turned into WnamException the same way as in
     * sendFile.
     */
    public Segment[] readSegments(YaToken token) throws Exception {
        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token.getAccessToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity<String>(headers);
        try {
            ResponseEntity<Segments> response = template.exchange("https://api-audience.yandex.ru/v1/management/segments", HttpMethod.GET, entity, Segments.class);
            log.debug("Segments: {}", response.getBody());
            // A missing "segments" field leaves the array null, so callers may get null rather
            // than an empty array.
            return response.getBody().segments;
        } catch (HttpStatusCodeException ex) {
            log.error(ex.getResponseBodyAsString());
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> error = mapper.readValue(ex.getResponseBodyAsString(), HashMap.class);
            throw new WnamException(error.get("message"));
        } catch (Exception e) {
            throw new WnamException(e.getMessage());
        }
    }

    /**
     * Deletes a segment by id and reports the "success" field of the response body.
     */
    public boolean deleteSegment(YaToken token, Segment segment) throws Exception {
        RestTemplate template = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token.getAccessToken());
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity<String>(headers);
        try {
            ResponseEntity<HashMap> response = template.exchange("https://api-audience.yandex.ru/v1/management/segment/" + segment.getId(), HttpMethod.DELETE, entity, HashMap.class);
            Object success = response.getBody().get("success");
            // String.valueOf lets both Boolean true and the string "true" count as success; a
            // missing field becomes "null" and parses to false.
            return Boolean.parseBoolean(String.valueOf(success));
        } catch (HttpStatusCodeException ex) {
            log.error(ex.getResponseBodyAsString());
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> error = mapper.readValue(ex.getResponseBodyAsString(), HashMap.class);
            throw new WnamException(error.get("message"));
        } catch (Exception e) {
            throw new WnamException(e.getMessage());
        }
    }

    /**
     * Pairs a web-interface user with the time in milliseconds at which their state was issued,
     * which both the pruning and getPrincipal compare against 600,000 ms.
     */
    private static class UserState {
        UserState(WebInterfaceUser user) {
            this.user = user;
            this.time = System.currentTimeMillis();
        }

        private long time;
        private WebInterfaceUser user;
    }

    /**
     * Matches the request and response bodies of the segment endpoints, which carry the segment
     * under a "segment" key.
     */
    static class YaSegmentHolder {
        public Segment segment;

        @Override
        public String toString() {
            return "{" +
                    "segment=" + segment +
                    '}';
        }
    }

    /**
     * Unknown top-level fields in the list response are ignored, so only the "segments" array has
     * to map.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Segments {

        public Segment[] segments;

        @Override
        public String toString() {
            return "{" +
                    "segments=" + Arrays.toString(segments) +
                    '}';
        }
    }
}
