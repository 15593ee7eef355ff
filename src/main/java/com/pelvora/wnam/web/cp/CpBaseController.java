/*
 * Base for captive portal controllers: a ResponseException thrown by a handler in a subclass is
 * turned into a portal page built from the exception's message, connection and repeat flag.
 */
package com.pelvora.wnam.web.cp;

import com.pelvora.wnam.services.ResponseException;
import com.pelvora.wnam.web.BaseController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

public class CpBaseController extends BaseController {

	@Autowired
	protected PageGenerator pageGenerator;

	@ExceptionHandler(ResponseException.class)
	public ResponseEntity<byte[]> handleResponseException(ResponseException e) {
		return pageGenerator.generateResponseCi(e.getMessage(), e.getCi(), e.isRepeat());
	}
}
