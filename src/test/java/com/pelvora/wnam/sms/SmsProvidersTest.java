/*
 * Sends SMS and calls through SmsService.sendSms, with the provider chosen in AuthParams, and
 * checks the request that each one makes to the gateway at gatewayUrl(). It also checks how
 * PhoneNumbersManager resolves numbers to an operator or a country. Each send uses a fresh
 * phone(), so the request that sentTo finds by that number belongs to that send only. Provider
 * settings such as kannel_url are written to AppParameterManager before the send that needs them.
 */
package com.pelvora.wnam.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallProviders;
import com.pelvora.wnam.SmsProviders;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.PhoneNumbersManager;
import com.pelvora.wnam.services.sms.SmsService;
import com.pelvora.wnam.utils.ExternalApiUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** SMS and calls through the queue to the providers reached by a setting, and the phone-number rules. */
class SmsProvidersTest extends PortalSupport {

    @Autowired
    private SmsService smsService;
    @Autowired
    private AppParameterManager environment;
    @Autowired
    private PhoneNumbersManager phoneNumbers;

    /**
     * Every provider test starts from these parameters. The login and password are the values the
     * Kannel request is expected to carry as user= and pass=.
     */
    private static AuthParams gateway(AccessMethod method, SmsProviders sms, CallProviders call) {
        AuthParams ap = new AuthParams();
        ap.setMethod(method);
        ap.setSmsProvider(sms);
        ap.setCallProvider(call);
        ap.setSmsGatewayLogin("wnam");
        ap.setSmsGatewayPassword("secret");
        ap.setSmsHeader("WNAM");
        return ap;
    }

    @Test
    void kannelSendsToItsUrlSetting() throws Exception {
        // The Kannel endpoint comes from the kannel_url application setting, not from AuthParams,
        // so the setting is pointed at the gateway before sending.
        environment.setProperty("kannel_url", gatewayUrl(), "test");
        String phone = phone();
        // The message text is passed unchanged and is expected to arrive as the text parameter.
        smsService.sendSms(null, gateway(AccessMethod.SMS, SmsProviders.KANNEL, CallProviders.NONE), phone, "Код 4321", false);
        // The Kannel request carries the number as to= with a leading plus, so the lookup key
        // includes the plus.
        String sent = sentTo("to=+" + phone);
        assertNotNull(sent);
        assertTrue(sent.startsWith("GET /cgi-bin/sendsms?user=wnam&pass=secret"), sent);
        assertTrue(sent.contains("&text=Код 4321"), sent);

        // a gateway without a login is sent to with empty credentials
        AuthParams noLogin = gateway(AccessMethod.SMS, SmsProviders.KANNEL, CallProviders.NONE);
        // A gateway with no credentials at all, to show that nulls are sent as empty parameters
        // rather than dropped.
        noLogin.setSmsGatewayLogin(null);
        noLogin.setSmsGatewayPassword(null);
        phone = phone();
        smsService.sendSms(null, noLogin, phone, "Код 1234", false);
        sent = sentTo("to=+" + phone);
        assertNotNull(sent);
        assertTrue(sent.startsWith("GET /cgi-bin/sendsms?user=&pass=&"), sent);
    }

    @Test
    void httpPostSendsTheFilledUrlTemplate() throws Exception {
        String phone = phone();
        // For HTTP_POST the message argument is the whole target URL with its query. The provider
        // posts that query as the body to the URL's path: ".../post?to=N&text=5678" arrives as
        // "POST /post to=N&text=5678".
        String url = gatewayUrl() + "/post?to=" + phone + "&text=5678";
        smsService.sendSms(null, gateway(AccessMethod.SMS, SmsProviders.HTTP_POST, CallProviders.NONE), phone, url, false);
        assertEquals("POST /post to=" + phone + "&text=5678", sentTo("to=" + phone));
    }

    @Test
    void callGoesToCallProviderNotSmsProvider() throws Exception {
        String phone = phone();
        // An SMS provider is set as well, with its header URL on a separate /sms- path, so a wrong
        // choice of provider would show up as a request there.
        AuthParams ap = gateway(AccessMethod.CALL, SmsProviders.HTTP_GET, CallProviders.EXTAPI);
        ap.setSmsHeader(gatewayUrl() + "/sms-" + phone);
        ap.setExtUrl(gatewayUrl() + "/call-" + phone);
        ap.setApiKey("key");
        smsService.sendSms(null, ap, phone, "1234", false);
        String sent = sentTo("/call-" + phone);
        assertNotNull(sent);
        // The encoded payload lies between "data=" and "&sign="; the +5 skips the five characters
        // of "data=".
        String data = sent.substring(sent.indexOf("data=") + 5, sent.indexOf("&sign="));
        assertEquals("phone=" + phone + "&code=1234", ExternalApiUtils.decodeData(data));
        // No request reached the SMS provider's path, so the CALL method used only the call
        // provider.
        assertNull(received(gatewayUrl(), "/sms-" + phone, 1));
    }

    @Test
    void phoneNumbersFindOperatorOrCountry() throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s), until a known number resolves to a
        // non-empty operator name, so the assertions below do not run before the number data is
        // available.
        for (int i = 0; i < 100 && phoneNumbers.findByPhoneNumber("375291234567").getName().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Plus signs, spaces, parentheses and dashes in the number do not affect the lookup.
        assertEquals("ПАО \"Мобильные ТелеСистемы\"", phoneNumbers.findByPhoneNumber("+7 (916) 123-45-67").getName());
        // 977 is split between two operators at 5000000
        assertEquals("ООО \"Т2 Мобайл\"", phoneNumbers.findByPhoneNumber("79774999999").getName());
        assertEquals("ПАО \"МегаФон\"", phoneNumbers.findByPhoneNumber("79775000000").getName());
        assertEquals("Velcom", phoneNumbers.findByPhoneNumber("375291234567").getName());
        // A number whose country is known but which matches no operator range yields an operator
        // with an empty name and only the region filled in.
        PhoneOperator uk = phoneNumbers.findByPhoneNumber("+44 20 7946 0000");
        assertEquals("", uk.getName());
        assertEquals("Великобритания", uk.getRegion());
        // A nine-digit number matches nothing and yields null, not an empty operator.
        assertNull(phoneNumbers.findByPhoneNumber("791612345"));
    }
}
