/*
 * Delivers an SMS by running a local program whose path is stored in the access point's SMS header
 * field, with "+phone" and the message as its two arguments. It waits for the program to exit and
 * logs the exit code; a non-zero code is not treated as an error.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class Script implements SmsHandler {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void sendSms(SendSmsTask t) throws SmsException {
		try {
			log.debug("script sms_to: +" + t.getPhone() + ", " + "path=" + t.getAp().getSmsHeader() + ", " + "text='" + t.getMessage() + "'");
			// With no path configured, nothing runs and no exception is thrown.
			if (!StringUtils.isEmpty(t.getAp().getSmsHeader())) {
				Process p = new ProcessBuilder(t.getAp().getSmsHeader(), "+" + t.getPhone(), t.getMessage()).start();

				int rc = p.waitFor();

				log.debug("script sms_to: +" + t.getPhone() + " return " + rc);
			} else {
				log.debug("script sms_to: +" + t.getPhone() + " failed: no script path");
			}
		} catch (IOException e) {
			log.debug("script ioexception: " + e.getMessage());
			throw new SmsException(e.toString());
		} catch (Exception e) {
			log.debug("script exception: ", e);
			throw new SmsException(e.toString());
		}
	}
}
