/*
 * Checks a captive-portal guest against an Edelweiss hotel service using room number and birth
 * date, then grants network access to the device. handleRequest validates the site settings and
 * the form input. It then calls getPerson to resolve a guest id and getPersonData to fetch the
 * guest's record with its hotel visits; both send a signed GET through reqestEdelweiss, which
 * returns the parsed JSON. If a visit spans the current time, the Customer keyed by the device MAC
 * is found or created, filled in, saved with an expiry at the end of the leave day, and a
 * confirmed ENTER SmsStat is recorded. The method returns null on success, or an error text for
 * the portal to show.
 */
package com.pelvora.wnam.web.cp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.ProfileStatus;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.DateUtils;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Edelweiss implements HotelHandler
{
    private Logger log = LoggerFactory.getLogger(getClass());
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private CustomerHandler customerHandler;
    @Autowired
    private SmsStatManager smsStatManager;

    /**
     * Returns the guest id from /api/get/guest. It returns 0 when the reply is missing or has no
     * usable id, and -1 only when reqestEdelweiss throws WnamException, which it does on a connect
     * timeout; handleRequest reports -1 as a timeout.
     */
    private int getPerson(String extUrl, String room, String birthdate)
    {
        // The token hashes the raw, unencoded room and birthdate plus a fixed suffix, so the
        // service must build the same string; changing this format or the order of its pieces
        // breaks the check on the service side.
        String t = "room=" + room + "bdy=" + birthdate + "_TOKEN_SALT_PLACEHOLDER";
        String req = extUrl + "/api/get/guest?room=" + encode(room) + "&bday=" + encode(birthdate) + "&token=" + Utils.printMD5(t);

        try {
            JsonNode jo = reqestEdelweiss(req);
            if (jo == null)
                return 0;
            JsonNode id = jo.get("id");
            if (id == null || id.isNull())
                return 0;
            // asInt yields 0 for a value that is not numeric, so such a reply is reported as guest
            // not found.
            return id.asInt();
        }
        catch (WnamException x) {
            return -1;
        }
    }

    /**
     * UTF-8 is a charset every JVM must support, so the checked exception is only rethrown
     * unchecked to keep callers simple.
     */
    private static String encode(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the full guest record for an id from /api/get/guestdata; any failure in the request
     * gives null, which handleRequest reports as a timeout.
     */
    private JsonNode getPersonData(String extUrl, int personId)
    {
        // The token includes today's date in DateUtils format instead of room and birthdate, so
        // the service verifies it against its own current date.
        String dt = DateUtils.getDateFormat().format(new Date(System.currentTimeMillis()));
        String t = "id=" + personId + "dt=" + dt + "_TOKEN_SALT_PLACEHOLDER";
        String req = extUrl + "/api/get/guestdata?id=" + personId + "&token=" + Utils.printMD5(t);

        try {
            return reqestEdelweiss(req);
        } catch (WnamException e) {
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Configuration problems throw ResponseException with false, and bad user input throws it with
     * true; lookup outcomes are returned as text, not thrown.
     */
    @Override
    public String handleRequest(HttpServletRequest request, ConnectionInfo ci, AuthParams ap) throws ResponseException {
        if (ap.getMethod() != getAccessMethod())
            throw new ResponseException("С этой площадкой не связана система Edelweiss!", false);

        if (ap.getExtUrl() == null || !ap.getExtUrl().startsWith("http"))
            throw new ResponseException("На этой площадке взаимодействие с Edelweiss не настроено!", false);

        String room = request.getParameter("room");
        String birthdate = request.getParameter("birthdate");
        // Room must be 1 to 6 characters and birthdate at least 6; the birthdate format itself is
        // not checked here and is passed to the service as typed.
        if (room == null || room.length() < 1 || room.length() > 6 || birthdate == null || birthdate.length() < 6)
            throw new ResponseException("Неправильные данные!", true);
        log.debug("post " + (getAccessMethod().name()).toLowerCase() + " room=" + room + ", birthdate=" + birthdate + ", MAC=" + ci.getMac() + ", EDEL_URL='" + ap.getExtUrl() + "'");

        String err = null;
        int personId = getPerson(ap.getExtUrl(), room, birthdate);
        if (personId == -1) { //timeout
            err = "Таймаут взаимодействия с Edelweiss";
        }
        else

        if (personId == 0) {
            err = "Гость не найден";
        }
        else {
            JsonNode personInfo = getPersonData(ap.getExtUrl(), personId);
            if (personInfo == null) {
                err = "Таймаут взаимодействия с Edelweiss";
            }
            else

            if (personInfo.get("code").isNull()) {
                err = "Гость не зарегистрирован для проживания";
            }
            else {
                // client_data carries the personal fields used below as well as the hotel_visits
                // array.
                JsonNode clientData = personInfo.get("client_data");
                JsonNode hotelData = clientData.get("hotel_visits");
                // -1 means no current visit; the loop overwrites it for each matching visit, so
                // the last matching visit in array order wins.
                long leave_max = -1;
                long now = System.currentTimeMillis();
                ObjectMapper mapper = new ObjectMapper();
                for (JsonNode v : hotelData) {
                    try {
                        // Each visit arrives as a JSON-encoded string, so it is parsed a second
                        // time into its own tree.
                        JsonNode vv = mapper.readValue(v.asText(), JsonNode.class);
                        // Join and leave dates are parsed with the same DateUtils format used for
                        // the guestdata token.
                        long join = DateUtils.getDateFormat().parse(vv.get("join_date").asText()).getTime();
                        long leave = DateUtils.getDateFormat().parse(vv.get("leave_date").asText()).getTime();
                        // Both bounds are inclusive, so a visit whose join time equals now already
                        // counts.
                        if (join <= now && now <= leave) {
                            leave_max = leave;
                        }
                    } catch (ParseException e) {
                        // A visit with an unparsable date is logged and skipped, while the other
                        // visits are still checked.
                        log.error(e.toString());
                    } catch (IOException e) {
                        log.error(e.toString());
                        // A visit string that is not valid JSON aborts the whole request instead
                        // of skipping that visit.
                        throw new ResponseException(e.toString(), false);
                    }

                }
                if (leave_max == -1) {
                    err = "Гость не зарегистрирован для проживания сейчас";
                }
                else {
                    // Customers are keyed by device MAC, so a returning device reuses and
                    // overwrites its existing record.
                    Customer c = customerManager.findByMac(ci.getMac());
                    if (c == null) {
                        c = customerHandler.createCustomer(
                            ci.getMac(),
                            ci.getIp(),
                            "",
                            getAccessMethod().name(),
                            ci.getEmail(),
                            clientData.get("fio").asText(),
                            ci.getServer(),
                            "",
                            ci.getLang(),
                            ap.isSetNoAd(),
                            ci.getSite());
                        // createCustomer returning null is treated as the user limit being
                        // reached, per the message.
                        if (c == null)
                            throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
                    }

                    // Identity details from client_data, the room and the guest id are kept only
                    // as note text on the customer.
                    String meta = "Дата рождения: " + clientData.get("birth_date").asText()
                        + ", гражданство:" + clientData.get("citizenship").asText()
                        + ", документ: " + clientData.get("identity_document_type").asText() + " "
                        + clientData.get("identity_document_ser").asText() + "№" + clientData.get("identity_document_num").asText()
                        + " выдан " + clientData.get("identity_document_place").asText() + " дата " + clientData.get("identity_document_date").asText()
                        + ", комната:" + room + ", ID гостя:" + personId;

                    c.setLogin(clientData.get("fio").asText());
                    // abbreviate caps the User-Agent line at 256 characters, including its
                    // ellipsis.
                    c.setNote(meta + "\n" + StringUtils.abbreviate("User-Agent: " + request.getHeader("User-Agent"), 256));
                    c.setLastValidateDate(System.currentTimeMillis());
                    // A fixed marker is stored in the SMS code field, since no code was sent for
                    // this method.
                    c.setSmsCode("EDELWEISS");
                    // valid until the last second of the leave day
                    leave_max = leave_max + (24 * 3600 - 1) * 1000L;
                    // Example: a leave date parsed to time L expires at L + 86,399,000 ms, which
                    // is 23:59:59 that day if the format carries no time of day.
                    c.setValidationExpiresDate(leave_max);
                    // Any previous block is replaced by a fresh ProfileStatus whose time is 0.
                    ProfileStatus ps = new ProfileStatus();
                    ps.setWhen(0L);
                    c.setBlock(ps);
                    // The customer is saved before the statistics entry, so a failure while
                    // creating the SmsStat still leaves the device authorized.
                    customerManager.update(c);

                    // The login is recorded as a confirmed ENTER entry for this site and access
                    // method.
                    SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), c.getLogin(), System.currentTimeMillis(), ci.getSite(), getAccessMethod().name(), getAccessMethod(), SmsDirection.ENTER);
                    smsStat.setConfirmed(true);
                    smsStatManager.create(smsStat);

                    log.debug("postEdelweiss identified: '" + c.getLogin() + "' until " + DateUtils.getDateTimeFormat().format(new Date(leave_max)));
                }
            }
        }
        // null signals success; any non-null value is a message for the guest.
        return err;
    }
    @Override
    public AccessMethod getAccessMethod() {
        return AccessMethod.EDELWEISS;
    }

    /**
     * Sends a GET and parses the body as JSON. A connect timeout becomes WnamException, while any
     * other failure is logged and gives null. The response and the client are closed in finally on
     * every path.
     */
    private JsonNode reqestEdelweiss(String req) throws WnamException
    {
        CloseableHttpResponse responseLogin = null;
        CloseableHttpClient client = null;
        try {
            HttpGet get = new HttpGet(req);
            RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setConnectTimeout(2000) //Determines the timeout until a connection is established.
                .setSocketTimeout(1000) //Sets the socket timeout (SO_TIMEOUT) in milliseconds, which is the timeout for waiting for data or, put differently, a maximum period inactivity between two consecutive data packets).
                .setConnectionRequestTimeout(1000) //Returns the timeout in milliseconds used when requesting a connection from the connection manager.
                .build();

            // A new client is created for each call and closed in finally, so no connections are
            // shared between requests.
            client = Utils.createCloseableHttpClient(1000);
            responseLogin = client.execute(get);

            HttpEntity entity = responseLogin.getEntity();
            BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jo = mapper.readValue(br, JsonNode.class);
            // Consuming the entity reads out what remains of the body before the response is
            // closed.
            EntityUtils.consume(entity);
            return jo;
        } catch (ConnectTimeoutException x) {
                throw new WnamException("Edelweiss timeout");
        }
        catch (Exception e) {
            log.error(e.toString());
        }
        finally {
            // The response is closed before its client, and each close failure is only logged so
            // the other close still runs.
            if (responseLogin != null)
                try {
                    responseLogin.close();
                } catch (IOException e) {
                    log.error(e.toString());
                }
            if (client != null)
                try {
                    client.close();
                } catch (IOException e) {
                    log.error(e.toString());
                }
        }
        return null;
    }
}
