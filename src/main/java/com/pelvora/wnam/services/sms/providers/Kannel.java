/*
 * Sends an SMS by GETting a Kannel sendsms URL built from application parameters and the access
 * point's settings. kannelGetRequest turns both the gateway's answer and any failure into a "res="
 * string, and sendSms accepts only the answers for accepted or queued.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * SMS through a Kannel gateway's sendsms interface. The gateway URL (kannel_url) and the
 * delivery-report mask (kannel_dlr_mask, also used by Msmpp) are application parameters;
 * user, password and sender come from the auth settings.
 */
@Component
public class Kannel implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private AppParameterManager environment;

    /**
     * The parameter is read on each call, so a change applies to the next SMS; when unset it falls
     * back to the local default address.
     */
    public String getKannelUrl() {
        return environment.getProperty("kannel_url", "http://127.0.0.1:13013");
    }

    public String getKannelDlrMask() {
        return environment.getProperty("kannel_dlr_mask", "");
    }

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {
        String dlr = "";
        if (!StringUtils.isEmpty(getKannelDlrMask())) {
            dlr = "&dlr-mask=" + getKannelDlrMask();
        }
        String url;
        try {
            // A null login or password becomes an empty parameter. URLEncoder writes spaces as
            // '+', so in the sender name they are replaced by %20; the phone gets a literal '+' in
            // front, sent as %2B.
            url = getKannelUrl()
                    + "/cgi-bin/sendsms?user=" + URLEncoder.encode(Objects.toString(t.getAp().getSmsGatewayLogin(), ""), "UTF-8")
                    + "&pass=" + URLEncoder.encode(Objects.toString(t.getAp().getSmsGatewayPassword(), ""), "UTF-8")
                    + dlr
                    + "&charset=utf-8&coding=2&from=" + URLEncoder.encode(t.getAp().getSmsHeader(), "UTF-8").replace("+", "%20")
                    + "&to=%2B" + URLEncoder.encode(t.getPhone(), "UTF-8")
                    + "&text=" + URLEncoder.encode(t.getMessage(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SmsException(e.toString());
        }
        String res = kannelGetRequest(url);
        log.debug("kannel sms_to: +{} {}", t.getPhone(), res);
        // A reply of "0: Accepted for delivery" becomes "res=0: Accepted for delivery" and passes;
        // an unreachable gateway gives "res=-1 ..." and throws with that text.
        if (!res.startsWith("res=0") && !res.startsWith("res=3")) {
            throw new SmsException("kannel " + res);
        }
    }

    /**
     * GETs the sendsms URL and returns "res=" followed by Kannel's answer ("0: Accepted for
     * delivery", "3: Queued for later delivery", ...), or "res=-1 ..." when it can't be reached.
     */
    public String kannelGetRequest(String url) {
        try {
            try (CloseableHttpClient client = Utils.createCloseableHttpClient();
                 CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                // Only the trimmed body is returned; the HTTP status code is not examined.
                return "res=" + EntityUtils.toString(response.getEntity(), "UTF-8").trim();
            }
        } catch (Exception e) {
            log.debug("kannel request exception: " + e);
            // Returning rather than throwing lets sendSms handle transport errors and gateway
            // refusals with the same prefix test.
            return "res=-1 " + e;
        }
    }
}
