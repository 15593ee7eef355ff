/*
 * Sends SMS and reads the balance through smsc.ru's GET interface, with one request per call and
 * the JSON answer parsed by BasicDBObject. sendSms takes the login, password and sender from the
 * task's access point and throws SmsException when the answer holds an error key. getBalance never
 * throws and answers "" on any failure.
 */
package com.pelvora.wnam.services.sms.providers;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMS through the smsc.ru HTTP API (send.php and balance.php, JSON answers with fmt=3).
 */
public class SMSCApi implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String SMSC_URL = "https://smsc.ru/sys/";

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {
        String url = SMSC_URL + "send.php?login=" + encode(t.getAp().getSmsGatewayLogin())
                + "&psw=" + encode(t.getAp().getSmsGatewayPassword())
                + "&phones=" + encode(t.getPhone())
                + "&mes=" + encode(t.getMessage())
                + "&sender=" + encode(t.getAp().getSmsHeader()).replace("+", "%20")
                + "&charset=utf-8&fmt=3";
        try {
            String result = request(url);
            log.debug("smsc sms_to: +{} result='{}'", t.getPhone(), result);
            DBObject o = BasicDBObject.parse(result);
            if (o.get("error") != null) {
                throw new SmsException("smsc error: " + o.get("error"));
            }
        } catch (SmsException e) {
            // Rethrown as is, so the generic catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            log.debug("smsc sms exception: ", e);
            throw new SmsException(e);
        }
    }

    /**
     * Returns the account balance, or "" when it can't be had.
     */
    @Override
    public String getBalance(String login, String password) {
        try {
            String result = request(SMSC_URL + "balance.php?login=" + encode(login) + "&psw=" + encode(password) + "&fmt=3");
            log.debug("smsc balance result='{}'", result);
            Object b = BasicDBObject.parse(result).get("balance");
            return b == null ? "" : b.toString();
        } catch (Exception e) {
            log.debug("smsc balance exception: " + e);
            return "";
        }
    }

    /**
     * Opens a fresh client for each call and closes it with the response. The body is read as
     * UTF-8 unless the response names another charset.
     */
    private String request(String url) throws Exception {
        try (CloseableHttpClient client = Utils.createCloseableHttpClient();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    private static String encode(String s) {
        try {
            // Null is sent as an empty value, so a missing login goes out as "login=" rather than
            // the text "null".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
