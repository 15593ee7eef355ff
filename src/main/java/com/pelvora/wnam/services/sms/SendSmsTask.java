/*
 * Holds one outgoing SMS or call request: access-server id, auth parameters, phone, message text
 * and resend flag. SmsService puts it on a Hazelcast queue and later hands it to a provider
 * handler, so it is Serializable and its fields are final.
 */
package com.pelvora.wnam.services.sms;

import com.pelvora.wnam.documents.AuthParams;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class SendSmsTask implements Serializable {

    private static final long serialVersionUID = -7732638505173993315L;

    private final String phone;
    private final String message;
    private final AuthParams ap;
    private final String as;
    private final boolean resend;

    public SendSmsTask(
            final String asId,
            final AuthParams ap,
            final String phone,
            final String message,
            final boolean resend) {

        this.phone = phone;
        this.message = message;
        this.ap = ap;
        this.as = asId;
        this.resend = resend;
    }

    @Override
    public String toString() {
        // Leaves out the access-server id and the resend flag.
        return "SendSmsTask [phone=" + phone + ", message=" + message + ", ap=" + ap + "]";
    }
}
