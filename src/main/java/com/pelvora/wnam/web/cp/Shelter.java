/*
 * Checks a hotel guest's room number and birth date against a Shelter server. If the guest is
 * staying now, it links the device's MAC to a customer record that is blocked until the end of the
 * departure day. handleRequest first validates the site settings and form input. It then sends a
 * signed getguestreserv request through ShelterClient, copies the attributes of the XML reply into
 * properties, and compares the current time with the arrival and departure values. Last, it
 * creates or updates the Customer and saves a confirmed SmsStat entry. It returns null on success
 * and an error text otherwise; configuration and user-limit problems are thrown as
 * ResponseException.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.ShelterClient;
import com.pelvora.wnam.utils.Utils;
import com.pelvora.wnam.utils.WnamProperties;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@Component
public class Shelter implements HotelHandler {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private CustomerHandler customerHandler;

	@Autowired
	private SmsStatManager smsStatManager;

	@Override
	public String handleRequest(HttpServletRequest request, ConnectionInfo ci, AuthParams ap) throws ResponseException {
		// Only sites whose access method is SHELTER may use this handler; the external URL must
		// also be set.
		if(ap.getMethod() != getAccessMethod())
			throw new ResponseException("С этой площадкой не связана система UCS Shelter!", false);
		
		if(ap.getExtUrl() == null || ap.getExtUrl().length() < 1)
			throw new ResponseException("На этой площадке взаимодействие с UCS Shelter не настроено!", false);

		String room = request.getParameter("room");
		String birthdate = request.getParameter("birthdate");
		// The room must be 1 to 6 characters and the birth date at least 6. No format check is
		// made here; the Shelter server judges the values.
		if(room == null || room.length() < 1 || room.length() > 6 || birthdate == null || birthdate.length() < 6)
			throw new ResponseException("Неправильные данные!", true);

		log.debug("post " + getAccessMethod().name().toLowerCase() + " room=" + room + ", birthdate=" + birthdate + ", MAC=" + ci.getMac() + ", SHEL_URL='" + ap.getExtUrl() + "'");

		// 1. Ищем гостя и его профиль
		String err = null;

		try {
			ShelterClient shelterClient;
			String result;

			int j = ap.getExtUrl().indexOf(':');
			if(j == -1)
				throw new ResponseException("На этой площадке некорректно заданы параметры взаимодействия с UCS Shelter", false);

			shelterClient = new ShelterClient(ap.getExtUrl().substring(0, j), Utils.parseInt(ap.getExtUrl().substring(j + 1)), ap.getApiKey());

			// Ищем гостя
			Document document = shelterClient.createDocument("getguestreserv");
			shelterClient.addAttribute(document, "number", room);
			shelterClient.addAttribute(document, "gds", "WIF");
			shelterClient.addAttribute(document, "birthdate", birthdate);
			result = shelterClient.signAndSend(document);

			// A reply without a code attribute is treated as "guest not found" without parsing.
			if (result.contains("code=\"")) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External entities and external DTD loading are turned off before the server
				// reply is parsed.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder parser = factory.newDocumentBuilder();
				// The first 12 characters of the reply are dropped before the rest is parsed as
				// XML.
				Document res = parser.parse(new InputSource(new StringReader(result.substring(12))));

				// If the reply has no getguestreserv element, item(0) is null and getAttributes
				// throws; the generic catch below turns that into the timeout/error message.
				Node responseNode = res.getElementsByTagName("getguestreserv").item(0);
				NamedNodeMap m = responseNode.getAttributes();
				WnamProperties responseData = new WnamProperties();
				for(int i = 0; i < m.getLength(); i++)
					responseData.setProperty(m.item(i).getNodeName(), m.item(i).getNodeValue());

				if(responseData.containsKey("code")) {
					long leave_max = -1;
					long now = System.currentTimeMillis();
					// 25569 - это дней до 1970 года от 1899
					long join = ((long)Math.floor(Utils.parseDouble(responseData.getProperty("arrival")) - 25569)) * 86400;
					long leave = ((long)Math.floor(Utils.parseDouble(responseData.getProperty("departure")) - 25569)) * 86400;

					// now is in milliseconds, so it is divided by 1000 to compare with the second
					// values. Adding 86399 lets the guest in until the last second of the
					// departure day.
					if(join <= now / 1000 && now / 1000 <= leave + 86399) leave_max = leave;

					if(leave_max == -1)
						err = "Гость не зарегистрирован для проживания сейчас";
					else {
						// A customer already bound to this MAC is reused. A null from
						// createCustomer means the user limit is reached, which is thrown rather
						// than returned.
						Customer c = customerManager.findByMac(ci.getMac());
						if(c == null) {
							c = customerHandler.createCustomer(ci.getMac(), ci.getIp(), "", getAccessMethod().name(),
								responseData.getProperty("email"), responseData.getProperty("fullname"), ci.getServer(), "", ci.getLang(), ap.isSetNoAd(), ci.getSite());
							if(c == null)
								throw new ResponseException(
									"Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
						}
						String meta = "Дата рождения: " + birthdate + ", язык: " + responseData.getProperty("langcode") +
								", ФИО: " + responseData.getProperty("fullname") +
								", комната: " + room +
								", ID брони: " + responseData.getProperty("code") +
								", E-mail: " + responseData.getProperty("email");
						// The guest's full name becomes the login, and '+' is removed from the
						// phone so only digits remain.
						c.setLogin(responseData.getProperty("fullname"));
						if(responseData.containsKey("phones"))
							c.setPhone(responseData.getProperty("phones").replace("+", ""));
						// The User-Agent part of the note is cut to 256 characters by abbreviate.
						c.setNote(meta + "\n" + StringUtils.abbreviate("User-Agent: " + request.getHeader("User-Agent"), 256));
						c.setLastValidateDate(System.currentTimeMillis());
						c.setSmsCode(getAccessMethod().name());
						ProfileStatus ps = new ProfileStatus();
						// The block expiry is the last second of the departure day, in
						// milliseconds. For example, leave = 1678838400 gives (1678838400 + 86399)
						// * 1000 = 1678924799000.
						leave_max = (leave_max + 86399) * 1000;
						ps.setWhen(leave_max);
						c.setBlock(ps);
						customerManager.update(c);
						// The entry is stored as a confirmed ENTER event, with the guest's login
						// as the phone field.
						SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), c.getLogin(), System.currentTimeMillis(), ci.getSite(),
							getAccessMethod().name(), getAccessMethod(), SmsDirection.ENTER);
						smsStat.setConfirmed(true);
						smsStatManager.create(smsStat);

						log.debug("postShelter identified: '" + c.getLogin() + "', room=" + room + ", code=" + responseData.getProperty("code"));
					}
				}
				else err = "Гость не найден (2)";
			}
			else err = "Гость не найден";
		} catch(ResponseException e) {
			// Rethrown unchanged so that configuration and limit errors keep their own messages
			// instead of falling into the generic catch below.
			throw e;
		} catch(Exception e) {
			// Any other failure ends up here and returns the same
			// generic message.
			log.error(e.toString());
			err = "Таймаут или ошибка взаимодействия с Shelter";
		}

		return(err);
	}

	@Override
	public AccessMethod getAccessMethod() {
		return AccessMethod.SHELTER;
	}
}
