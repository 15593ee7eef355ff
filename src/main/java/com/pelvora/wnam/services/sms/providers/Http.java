package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Any gateway over HTTP, GET or POST by the task's provider (HTTP_GET / HTTP_POST).
 * The URL comes from the settings in one of two ways:
 * - the SMS text is itself a URL template (starts with "http"), its %PHONE%, %CODE%, ... already
 *   filled in, so the message is the URL to call; POST sends its query part as the form body;
 * - the SMS header is the gateway URL (starts with "http"): phone, message and, when set, login
 *   and password go as parameters (query for GET, form body for POST).
 */
public class Http implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {
        boolean post = t.getAp().getSmsProvider() == SmsProviders.HTTP_POST;
        String header = t.getAp().getSmsHeader();
        String url;
        List<NameValuePair> params = new ArrayList<>();
        if (t.getMessage() != null && t.getMessage().toLowerCase().startsWith("http")) {
            url = t.getMessage();
            int q = url.indexOf('?');
            if (post && q >= 0) {
                params = URLEncodedUtils.parse(url.substring(q + 1), StandardCharsets.UTF_8);
                url = url.substring(0, q);
            }
        } else if (header != null && header.toLowerCase().startsWith("http")) {
            url = header;
            params.add(new BasicNameValuePair("phone", t.getPhone()));
            params.add(new BasicNameValuePair("message", t.getMessage()));
            if (Utils.isData(t.getAp().getSmsGatewayLogin())) {
                params.add(new BasicNameValuePair("login", t.getAp().getSmsGatewayLogin()));
                params.add(new BasicNameValuePair("password", t.getAp().getSmsGatewayPassword()));
            }
            if (!post) {
                url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
            }
        } else {
            throw new SmsException("HTTP gateway URL is not set");
        }

        try {
            HttpUriRequest request;
            if (post) {
                HttpPost p = new HttpPost(url);
                p.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                request = p;
            } else {
                request = new HttpGet(url);
            }
            try (CloseableHttpClient client = Utils.createCloseableHttpClient();
                 CloseableHttpResponse response = client.execute(request)) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                int status = response.getStatusLine().getStatusCode();
                log.debug("http {} sms_to: +{} url={} return {}, result='{}'", post ? "POST" : "GET", t.getPhone(), url, status, result);
                if (status >= 300) {
                    throw new SmsException("HTTP gateway returned " + response.getStatusLine());
                }
            }
        } catch (SmsException e) {
            throw e;
        } catch (Exception e) {
            log.debug("http sms exception: ", e);
            throw new SmsException(e);
        }
    }
}
