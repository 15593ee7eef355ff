/*
 * Signs users in through ESIA. getAuthUrl builds the browser's authorization link, getToken trades
 * the returned code for an EsiaToken, and getUser reads the person, contacts and documents with
 * that token. The first two each sign their own scope, timestamp, client id and state with
 * openssl, so both need the key and certificate files that generateCertificate writes into the
 * esia_certificate_path directory. Nothing is cached between calls: each request builds its own
 * RestTemplate, and the files on disk are the only shared state.
 */
package com.pelvora.wnam.services.socnet.esia;

import com.pelvora.wnam.Site;
import com.pelvora.wnam.documents.SocnetParams;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.services.socnet.SocnetService;
import com.pelvora.wnam.services.socnet.Token;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * ESIA (Госуслуги) sign-in. Every request to ESIA carries a client_secret: the detached PKCS#7
 * signature of scope + timestamp + client_id + state, made with the organisation's certificate.
 * The key and certificate live in the directory of setting esia_certificate_path; they are made
 * and used through the openssl command.
 */
@Service
public class EsiaService extends SocnetService {

    private static final String ESIA_URL = "https://esia.gosuslugi.ru";
    private static final String ESIA_CODE_URL = ESIA_URL + "/aas/oauth2/ac";
    private static final String ESIA_TOKEN_URL = ESIA_URL + "/aas/oauth2/te";
    private static final String ESIA_PRNS_URL = ESIA_URL + "/rs/prns/";

    private static final String READ_SCOPE = "openid fullname birthdate gender snils mobile email id_doc";

    private static final String CERT_FILE = "esia.crt";
    private static final String KEY_FILE = "esia.key";

    @Autowired
    private AppParameterManager appParameterManager;

    @Override
    public String getAuthUrl(Site site) {
        SocnetParams socnet = getSocnetParams(site);
        // With no parameters for this site, "#" gives a link that leads nowhere instead of
        // failing.
        if (socnet == null) return "#";

        String state = newState();
        String timestamp = timestamp();
        String scope = getScope(false);
        try {
            // The signed text is the plain concatenation scope + timestamp + client id + state, in
            // the same order getToken uses. The same scope, timestamp and state then go unchanged
            // into the URL below.
            String secret = sign(scope + timestamp + socnet.getClientId() + state);
            return ESIA_CODE_URL + "?client_id=" + encode(socnet.getClientId()) +
                    "&client_secret=" + encode(secret) +
                    "&redirect_uri=" + encode(getRedirectUri(site, socnet.getRedirectUri())) +
                    "&scope=" + encode(scope) +
                    "&response_type=code" +
                    "&state=" + state +
                    "&timestamp=" + encode(timestamp) +
                    "&access_type=online";
        } catch (WnamException e) {
            // A missing certificate or an openssl failure is logged, and the page gets "#" rather
            // than an exception.
            log.error("ESIA auth url: {}", e.getMessage());
            return "#";
        }
    }

    @Override
    public EsiaToken getToken(Site site, String code) throws WnamException {
        if (code == null) throw new WnamException("Auth code not defined");
        SocnetParams socnet = getSocnetParams(site);
        // Unlike a missing code, missing site parameters give null, not an exception.
        if (socnet == null) return null;

        // The token request is signed anew, with its own state and timestamp.
        String state = UUID.randomUUID().toString();
        String timestamp = timestamp();
        String scope = getScope(false);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_id", socnet.getClientId());
        form.add("code", code);
        form.add("grant_type", "authorization_code");
        // Signs this request's own scope, timestamp and state, which are sent alongside in the
        // form. A missing certificate makes sign throw WnamException here.
        form.add("client_secret", sign(scope + timestamp + socnet.getClientId() + state));
        form.add("state", state);
        form.add("redirect_uri", getRedirectUri(site, socnet.getRedirectUri()));
        form.add("scope", scope);
        form.add("timestamp", timestamp);
        form.add("token_type", "Bearer");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // RestTemplate throws on 4xx and 5xx answers, so only a 2xx answer without an access token
        // reaches the check below.
        EsiaToken token = new RestTemplate().postForObject(ESIA_TOKEN_URL, new HttpEntity<>(form, headers), EsiaToken.class);
        if (token == null || token.getAccessToken() == null) throw new WnamException("ESIA token not received");
        token.setSite(site != null ? site.getId() : null);
        log.debug("ESIA token {}", token);
        return token;
    }

    /**
     * Reads the person, then its contacts and documents. A refused document list leaves the
     * documents out rather than failing the sign-in.
     */
    @Override
    public EsiaUser getUser(Token token) throws WnamException {
        checkToken(token);
        // The cast expects the EsiaToken that getToken returns; any other Token type fails with
        // ClassCastException.
        String oid = ((EsiaToken) token).getOid();
        if (oid == null) throw new WnamException("ESIA token has no person id");

        EsiaUser user = get(ESIA_PRNS_URL + oid, token, EsiaUser.class);
        if (user == null) throw new WnamException("User not found");
        // An error reading contacts fails the whole call; only the documents request below is
        // allowed to fail.
        user.setContacts(get(ESIA_PRNS_URL + oid + "/ctts?embed=(elements)", token, EsiaContacts.class));
        try {
            user.setDocuments(get(ESIA_PRNS_URL + oid + "/docs?embed=(elements)", token, EsiaDocuments.class));
        } catch (HttpClientErrorException e) {
            log.debug("ESIA documents: {} {}", e.toString(), e.getResponseBodyAsString());
        }
        log.debug("ESIA user {}", user);
        return user;
    }

    /**
     * Sends the access token as a Bearer header and returns the deserialized body, which may be
     * null.
     */
    private <T> T get(String url, Token token, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token.getAccessToken());
        return new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), type).getBody();
    }

    /**
     * True when both the certificate and its key are in place.
     */
    public Boolean checkEsiaCertificate() {
        // Checked before every signature, so removing either file stops both the auth link and the
        // token exchange until the files are made again.
        return getFile(CERT_FILE).canRead() && getFile(KEY_FILE).canRead();
    }

    /**
     * Makes a new RSA key and a self-signed certificate with the given subject attributes (C, OU,
     * O, L, E), replacing the ones in place. The certificate is then registered with ESIA by hand.
     */
    public void generateCertificate(Map<String, String> attr) throws WnamException {
        StringBuilder subject = new StringBuilder();
        for (Map.Entry<String, String> e : attr.entrySet()) {
            // Null or empty values are left out of the subject.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            String name = "E".equals(e.getKey()) ? "emailAddress" : e.getKey();
            // Backslashes are doubled before slashes are escaped, so the inserted escapes are not
            // doubled again: O "A/B" becomes "/O=A\/B". Attribute order follows the map's
            // iteration order.
            subject.append('/').append(name).append('=').append(e.getValue().replace("\\", "\\\\").replace("/", "\\/"));
        }
        File dir = getFile("");
        // The directory is created on first use; if that fails, the method stops before openssl
        // runs.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new WnamException("Cannot create " + dir);
        // Makes a self-signed certificate valid for 1825 days. The key is unencrypted (-nodes), so
        // sign can use it without a passphrase. Existing key and certificate files are
        // overwritten.
        openssl(null, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "1825", "-utf8",
                "-subj", subject.toString(),
                "-keyout", getFile(KEY_FILE).getPath(), "-out", getFile(CERT_FILE).getPath());
        log.info("ESIA certificate created in {} for {}", dir, subject);
    }

    /**
     * Detached PKCS#7 signature of the text, base64url-encoded as ESIA expects.
     */
    protected String sign(String text) throws WnamException {
        if (!checkEsiaCertificate()) throw new WnamException("ESIA certificate not found");
        // -binary signs the UTF-8 bytes exactly as given, without newline conversion. The DER
        // output is then base64url-encoded, padding included.
        byte[] der = openssl(text.getBytes(StandardCharsets.UTF_8), "smime", "-sign", "-binary", "-md", "sha256",
                "-outform", "DER", "-signer", getFile(CERT_FILE).getPath(), "-inkey", getFile(KEY_FILE).getPath());
        return Base64.getUrlEncoder().encodeToString(der);
    }

    /**
     * Runs openssl, feeding input on stdin and returning stdout. Stderr goes to a temp file so it
     * can be quoted in the error. Stdin is closed even with no input, so openssl sees end of data,
     * and stdout is read fully before waitFor so a large output cannot stall the process. A
     * non-zero exit becomes WnamException, and the temp file is deleted in every case.
     */
    private byte[] openssl(byte[] input, String... args) throws WnamException {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        for (String a : args) cmd.add(a);
        File err = null;
        try {
            err = File.createTempFile("openssl", ".err");
            Process p = new ProcessBuilder(cmd).redirectError(err).start();
            try (OutputStream in = p.getOutputStream()) {
                if (input != null) in.write(input);
            }
            byte[] out = IOUtils.toByteArray(p.getInputStream());
            if (p.waitFor() != 0) {
                throw new WnamException("openssl " + args[0] + ": " + new String(IOUtils.toByteArray(err.toURI()), StandardCharsets.UTF_8).trim());
            }
            return out;
        } catch (IOException e) {
            throw new WnamException("openssl " + args[0] + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new WnamException("openssl " + args[0] + " interrupted", e);
        } finally {
            if (err != null) err.delete();
        }
    }

    private File getFile(String name) {
        return new File(appParameterManager.getProperty("esia_certificate_path", "/home/wnam"), name);
    }

    private static String timestamp() {
        // Uses the server's default time zone, with its offset written as in +0300.
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").format(new Date());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    @Override
    protected String getWriteScope() {
        return READ_SCOPE;
    }

    @Override
    protected String getReadScope() {
        return READ_SCOPE;
    }

    @Override
    public SocnetType getSocnet() {
        return SocnetType.ESIA;
    }
}
