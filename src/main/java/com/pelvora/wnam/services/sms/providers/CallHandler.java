package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;

/**
 * A call provider: places a call to the task's phone, passing the task's message (the code, or
 * the caller number for a number pool) to the provider.
 */
public interface CallHandler {
    void call(SendSmsTask t) throws SmsException;
}
