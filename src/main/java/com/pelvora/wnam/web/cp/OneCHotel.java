/*
 * Checks a portal guest against a 1C hotel service using the room plus either a birthdate or a
 * last name, then grants access to the device. handleRequest validates the site settings and the
 * input and calls request, which sends one GET carrying the site's API key and maps the Success
 * field of the reply to 1, 0 or -1. On 1, the Customer keyed by MAC is found or created, its login
 * and note are filled in, it is saved, and a confirmed ENTER SmsStat is recorded. The method
 * returns null on success, or an error text.
 */
package com.pelvora.wnam.web.cp;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.documents.AuthParams;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.SmsStatManager;
import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OneCHotel implements HotelHandler {
    private final Logger log = LoggerFactory.getLogger(getClass());
    @Autowired
    private CustomerManager customerManager;
    @Autowired
    private CustomerHandler customerHandler;
    @Autowired
    private SmsStatManager smsStatManager;

    @Override
    public String handleRequest(HttpServletRequest request, ConnectionInfo ci, AuthParams ap) throws ResponseException {
        if (ap.getMethod() != getAccessMethod()) {
            throw new ResponseException("С этой площадкой не связана система 1С Отель!", false);
        }

        // An endpoint URL and an API key are both required, because request sends the key as its
        // token.
        if (StringUtils.isEmpty(ap.getExtUrl()) || !ap.getExtUrl().startsWith("http") || StringUtils.isEmpty(ap.getApiKey())) {
            throw new ResponseException("На этой площадке взаимодействие с 1С Отель не настроено!", false);
        }

        String room = request.getParameter("room");
        String birthdate = request.getParameter("birthdate");
        String lastname = request.getParameter("lastname");
        // Room must be 1 to 6 characters. A given birthdate must be exactly 10 characters and a
        // given lastname at least 2, and at least one of the two must be present; for example
        // "01.02.1990" with no lastname passes.
        if (room == null || room.length() < 1 || room.length() > 6
                || (!StringUtils.isEmpty(birthdate) && birthdate.length() != 10)
                || (!StringUtils.isEmpty(lastname) && lastname.length() < 2)
                || StringUtils.isEmpty(birthdate) && StringUtils.isEmpty(lastname)) {
            throw new ResponseException("Неправильные авторизационные данные!", true);
        }

        log.debug("post " + (getAccessMethod().name()).toLowerCase() + " room=" + room + ", birthdate=" + birthdate + ", lastname='" + lastname + "', MAC=" + ci.getMac() + ", 1C_URL='" + ap.getExtUrl() + "'");

        String err = null;

        // The result -1 covers timeouts and any other failure in request, so every error shows as
        // a timeout.
        int result = request(ap, room, birthdate, lastname);
        if (result == -1) { //timeout
            err = "Таймаут взаимодействия с 1С Отель";
        } else if (result == 0) {
            err = "Гость не найден";
        } else {
            Customer c = customerManager.findByMac(ci.getMac());
            // When no lastname was given, this room-based label becomes the new customer's name,
            // and it is later extended into the note text.
            String id = "Гость из 1С Отель, комната: " + room;

            if (c == null) {
                // The literal "ONECHOTEL" matches getAccessMethod().name().
                c = customerHandler.createCustomer(
                        ci.getMac(),
                        ci.getIp(),
                        "",
                        "ONECHOTEL",
                        ci.getEmail(),
                        StringUtils.isEmpty(lastname) ? id : lastname,
                        ci.getServer(),
                        "",
                        ci.getLang(),
                        ap.isSetNoAd(),
                        ci.getSite());
                if (c == null) {
                    throw new ResponseException("Доступ запрещён из-за превышения лимита на число пользователей в системе", false);
                }
            }

            // The login is the lastname, or a fixed label, plus the room; for example lastname L
            // and room "12" give "L, к.12".
            c.setLogin(((Utils.isData(lastname) ? lastname : "1С_Отель") + ", к." + room));

            if (Utils.isData(lastname)) id += ", фамилия: " + lastname;
            if (Utils.isData(birthdate)) id += ", д.р.: " + birthdate;
            c.setNote(id + "\n" + StringUtils.abbreviate("User-Agent: " + request.getHeader("User-Agent"), 256));
            c.setLastValidateDate(System.currentTimeMillis());
            // Unlike Edelweiss, this method sets no validation expiry and does not reset the block
            // status.
            c.setSmsCode(getAccessMethod().name());
            customerManager.update(c);

            // The login is recorded as a confirmed ENTER entry for this site and access method.
            SmsStat smsStat = new SmsStat(ci.getIp(), ci.getMac(), c.getLogin(), System.currentTimeMillis(), ci.getSite(), getAccessMethod().name(), getAccessMethod(), SmsDirection.ENTER);
            smsStat.setConfirmed(true);
            smsStatManager.create(smsStat);

            log.debug("postOneCHotel identified: " + ci.getMac() + ", identity='" + id + "'");
        }

        // null signals success; any non-null value is a message for the guest.
        return err;
    }

    @Override
    public AccessMethod getAccessMethod() {
        return AccessMethod.ONECHOTEL;
    }

    /**
     * Returns 1 when Success is true, 0 when it is false, and -1 when Success is missing or any
     * exception occurs.
     */
    private int request(AuthParams ap, String room, String birthdate, String lastname) {
        // Starting at -1 means any exception before the assignments below is reported as a
        // timeout.
        int ret = -1;
        HttpGet get = null;
        CloseableHttpClient client = null;

        try {
            client = Utils.createCloseableHttpClient(5000);

            // The site's ExtUrl is used as the full endpoint, and the API key is appended as the
            // token without URL encoding.
            String url = ap.getExtUrl() + "?token=" + ap.getApiKey() + "&room=" + URLEncoder.encode(room, "UTF-8");
            // When Utils.isData accepts the birthdate, only DateOfBirth is sent and the lastname
            // is ignored.
            if (Utils.isData(birthdate))
                url += "&DateOfBirth=" + URLEncoder.encode(reformat(birthdate), "UTF-8");
            else
                url += "&LastName=" + URLEncoder.encode(lastname, "UTF-8");

            get = new HttpGet(url);
            get.addHeader("Accept", "application/json");
            HttpResponse response = client.execute(get);

            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }

            // The body is read line by line and joined without separators before being parsed as a
            // document.
            DBObject o = BasicDBObject.parse(result.toString());
            // A Success value that is not a Boolean throws ClassCastException, which the catch
            // turns into -1.
            Boolean o1 = (Boolean) o.get("Success");
            if (o1 == null)
                ret = -1;
            else if (!o1)
                ret = 0;
            else
                ret = 1;
        } catch (Exception e) {
            log.error(e.toString());
        } finally {
            // releaseConnection runs even after an exception, before the per-call client is
            // closed.
            if (get != null) {
                get.releaseConnection();
            }
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ex) {
                    log.error(ex.toString());
                }
            }
        }

        return ret;
    }

    // dd.MM.yyyy -> yyyyMMdd
    private String reformat(String birthdate) {
        // Example: "01.02.1990" splits into three parts and gives "19900201".
        String[] s = birthdate.split("\\.");
        // Input without exactly three dot-separated parts yields an empty string, which is then
        // sent as an empty DateOfBirth.
        if (s.length != 3) return "";
        return s[2] + s[1] + s[0];
    }
}
