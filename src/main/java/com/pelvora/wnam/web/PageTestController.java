/*
 * Accepts a form POST at test_page under both the /lk and /wnam prefixes and always answers 200 OK
 * with an empty body, whatever parameters are sent.
 */
package com.pelvora.wnam.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping({"/lk", "/wnam"})
public class PageTestController {

	@RequestMapping(method = RequestMethod.POST, value = "/test_page")
	public ResponseEntity<byte[]> postTestForm(HttpServletRequest request) {
		String requestId = request.getParameter("requestId");
		String mac = request.getParameter("mac");
		String phone = request.getParameter("phone");
		String ip = request.getParameter("ip");
		String site = request.getParameter("site");
		String lang = request.getParameter("lang");
		return new ResponseEntity<byte[]>(HttpStatus.OK);
	}

}
