/*
 * Checks a ticket against a remote service before granting access. checkTicket sends ticket,
 * surname, MAC and IP as query parameters, parses the JSON reply into CheckTicketResponse, and
 * then applies a local time window from the ticket settings in SettingsManager. Every rejection
 * surfaces as WnamException. init must run first, because it sets the URL and the RestTemplate
 * that checkTicket uses.
 */
package com.pelvora.wnam.services.authticket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.CheckTicketSettings;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.manager.SettingsManager;
import com.pelvora.wnam.utils.RestUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthByTicketService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AppParameterManager env;

    @Autowired
    private SettingsManager settingsManager;

    private RestTemplate restTemplate;

    private ObjectMapper objectMapper = new ObjectMapper();

    private String url;

    @PostConstruct
    void init() {
        // Read once at startup; every checkTicket call reuses this URL and the template built
        // below.
        url = env.getProperty("check_ticket_url");
        String user = env.getProperty("check_ticket_user");
        String password = env.getProperty("check_ticket_password");
        restTemplate = RestUtils.createRestTemplate(user, password);
    }

    public void checkTicket(String ticket, String surname, String mac, String ip) throws WnamException {

        // The surname is upper-cased and MAC colons become dashes, e.g. "aa:bb:cc:dd:ee:ff"
        // becomes "aa-bb-cc-dd-ee-ff". Each value is then form-encoded, so a space is sent as "+".
        String responseStr = restTemplate.getForObject(
                URI.create(url + "?ticket=" + encodeParam(ticket) + "&surname=" + encodeParam(surname.toUpperCase())
                        + "&mac=" + encodeParam(mac.replace(":", "-"))
                        + "&ip=" + encodeParam(ip)),
                String.class);

        log.debug("Check ticket: {}", responseStr);

        CheckTicketResponse response;
        try {
            response = objectMapper.readValue(responseStr, CheckTicketResponse.class);
        } catch (IOException e) {
            throw new WnamException("Failed to parse json", e);
        }

        // A reply that parsed but reports failure aborts with the remote error text; the time
        // window is checked only after success.
        if (!response.isSuccess()) {
            throw new WnamException(response.getError());
        }

        // Дополнительно проверим, что время действия билета корректно
        checkTicketTime(response);
    }

    /**
     * A null value is sent as the literal text "null", not as an empty parameter. Every Java
     * platform must support UTF-8, so the catch is not expected to run.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkTicketTime(CheckTicketResponse response) throws WnamException {
        Settings settings = settingsManager.find();
        CheckTicketSettings ticketSettings = settings.getCheckTicketSettings();
        // A missing or false checkTicket flag, or absent ticket settings, rejects the ticket even
        // after the remote check passed.
        if (settings.getCheckTicket() == null || !settings.getCheckTicket() || ticketSettings == null) {
            throw new WnamException("Авторизация по билетам отключена");
        }

        // Проверяем время отправления
        if (response.getDepartureDateTime() != null &&
                System.currentTimeMillis() < (response.getDepartureDateTime().getTime() -
                        ((long) ticketSettings.getHoursBeforeTrip() * 60 * 60 * 1000))) {
            // Access opens hoursBeforeTrip before departure: with departure at 12:00 and 2 hours,
            // calls before 10:00 end here. The long cast keeps hours times 3,600,000 from
            // overflowing int above about 596 hours. A null departure skips the check.
            throw new WnamException("Время действия билета еще не наступило");
        }

        // Проверяем время прибытия
        if (response.getArrivalDateTime() != null &&
                System.currentTimeMillis() > (response.getArrivalDateTime().getTime() +
                        ((long) ticketSettings.getHoursAfterTrip() * 60 * 60 * 1000))) {
            // Access closes hoursAfterTrip after arrival: with arrival at 18:00 and 3 hours it
            // ends at 21:00. A null arrival leaves the end open.
            throw new WnamException("Время действия билета истекло");
        }
    }

}
