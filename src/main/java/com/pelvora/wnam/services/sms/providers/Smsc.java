/*
 * Asks the SMSC service to place a voice call with an HTTP GET carrying the gateway login and
 * password, the phone and the message. Only the response status is logged, the body is consumed
 * unread, and any exception is wrapped in SmsException.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Smsc implements CallHandler {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void call(SendSmsTask t) throws SmsException {
		try {
			// mes holds the message twice, joined by an encoded space, so code "1234" is sent as
			// 1234%201234. The call=1 and voice=w parameters are fixed.
			String url = "https://smsc.ru/sys/send.php?login="
					+ URLEncoder.encode(t.getAp().getSmsGatewayLogin(), "UTF-8")
					+ "&psw="
					+ URLEncoder.encode(t.getAp().getSmsGatewayPassword(), "UTF-8")
					+ "&phones="
					+ URLEncoder.encode(t.getPhone(), "UTF-8")
					+ "&mes="
					+ URLEncoder.encode(t.getMessage(), "UTF-8")
					+ "%20"
					+ URLEncoder.encode(t.getMessage(), "UTF-8")
					+ "&call=1&voice=w";
			HttpGet get = new HttpGet(url);
			try (CloseableHttpClient client = Utils.createCloseableHttpClient();
			     CloseableHttpResponse responseLogin = client.execute(get)) {
				log.debug("smsc call_to: +{} return {}", t.getPhone(), responseLogin.getStatusLine());
				HttpEntity entity = responseLogin.getEntity();
				EntityUtils.consume(entity);
			}
		} catch (Exception e) {
			throw new SmsException(e);
		}
	}
}
