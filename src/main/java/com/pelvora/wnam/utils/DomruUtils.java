/*
 * Asks an external billing service over HTTP whether a Wi-Fi session may connect, by login and
 * password or by phone, and turns its XML reply into a status plus attribute strings. Both public
 * methods build a hashed query string from session, site and billing data and hand it to
 * requestBilling, which performs the GET with a timeout held in a static field. That field starts
 * at 3000 ms and is replaced by init() once Spring has created the bean and injected the parameter
 * manager, so calls made before that use the default.
 */
package com.pelvora.wnam.utils;

import com.pelvora.wnam.DomruBilling;
import com.pelvora.wnam.Site;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.services.connection.ConnectionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomruUtils {

	@Autowired
	private AppParameterManager environment;

	/**
	 * Тайм-аут при запросе к директории билинга Domru в миллисекундах
	 */
	private static int domru_billing_timeout = 3000;

	@PostConstruct
	public void init() {
		// The setting is in seconds (default "3") and is stored as milliseconds, e.g. 5 becomes
		// 5000; since a static field is written from an instance method, the last initialized bean
		// sets the value for all callers.
		int domru_billing_timeout = Utils.parseInt(environment.getProperty("domru_billing_timeout", "3"));
		DomruUtils.domru_billing_timeout = domru_billing_timeout * 1000;
	}

	public static enum Status {
		TIMEOUT,	// таймаут
		SUCCESS,	// подключение разрешено
		BAD_PARAMS,	// проверьте логин/пароль
		IN_PROGRESS,// подключение невозможно, в процессе обработки
		FAILURE		// подключение запрещено

	}
	/**
	 * Result of one billing call; coaAttrs is set to an empty array in the constructor, so replies
	 * other than success carry an empty array rather than null.
	 */
	public static class AuthReponse {
		public Status status;		// статус
		public String full_text;	// ошибка
		public String[] coaAttrs;	// аттрибуты авторизации
        
        public AuthReponse() {
        	coaAttrs = new String[0];
        }
	}

	/**
	 * 1 Запрос параметров WNAM для авторизации по логину и паролю
	 * @param ci параметры сессии
	 * @param username Логин пользователя
	 * @param password Пароль пользователя
	 * @param site сайт портала
	 * @param billing параметры биллинга
	 * @return Ответ: статус и параметры
	 */
	public static AuthReponse domruBillingAuth(ConnectionInfo ci, String username, String password, Site site, DomruBilling billing) {

		// Colons are removed and letters upper-cased, e.g. "aa:bb:cc" becomes "AABBCC"; the same
		// form goes into both the hash and the query.
		String mac = ci.getMac().replaceAll(":", "").toUpperCase();

		String access_point = site.getAccess_server_ext();
		// Keeps only what follows the first colon, e.g. "x:ap1" becomes "ap1"; a value without a
		// colon is used whole.
		if (access_point.indexOf(':') !=- 1) access_point = access_point.substring(access_point.indexOf(':') + 1);

		String nas_ip = ci.getServer();
		String debug = "1";

		String uri = billing.getUrl();
		if (!uri.endsWith("/")) uri = uri + "/";

		uri = uri + "wifi_portal_webface_wnam.wifi_domru_pwd";

		String type_auth;
		String hsh;
		// The two branches differ only in type_auth ("5" for logins containing '@', empty
		// otherwise); the MD5 input is every query value in query order followed by the billing
		// password, which itself is never sent, and the digest is lower-cased.
		if (username.indexOf('@') != -1) { // ваучерная авторизация
			type_auth = "5"; 
			hsh = Utils.printMD5(username + password + ci.getIp() + mac + access_point + nas_ip + type_auth + debug + billing.getPassword()).toLowerCase();
		} else { // для абонентов домру - пустой
			type_auth = ""; 
			hsh = Utils.printMD5(username + password + ci.getIp() + mac + access_point + nas_ip + type_auth + debug + billing.getPassword()).toLowerCase();
		}

		// Field order here matches the order of the hash input above.
		String params = 
				"agre_num=" + username + 
				"&pwd=" + password +
				"&ip=" + ci.getIp() +
				"&mac=" + mac +
				"&access_point=" + access_point +
				"&nas_ip=" + nas_ip +
				"&type_auth=" + type_auth +
				"&debug=" + debug +
				"&hsh=" + hsh;

		// пароль в лог не выводится
		System.out.println("domruBillingAuth uri:" + uri + "?" + params.replace("&pwd=" + password + "&", "&pwd=***&"));

		return requestBilling(uri + "?" + params);
	}

	/**
	 * 2 Запрос параметров WNAM для авторизации по номеру телефона
	 * @param ci параметры сессии
	 * @param phone Номер телефона пользователя
	 * @param site сайт портала
	 * @param billing параметры биллинга
	 * @return Ответ: статус и параметры
	 */
	public static AuthReponse domruBillingGuestAuth(ConnectionInfo ci, String phone, Site site, DomruBilling billing) {

		String mac = ci.getMac().replaceAll(":", "").toUpperCase();

		String access_point = site.getAccess_server_ext();
		if (access_point.indexOf(':') !=- 1) access_point = access_point.substring(access_point.indexOf(':') + 1);

		String nas_ip = ci.getServer();
		String debug = "1";

		String uri = billing.getUrl();
		String type_auth = "0";
		if (!uri.endsWith("/")) uri = uri + "/";

		uri = uri + "wifi_portal_webface_wnam.wifi_guest_auth_wnam";
		// Phone logins always send type_auth "0", and the hash has no password field: phone, ip,
		// mac, access_point, nas_ip, type_auth, debug, then the billing password.
		String hsh = Utils.printMD5(phone + ci.getIp() + mac + access_point + nas_ip + type_auth + debug + billing.getPassword()).toLowerCase();

		String params = 
				"phone=" + phone + 
				"&ip=" + ci.getIp() +
				"&mac=" + mac +
				"&access_point=" + access_point +
				"&nas_ip=" + nas_ip +
				"&type_auth=" + type_auth +
				"&debug=" + debug +
				"&hsh=" + hsh;

		// This query carries no user password, so it is printed in full.
		System.out.println("domruBillingGuestAuth uri:" + uri + "?" + params);

		return requestBilling(uri + "?" + params);
	}

	/**
	 * Exceptions end the call with a status instead of propagating: any IOException, including
	 * connect or read timeouts, becomes TIMEOUT, and anything else, such as an XML parse error,
	 * becomes FAILURE; both copy the exception message into full_text.
	 */
	private static AuthReponse requestBilling(String url) {
		
		AuthReponse response = new AuthReponse();

		// try-with-resources closes the client, and with it the connection, on both normal and
		// exceptional exit.
		try (CloseableHttpClient client = Utils.createCloseableHttpClient(domru_billing_timeout)) {

			HttpGet get = new HttpGet(url);
			HttpResponse hresponse = client.execute(get);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// внешние сущности и DTD не загружаются
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document document = parser.parse(hresponse.getEntity().getContent());

			String r = "";
			// FAILURE is the default, kept when the reply lacks response or result or carries a
			// code not handled below; in the missing-element cases r stays empty.
			response.status = Status.FAILURE;
			
			// Elements are looked up by tag name anywhere in the document, and the first match is
			// taken.
			Node responseNode = document.getElementsByTagName("response").item(0);

			if (responseNode == null) {
				response.full_text = "null response";
			} else {

				Node result = document.getElementsByTagName("result").item(0);
				if (result == null) {
					response.full_text = "null result";
				} else {

					r = result.getTextContent();

					Node full_text = document.getElementsByTagName("full_text").item(0);
					if (full_text == null) {
						response.full_text = "null full_text";
					} else {
						response.full_text = full_text.getTextContent();
					}
				}
			}

			List<String> ret = new ArrayList<>();
			// Codes handled: 1 success, -4 failure, -9 in progress, -101 bad login or password.
			if ("1".equals(r)) { // успешно

				Node attrs = document.getElementsByTagName("radius_attrs").item(0);
				NodeList attrsl = attrs.getChildNodes();

				for (int j = 0; j < attrsl.getLength(); j++) {
					Node n = attrsl.item(j);
					if (n != null) {

						// Each child of radius_attrs supplies a name from its first child and a
						// value from its last, joined as "name=value".
						String name = n.getFirstChild().getTextContent();
						String value = n.getLastChild().getTextContent();

						// This one name is rewritten to Alc-Subscriber-Filter before it is added;
						// other names pass unchanged.
						if ("Alc-Subscr-Filter".equals(name)) name = "Alc-Subscriber-Filter";

						ret.add(name + "=" + value);
					}
				}

				response.status = Status.SUCCESS;
				response.coaAttrs	= ret.toArray(new String[0]);

			} else if ("-4".equals(r)) {
				response.status = Status.FAILURE;
			} else if ("-9".equals(r)) { // попробуйте позднее.
				response.status = Status.IN_PROGRESS;
			} else if ("-101".equals(r)) { // проверьте логин/пароль
				response.status = Status.BAD_PARAMS;
			}

		} catch (IOException x) {
			x.printStackTrace();
			response.status = Status.TIMEOUT;
			response.full_text = x.getMessage();
		} catch (Exception x) {
			x.printStackTrace();
			response.status = Status.FAILURE;
			response.full_text = x.getMessage();
		}
		
		return response;
	}

}
