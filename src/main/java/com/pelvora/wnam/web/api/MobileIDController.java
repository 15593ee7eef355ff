/*
 * Exposes the mobile ID endpoints under /api, each delegating to MobileIDServce. /jwks returns the
 * service's key set for GET or POST. /mobileid receives a callback with a bearer token and a body.
 * /push/{phone} starts an authorization request for a phone number with fixed message text.
 */
package com.pelvora.wnam.web.api;

import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.megalabs.Jwks;
import com.pelvora.wnam.services.megalabs.MobileIDServce;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class MobileIDController {

  private Logger log = LoggerFactory.getLogger(getClass());

  @Autowired
  private MobileIDServce mobileIDServce;

  @RequestMapping(method={RequestMethod.POST, RequestMethod.GET}, value="/jwks")
  public Jwks getJwks() {
    return mobileIDServce.getJwks();
  }

  @PostMapping("/mobileid")
  public void auth(@RequestBody String body,
                   @RequestHeader(name="Authorization") String authorization
  ) throws IOException, WnamException{
    log.debug("MobileID Response: {}", body);
    // The header is split on single spaces and the scheme is compared case-insensitively. "Bearer
    // abc" passes the token "abc", and any parts after the second are ignored. A header without a
    // space, or with another scheme, raises WnamException.
    String[] tokenParts = authorization.split(" ");
    if( tokenParts.length >= 2 && "bearer".equalsIgnoreCase(tokenParts[0]) ) {
      mobileIDServce.authResponse(tokenParts[1], body);
    } else {
      throw new WnamException("Authorization token invalid");
    }
  }

  @GetMapping("/push/{phone}")
  public void sendPush(@PathVariable String phone) throws WnamException {
    // The message text sent with the request is fixed and does not depend on the caller.
    mobileIDServce.authRequest(phone, "Test authorization");
  }


}
