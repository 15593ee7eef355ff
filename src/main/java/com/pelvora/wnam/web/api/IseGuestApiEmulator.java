/*
 * Imitates an ERS-style guest-user endpoint at /aoi/ise/ers/config/guestuser/ for PUT and POST
 * requests. It logs, at debug level, the username from a Basic Authorization header and the raw
 * request body. It then replies with HTTP 200 and a fixed XML error message. The reply does not
 * depend on anything in the request.
 */
package com.pelvora.wnam.web.api;

import com.pelvora.wnam.web.BaseController;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/aoi")
public class IseGuestApiEmulator extends BaseController {

  /**
   * The logger is named after Api, so this class's output appears under that logger's category.
   */
  protected static Logger log = LoggerFactory.getLogger(Api.class);

  @RequestMapping(method = { RequestMethod.PUT, RequestMethod.POST }, value = "/ise/ers/config/guestuser/")
  public ResponseEntity ise(
      HttpServletRequest request) {
    String authorization = request.getHeader("Authorization");
    // The "Basic" prefix check is case-sensitive. The credentials are decoded as UTF-8 and split
    // at the first colon only, so a password containing colons stays in one piece. Only the
    // username part is logged.
    if (authorization != null && authorization.startsWith("Basic")) {
      // Authorization: Basic base64credentials
      String base64Credentials = authorization.substring("Basic".length()).trim();
      // Invalid Base64 makes decode throw IllegalArgumentException, which is not caught here.
      byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
      String credentials = new String(credDecoded, Charset.forName("UTF-8"));
      // credentials = username:password
      final String[] values = credentials.split(":", 2);

      log.debug("auth=" + values[0]);

    }

    try {
      // The whole body is read and its lines are joined with the platform line separator. A read
      // failure is only printed, and the fixed reply is still sent.
      String req = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
      log.debug("req=\n" + req + "\n");
    } catch (IOException e) {
      e.printStackTrace();
    }

    String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n" +
        "<ns2:ersResponse xmlns:ns2='ers.ise.cisco.com' operation='GET-getAll-guestuser'>\n" +
        "<link type=\"application/xml\" href=\"https://<ISE-Admin-Node>:9060/ers/config/guestuser/\" rel=\"related\"/>\n"
        +
        "<messages>\n" +
        "<ns2:message type=\"ERROR\" code=\"Resource media type exception\">\n" +
        "<title>Wrong media type, check Accept request header.</title>\n" +
        "</ns2:message>\n" +
        "</messages></ns2:ersResponse>";
    HttpHeaders responseHeaders = new HttpHeaders();
    responseHeaders.setContentType(new MediaType("application", "vnd.com.cisco.ise.ers.ersresponse.1.0+xml"));
    // The content length is the UTF-8 byte count, not the character count, so it matches the bytes
    // actually sent.
    byte[] data = response.getBytes(Charset.forName("UTF-8"));
    responseHeaders.setContentLength(data.length);

    return new ResponseEntity<>(data, responseHeaders, HttpStatus.OK);

  }
}
