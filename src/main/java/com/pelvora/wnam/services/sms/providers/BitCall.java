/*
 * Places a code call through a fixed HTTP API with a single GET. The request carries the gateway
 * login, the password as the key, the phone and the task's message, and any failure becomes an
 * SmsException.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call with the code through BitCall (sc-tehno.ru): login and API key from the auth settings.
 */
public class BitCall implements CallHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void call(SendSmsTask t) throws SmsException {
        try {
            // Each value is URL-encoded separately, so characters such as & or + in the password
            // cannot split the query or change its meaning.
            String url = "https://bitcall.sc-tehno.ru/api/call?"
                    + "login=" + URLEncoder.encode(t.getAp().getSmsGatewayLogin(), "UTF-8")
                    + "&key=" + URLEncoder.encode(t.getAp().getSmsGatewayPassword(), "UTF-8")
                    + "&phone=" + URLEncoder.encode(t.getPhone(), "UTF-8")
                    + "&code=" + URLEncoder.encode(t.getMessage(), "UTF-8");
            try (CloseableHttpClient client = Utils.createCloseableHttpClient();
                 CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                log.debug("bitcall call_to: +{} return {}, result='{}'", t.getPhone(), response.getStatusLine(), result);
                // Integer division by 100 accepts only 2xx statuses: 200 gives 2, while 302 gives
                // 3 and counts as a failure.
                if (response.getStatusLine().getStatusCode() / 100 != 2) {
                    throw new IOException("bitcall returned " + response.getStatusLine());
                }
            }
        } catch (Exception e) {
            // Network errors, encoding errors and the non-2xx IOException above all end up wrapped
            // in the same SmsException.
            throw new SmsException(e);
        }
    }
}
