/*
 * Sends SMS and reads the balance through smstraffic.ru's multi.php, posting UTF-8 form fields and
 * picking values out of the XML answer with a regex rather than a parser. sendSms succeeds only
 * when the result element reads exactly OK; otherwise it throws SmsException carrying the
 * description element. getBalance returns the account element's text, or "" when that element is
 * missing or anything fails.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMS through the smstraffic.ru multi.php API (form POST, XML answer).
 */
public class SmsTraffic implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String SMSTRAFFIC_URL = "https://api.smstraffic.ru/multi.php";

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login", t.getAp().getSmsGatewayLogin()));
        params.add(new BasicNameValuePair("password", t.getAp().getSmsGatewayPassword()));
        params.add(new BasicNameValuePair("phones", t.getPhone()));
        params.add(new BasicNameValuePair("message", t.getMessage()));
        params.add(new BasicNameValuePair("originator", t.getAp().getSmsHeader()));
        // rus=5: the message is UTF-8 text
        params.add(new BasicNameValuePair("rus", "5"));
        try {
            String result = request(params);
            log.debug("smstraffic sms_to: +{} result='{}'", t.getPhone(), result);
            // A missing result element gives null, so it also counts as an error. tag drops the
            // surrounding whitespace, so "<result> OK </result>" passes.
            if (!"OK".equals(tag(result, "result"))) {
                throw new SmsException("smstraffic error: " + tag(result, "description"));
            }
        } catch (SmsException e) {
            // Rethrown unwrapped, so its message keeps the description text.
            throw e;
        } catch (Exception e) {
            log.debug("smstraffic sms exception: ", e);
            throw new SmsException(e);
        }
    }

    @Override
    public String getBalance(String login, String password) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("password", password));
        // operation=account asks for the balance instead of sending a message.
        params.add(new BasicNameValuePair("operation", "account"));
        try {
            String result = request(params);
            log.debug("smstraffic balance result='{}'", result);
            String b = tag(result, "account");
            return b == null ? "" : b;
        } catch (Exception e) {
            log.debug("smstraffic balance exception: " + e);
            return "";
        }
    }

    /**
     * Opens a fresh client for each call and closes it with the response. Form values are encoded
     * as UTF-8, which matches rus=5 for the message text.
     */
    private String request(List<NameValuePair> params) throws Exception {
        HttpPost post = new HttpPost(SMSTRAFFIC_URL);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        try (CloseableHttpClient client = Utils.createCloseableHttpClient();
             CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    // Text of the first <name>...</name> element of the answer, or null
    private static String tag(String xml, String name) {
        // The name goes into the pattern unquoted, so it must be a plain element name. The lazy
        // group stops at the first closing tag, and DOTALL lets the text span several lines.
        Matcher m = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
