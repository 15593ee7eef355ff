/*
 * Sends an SMS through a Kannel sendsms gateway that SMPPProviderManager selects from the phone
 * number and the task's resend flag. The GET URL combines the chosen provider's address and
 * credentials with Kannel's DLR mask, and kannel.kannelGetRequest performs the request.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.SMPPProvider;
import com.pelvora.wnam.manager.SMPPProviderManager;
import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class Msmpp implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private SMPPProviderManager smppproviderManager;
    @Autowired
    private Kannel kannel;

    @Override
    public void sendSms(SendSmsTask t) throws SmsException {
        SMPPProvider p = smppproviderManager.selectProvider(t.getPhone(), t.isResend());
        // When no provider matches this route, the message is dropped with only a debug log and
        // callers get no exception.
        if (p == null) {
            log.debug("MultipleSMPPGetRequest no providers selected for route '" + t.getPhone() + "', isResend=" + t.isResend());
            return;
        }

        String dlr = "";
        // The dlr-mask parameter is added only when a mask is configured.
        if (!StringUtils.isEmpty(kannel.getKannelDlrMask())) {
            dlr = "&dlr-mask=" + kannel.getKannelDlrMask();
        }
        String url;
        try {
            // Every value is URL-encoded in UTF-8. In the sender name, URLEncoder's '+' for spaces
            // is replaced with %20. The phone gets an encoded '+' prefix, so "79001234567" is sent
            // as to=%2B79001234567.
            url = p.getUrl()
                    + "/cgi-bin/sendsms?user=" + URLEncoder.encode(p.getUsername(), "UTF-8")
                    + "&pass=" + URLEncoder.encode(p.getPassword(), "UTF-8")
                    + dlr
                    + "&charset=utf-8&coding=2&from=" + URLEncoder.encode(t.getAp().getSmsHeader(), "UTF-8").replace("+", "%20")
                    + "&to=%2B" + URLEncoder.encode(t.getPhone(), "UTF-8")
                    + "&text=" + URLEncoder.encode(t.getMessage(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SmsException(e.toString());
        }
        String res = kannel.kannelGetRequest(url);
        // A reply that does not start with res=0 is only logged, not thrown.
        if (!res.startsWith("res=0")) {
            log.debug("MultipleSMPPGetRequest [" + p.getName() + "] res: " + res);
        }
    }
}
