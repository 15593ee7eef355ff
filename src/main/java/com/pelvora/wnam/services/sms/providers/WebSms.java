/*
 * Sends SMS and reads the account balance through the websms.by HTTP API. Both build a GET URL
 * with the user and API key. webSmsGetRequest fetches it on a new client, parses the body as JSON
 * with the MongoDB driver's parser and returns one field, turning every failure into "". sendSms
 * turns an empty result into SmsException, while getBalance passes it on.
 */
package com.pelvora.wnam.services.sms.providers;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.pelvora.wnam.services.sms.SendSmsTask;
import com.pelvora.wnam.services.sms.SmsException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSms implements SmsHandler{
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void sendSms(SendSmsTask t) throws SmsException {

		String msg1 = encode(t.getMessage());
		// Only the sender has URLEncoder's '+' for spaces rewritten as %20; spaces in the message
		// stay '+', which decodes to a space in a query string.
		String url = "http://cp.websms.by/?r=api/msg_send&user=" + encode(t.getAp().getSmsGatewayLogin()) +
				"&apikey=" + encode(t.getAp().getSmsGatewayPassword()) +
				"&recipients=" + encode(t.getPhone()) +
				"&message=" + msg1 +
				"&sender=" + encode(t.getAp().getSmsHeader()).replace("+", "%20") +
				"&devkey=YOUR_DEV_KEY";

		// A reply without a status key, a failed request and unparsable JSON all count as failure
		// here.
		if (webSmsGetRequest(url,"status").isEmpty()) {
			throw new SmsException("websms send failed");
		}
	}

	@Override
	public String getBalance(String login, String password) {
		String url = "http://cp.websms.by/?r=api/user_balance&user=" + encode(login) +
				"&apikey=" + encode(password) +
				"&devkey=YOUR_DEV_KEY";
		String b = webSmsGetRequest(url,"balance");
		// A non-empty balance is parsed and printed again, so "12.50" becomes "12.5" and "5"
		// becomes "5.0". Non-numeric text throws NumberFormatException to the caller.
		if(b.length()>0){
			double bb = Double.parseDouble(b);
			b = Double.toString(bb);
		}
		return b;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset, so the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	// Returns the value of the given key from the JSON response, or "" on failure
	private String webSmsGetRequest(String url, String key) {
		HttpClient client = HttpClientBuilder.create().build();
		HttpGet get = new HttpGet(url);

		try {
			HttpResponse response = client.execute(get);

			BufferedReader rd = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));

			StringBuilder result = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}

			log.debug("WebSmsGetRequest res=" + result.toString());

            DBObject o = BasicDBObject.parse(result.toString());
            if(o.get(key) == null) return "";
			// A value that is not a String, such as a JSON number, fails this cast and comes back
			// as "" from the catch below.
			return (String)o.get(key);

		} catch (Exception e) {
			log.debug("Failed send SMS", e);
			return "";
		} finally {
			// The client is built per call and closed here on every path.
			get.releaseConnection();
			HttpClientUtils.closeQuietly(client);
		}
	}

}
