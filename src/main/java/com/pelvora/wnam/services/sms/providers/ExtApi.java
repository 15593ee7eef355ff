package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.ExternalApiUtils;
import com.pelvora.wnam.utils.Utils;

import java.net.URLEncoder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call through any external API: GETs the auth settings' external URL with the phone and code
 * as signed data (ExternalApiUtils: base64 data plus MD5 sign with the API key).
 */
public class ExtApi implements CallHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void call(SendSmsTask t) throws SmsException {
        if (!Utils.isData(t.getAp().getExtUrl())) {
            throw new SmsException("External API URL is not set");
        }
        try {
            String params = "phone=" + URLEncoder.encode(t.getPhone(), "UTF-8")
                    + "&code=" + URLEncoder.encode(t.getMessage(), "UTF-8");
            // The task carries no site id, so $(site-id) in the URL is left empty.
            String url = ExternalApiUtils.getExtUrl(t.getAp(), "", params);
            try (CloseableHttpClient client = Utils.createCloseableHttpClient();
                 CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                log.debug("extapi call_to: +{} return {}, result='{}'", t.getPhone(), response.getStatusLine(), result);
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new SmsException("External API returned " + response.getStatusLine());
                }
            }
        } catch (SmsException e) {
            throw e;
        } catch (Exception e) {
            throw new SmsException(e);
        }
    }
}
