/*
 * Sends one SMS with an HTTP GET to the MTS Communicator M2M SendMessage method, using a Bearer
 * token taken from the access point's gateway password. The reply is read in full and logged with
 * its status. Any exception, including encoding or connection errors, is rethrown as SmsException
 * carrying only its message.
 */
package com.pelvora.wnam.services.sms.providers;

import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mts implements SmsHandler {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void sendSms(SendSmsTask t) throws SmsException {

		try {
			// URLEncoder encodes spaces as '+'. Only the naming value has them rewritten to %20,
			// so a header "My Shop" goes out as My%20Shop.
			String url = "http://api.mcommunicator.ru/m2m/m2m_api.asmx/SendMessage?msid=" + URLEncoder.encode(t.getPhone(), "UTF-8") +
					"&message=" + URLEncoder.encode(t.getMessage(), "UTF-8") +
					"&naming=" + URLEncoder.encode(t.getAp().getSmsHeader(), "UTF-8").replace("+", "%20");

			HttpGet get = new HttpGet(url);
			// The gateway login is not used here; the password field carries the token.
			get.addHeader("Authorization","Bearer " + t.getAp().getSmsGatewayPassword());

			try (CloseableHttpClient client = Utils.createCloseableHttpClient();
			     CloseableHttpResponse responseLogin = client.execute(get)) {
				HttpEntity entity = responseLogin.getEntity();

				BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				// Lines are joined without separators, so a multi-line reply is logged as one
				// line, and the status is never checked.
				String result = sb.toString();

				EntityUtils.consume(entity);
				log.debug("mts.communicator sms_to: +" + t.getPhone() + " return " + responseLogin.getStatusLine() + ", " + "result='" + result + "'");
			}
		} catch (Exception e) {
			log.debug("Failed send SMS", e);
			throw new SmsException(e.getMessage());
		}
	}
}
