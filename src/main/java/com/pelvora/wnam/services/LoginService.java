/*
 * Contract for logging a customer in for a connection and request URL, with shared results: both
 * success constants answer 202 ACCEPTED, and failure answers 406 NOT_ACCEPTABLE.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.services.connection.ConnectionInfo;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public interface LoginService {

	/**
	 * The two success values have the same status, so only a reference comparison tells them
	 * apart.
	 */
	public ResponseEntity<byte[]> SUCCESS_LOGIN_AT_NAS = new ResponseEntity<byte[]>(HttpStatus.ACCEPTED);
	public ResponseEntity<byte[]> SUCCESS_REDIRECT = new ResponseEntity<byte[]>(HttpStatus.ACCEPTED);
	public ResponseEntity<byte[]> FAILURE = new ResponseEntity<byte[]>(HttpStatus.NOT_ACCEPTABLE);

	public ResponseEntity<byte[]> login(Customer c, ConnectionInfo ci, String requestUrl) throws ResponseException;
}
