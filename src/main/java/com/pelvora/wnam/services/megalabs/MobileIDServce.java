/*
 * Runs phone confirmation through an operator's server-initiated Mobile Connect flow. authRequest
 * signs a claim set as a compact JWT with the cluster-wide RSA pair from getKeyPair, stores the
 * notification token with the phone and nonce in the sessions map, and posts the form.
 * authResponse later takes the token back out and checks the answer's error field and id_token
 * nonce. It then either marks the pending SMS item confirmed or leaves an error on the client's
 * connection. init must run first, since it binds both maps.
 */
package com.pelvora.wnam.services.megalabs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.config.HazelcastConst;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.sms.SmsQCache;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * MegaLabs MobileID (Mobile Connect, server-initiated). authRequest asks the operator to confirm
 * the phone on the handset; the operator answers later at /api/mobileid with the notification
 * token of the request as bearer. A confirmed answer marks the portal's pending request for the
 * phone as confirmed, so its code is accepted; a refusal leaves a mobileid_err on the client's
 * connection, which sends the portal to the SMS fallback.
 * Requests are signed (RS256) with a key kept in Hazelcast and published at /api/jwks.
 * Settings: mobileid_url (the operator's si-authorize address), mobileid_client_id,
 * mobileid_notification_uri (the public address of /api/mobileid).
 */
@Service
public class MobileIDServce {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String SCOPE = "openid mc_authn";
    private static final String RESPONSE_TYPE = "mc_si_async_code";
    /**
     * How long an answer is awaited.
     */
    private static final long SESSION_MINUTES = 10;

    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private AppParameterManager appParameterManager;

    @Autowired
    private SmsQCache smsCache;

    @Autowired
    private ConnectionInfoCache cic;

    /**
     * Notification token of a request -> "phone nonce".
     */
    private IMap<String, String> sessions;
    /**
     * Holds the one shared key pair under HazelcastConst.MOBILE_ID_PRIVATE_KEY, so every node
     * signs with, and publishes, the same key.
     */
    private IMap<String, KeyPair> keys;

    private final ObjectMapper mapper = new ObjectMapper();

    @PostConstruct
    void init() {
        // The maps are looked up here rather than in a constructor, because the injected instance
        // is not set until after construction.
        sessions = hazelcastInstance.getMap(HazelcastConst.MOBILE_ID_SESSIONS_MAP);
        keys = hazelcastInstance.getMap(HazelcastConst.KEYS_MAP);
    }

    public Jwks getJwks() {
        RSAPublicKey pub = (RSAPublicKey) getKeyPair().getPublic();
        Jwks jwks = new Jwks();
        // Modulus and exponent are written as unsigned big-endian bytes in base64url; an exponent
        // of 65537 gives bytes 01 00 01, which encode as "AQAB". The kid is computed as in
        // signJwt's header, so this key matches the tokens it checks.
        jwks.getKeys().add(new Jwks.Key(getKid(pub), b64(unsigned(pub.getModulus())), b64(unsigned(pub.getPublicExponent()))));
        return jwks;
    }

    /**
     * Sends the confirmation request for the phone; message is shown on the handset.
     */
    public void authRequest(String phone, String message) throws WnamException {
        String url = appParameterManager.getProperty("mobileid_url", "");
        String clientId = appParameterManager.getProperty("mobileid_client_id", "");
        if (url.isEmpty() || clientId.isEmpty()) throw new WnamException("MobileID not configured");

        String notificationToken = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();
        // JWT times are in whole seconds, and exp lies SESSION_MINUTES after iat (for example iat
        // 1000 gives exp 1600), matching the session's lifetime in the map.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", clientId);
        claims.put("aud", url);
        claims.put("iat", now);
        claims.put("exp", now + SESSION_MINUTES * 60);
        claims.put("client_id", clientId);
        claims.put("response_type", RESPONSE_TYPE);
        claims.put("scope", SCOPE);
        claims.put("login_hint", "MSISDN:" + phone);
        claims.put("acr_values", "2");
        claims.put("nonce", nonce);
        claims.put("state", UUID.randomUUID().toString());
        claims.put("client_notification_token", notificationToken);
        claims.put("notification_uri", appParameterManager.getProperty("mobileid_notification_uri", ""));
        claims.put("context", message);

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_id", clientId);
        form.add("scope", SCOPE);
        form.add("response_type", RESPONSE_TYPE);
        form.add("request", signJwt(claims));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // The session is known before the request goes out, as the answer may come at once.
        sessions.put(notificationToken, phone + " " + nonce, SESSION_MINUTES, TimeUnit.MINUTES);
        // If the request fails on the network, gets an HTTP error status (RestTemplate raises
        // RestClientException), cannot be parsed, or carries an error field, its session is
        // removed before the WnamException leaves, so no later answer can match it.
        try {
            String response = new RestTemplate().postForObject(url, new HttpEntity<>(form, headers), String.class);
            log.debug("MobileID request phone={} response={}", phone, response);
            JsonNode r = mapper.readTree(response != null ? response : "{}");
            if (r.has("error")) {
                throw new WnamException(r.path("error").asText() + " " + r.path("error_description").asText(""));
            }
        } catch (RestClientException | IOException e) {
            sessions.remove(notificationToken);
            throw new WnamException(e.getMessage(), e);
        } catch (WnamException e) {
            sessions.remove(notificationToken);
            throw e;
        }
    }

    /**
     * The operator's answer for the request with this notification token.
     */
    public void authResponse(String token, String body) throws IOException, WnamException {
        // Using remove rather than get makes each token usable once: a repeated answer for the
        // same token finds nothing and throws.
        String session = sessions.remove(token);
        if (session == null) throw new WnamException("MobileID session not found");
        // The stored value is "phone nonce", so splitting at the first space yields the phone
        // before it and the nonce after it.
        String phone = session.substring(0, session.indexOf(' '));
        String nonce = session.substring(session.indexOf(' ') + 1);

        JsonNode r = mapper.readTree(body);
        String error = r.has("error") ? r.path("error").asText() + " " + r.path("error_description").asText("") : null;
        // The nonce is compared only when the answer has no error field. An absent or unreadable
        // id_token yields an empty object, so the check fails and the answer counts as a refusal.
        if (error == null && !nonce.equals(idTokenClaims(r.path("id_token").asText("")).path("nonce").asText())) {
            error = "id_token nonce mismatch";
        }

        SmsRequestItem item = smsCache.get(phone);
        // With no pending item for the phone the answer is dropped; its session has already been
        // removed either way.
        if (item == null) {
            log.debug("MobileID answer for phone {}: no pending request", phone);
            return;
        }
        if (error == null) {
            log.debug("MobileID confirmed phone {}, MAC={}", phone, item.getMac());
            item.getSmsStat().setConfirmed(true);
            smsCache.put(phone, item);
        } else {
            log.debug("MobileID refused phone {}, MAC={}: {}", phone, item.getMac(), error);
            // The error is left on the connection found by the item's MAC; if no connection is
            // found, the refusal is recorded only in the log.
            ConnectionInfo ci = cic.getByMac(item.getMac());
            if (ci != null) {
                ci.setError("mobileid_err " + error);
                cic.put(ci);
            }
        }
    }

    /**
     * Decodes the second dot-separated part of the token as base64url JSON and returns its fields;
     * bad base64 or bad JSON gives an empty object instead of an exception.
     */
    private JsonNode idTokenClaims(String jwt) {
        String[] parts = jwt.split("\\.");
        try {
            return mapper.readTree(Base64.getUrlDecoder().decode(parts.length > 1 ? parts[1] : ""));
        } catch (IOException | IllegalArgumentException e) {
            return mapper.createObjectNode();
        }
    }

    /**
     * Builds header.payload.signature: header and claims are serialized to JSON and
     * base64url-encoded without padding, and SHA256withRSA signs the ASCII bytes of the first two
     * parts joined by a dot.
     */
    private String signJwt(Map<String, Object> claims) throws WnamException {
        KeyPair kp = getKeyPair();
        try {
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            header.put("kid", getKid((RSAPublicKey) kp.getPublic()));
            String input = b64(mapper.writeValueAsBytes(header)) + "." + b64(mapper.writeValueAsBytes(claims));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(kp.getPrivate());
            s.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + b64(s.sign());
        } catch (IOException | GeneralSecurityException e) {
            throw new WnamException("MobileID request signing failed", e);
        }
    }

    /**
     * One key for the whole cluster, made by the first node that needs it.
     */
    private KeyPair getKeyPair() {
        KeyPair kp = keys.get(HazelcastConst.MOBILE_ID_PRIVATE_KEY);
        if (kp == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                KeyPair made = g.generateKeyPair();
                // Nodes that race may each generate a pair, but putIfAbsent keeps only the first
                // one stored; a losing node gets that stored pair back and drops its own.
                kp = keys.putIfAbsent(HazelcastConst.MOBILE_ID_PRIVATE_KEY, made);
                if (kp == null) kp = made;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return kp;
    }

    private static String getKid(RSAPublicKey key) {
        try {
            // The id is the first 12 bytes of the SHA-256 of the modulus bytes, which base64url
            // turns into 16 characters; the same key always gets the same id.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getModulus().toByteArray());
            return b64(Arrays.copyOf(d, 12));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set, as with a 2048-bit
        // modulus, giving 257 bytes; dropping that byte leaves 256. A lone zero byte is kept.
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
