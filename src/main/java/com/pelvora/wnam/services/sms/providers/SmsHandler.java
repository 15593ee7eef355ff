/*
 * Contract for SMS senders; getBalance returns "" unless a provider overrides it.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;

public interface SmsHandler {
    void sendSms(SendSmsTask t) throws Exception;
    default String getBalance(String login, String password) { return ""; }
}
