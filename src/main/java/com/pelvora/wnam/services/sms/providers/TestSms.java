/*
 * Sends nothing and only writes the destination phone and the message to the debug log; it never
 * throws.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TestSms implements SmsHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void sendSms(SendSmsTask t) {
        log.debug("Test provider SMS  to: " + t.getPhone() + ", code: " + t.getMessage());

    }
}
