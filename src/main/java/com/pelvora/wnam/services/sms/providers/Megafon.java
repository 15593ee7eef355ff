/*
 * Sends one SMS through the Megafon A2P HTTP API as a JSON POST with HTTP Basic credentials taken
 * from the task's access point. sendSms builds the header and body and posts them on a new client
 * from Utils. It reads the whole reply for the debug log and wraps any failure in SmsException.
 * jsonString escapes each text value placed inside JSON quotes.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Megafon implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {

        HttpPost post = new HttpPost("https://a2p-api.megalabs.ru/sms/v1/sms");

        // The credentials are joined as login:password and Base64-encoded with the platform
        // default charset, as Basic authentication requires.
        String basic_auth = new String(Base64.encodeBase64(
                (t.getAp().getSmsGatewayLogin() + ":" + t.getAp().getSmsGatewayPassword()).getBytes()));
        post.addHeader("Authorization", "Basic " + basic_auth);

        try (CloseableHttpClient client = Utils.createCloseableHttpClient()) {
            // The phone goes in as a JSON number, so it must be plain digits: "79001234567"
            // becomes "to":79001234567. A leading '+' or any letter throws NumberFormatException,
            // which the catch below turns into SmsException.
            StringEntity sentity = new StringEntity("{\"from\":\"" + jsonString(t.getAp().getSmsHeader()) + "\",\"to\":"
                    + Long.parseLong(t.getPhone()) + ",\"message\":\"" + jsonString(t.getMessage()) + "\"}", ContentType.APPLICATION_JSON);
            // A StringEntity can be read more than once, so dumping it here leaves the body intact
            // for sending.
            log.debug("megafon sms_to request={}",
                    IOUtils.toString(sentity.getContent(), StandardCharsets.UTF_8.name()));
            sentity.setContentEncoding("UTF-8");
            post.setHeader("Content-type", "application/json; charset=UTF-8");
            post.setEntity(sentity);

            // The status code is only logged; a non-2xx reply raises no exception.
            try (CloseableHttpResponse response = client.execute(post)) {
                HttpEntity entity = response.getEntity();

                BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String result = sb.toString();

                EntityUtils.consume(entity);
                log.debug("megafon sms_to: +" + t.getPhone() + " return " + response.getStatusLine() + ", " + "result='" + result + "'");
            }
        } catch (Exception e) {
            log.debug("megafon sms exception: ", e);
            throw new SmsException(e.getMessage());
        }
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
