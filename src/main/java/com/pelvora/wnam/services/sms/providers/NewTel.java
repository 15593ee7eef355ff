/*
 * Places a call-password call through New-Tel. call picks the voice or PIN method, builds a JSON
 * body with the message as the pin or, for voice, as text. It then signs that exact body with sign
 * and posts it. callOldApi is the GET form that sends login and password in a header. Both read
 * only the first line of the reply for the debug log and wrap any exception in SmsException.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewTel implements CallHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Deprecated
    public void callOldApi(SendSmsTask t) throws SmsException {

        try (CloseableHttpClient client = Utils.createCloseableHttpClient()) {
            // The company is the gateway login and the message goes as the pass parameter, each
            // URL-encoded in UTF-8.
            HttpGet get = new HttpGet(String.format("https://web.new-tel.net/index.php/api/CallPassword?company=%s&telNumber=%s&pass=%s"
                    , URLEncoder.encode(t.getAp().getSmsGatewayLogin(), "UTF-8"), URLEncoder.encode(t.getPhone(), "UTF-8"),
                    URLEncoder.encode(t.getMessage(), "UTF-8")));

            // Credentials go as a raw login:password value in a USERPWD header, not as Basic
            // authentication.
            get.setHeader("USERPWD", t.getAp().getSmsGatewayLogin() + ":" + t.getAp().getSmsGatewayPassword());

            try (CloseableHttpResponse response = client.execute(get)) {

                HttpEntity entity = response.getEntity();

                BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
                String inputLine;
                // Only the first line of the reply is kept; the rest is discarded when the entity
                // is consumed.
                inputLine = br.readLine();
                br.close();

                EntityUtils.consume(entity);
                log.debug("new-tel call_to: +{} return '{}'",
                        t.getPhone(), inputLine);
            }
        } catch (Exception e) {
            throw new SmsException(e);
        }
    }

    @Override
    public void call(SendSmsTask t) throws SmsException {

        try (CloseableHttpClient client = Utils.createCloseableHttpClient()) {
            StringBuilder sb = new StringBuilder();

            // Copies the message character by character into a new string with the same content.
            for (char c : t.getMessage().toCharArray()) {
                sb.append(c);
            }
            String message = sb.toString();

            String type;
            String req;
            // The voice method is chosen when Utils.isData accepts the access point's ext URL and
            // that URL contains "voice"; the message then goes in the text field, otherwise in the
            // pin field. Both bodies set async to 1.
            if (Utils.isData(t.getAp().getExtUrl()) && t.getAp().getExtUrl().contains("voice")) {
                type = "start-voice-password-call";
                req = "{\"async\": 1, \"text\":\"" + jsonString(message) + "\", \"dstNumber\":\"" + jsonString(t.getPhone()) + "\"}";
            } else {
                type = "start-password-call";
                req = "{\"async\": 1, \"pin\":\"" + jsonString(message) + "\", \"dstNumber\":\"" + jsonString(t.getPhone()) + "\"}";
            }
            HttpPost post = new HttpPost("https://api.new-tel.net/call-password/" + type);

            post.setHeader("Content-Type", "application/json; charset=utf-8");
            // The token is computed from req, and the very same req string becomes the body below.
            // Any change to the body made after signing would no longer match the signature.
            post.setHeader("Authorization", "Bearer " + sign(type, t.getAp().getSmsGatewayLogin(), t.getAp().getSmsGatewayPassword(), req));

            post.setEntity(new StringEntity(req, "UTF-8"));

            try (CloseableHttpResponse response = client.execute(post)) {

                HttpEntity entity = response.getEntity();

                BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
                String inputLine;
                inputLine = br.readLine();
                br.close();

                EntityUtils.consume(entity);
                log.debug("new-tel call_to: +{} code: '{}' return '{}'",
                        t.getPhone(), message, inputLine);
            }
        } catch (Exception e) {
            throw new SmsException(e);
        }
    }

    // Signature: SHA256 over method path, timestamp, key, request body and secret
    private String sign(String type, String apiAuth, String apiSign, String req) {
        // The timestamp is in whole seconds and is part of both the signed string and the token.
        String ts = Long.toString(System.currentTimeMillis() / 1000);
        String s = "call-password/" + type + "\n" + ts + "\n" + apiAuth + "\n" + req + "\n" + apiSign;
        String hash = "";
        try {
            // If hashing fails, the trace is printed and hash stays "", so the token is only the
            // login plus the timestamp.
            hash = Utils.hash("SHA256", s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Login, timestamp and hash are joined with no separator: login "abc", ts "123" and hash
        // "h" give "abc123h".
        return apiAuth + ts + hash;
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
