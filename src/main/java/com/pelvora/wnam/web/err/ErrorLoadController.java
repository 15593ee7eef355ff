/*
 * Serves a database-outage error page and a check endpoint that pings MongoDB and, once the ping
 * succeeds, asks the servlet container's manager text interface to reload the application. The
 * reload uses admin credentials from the application parameters. It targets the same scheme, local
 * host name and port the check request came in on. Any failure, whether the ping, a missing admin
 * user or the HTTP call, becomes a "fail" body with status 500.
 */
package com.pelvora.wnam.web.err;

import com.pelvora.wnam.manager.AppParameterManager;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;

@Controller
@RequestMapping("/wnam/err")
public class ErrorLoadController {
	/**
	 * Logger keyed by the runtime class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private MongoDbFactory mongoDbFactory;

	@Autowired
	private AppParameterManager environment;
	
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, value = { "/index", "/home" })
	public String index() {
		// Logical view name, turned into the error page by the configured view resolver.
		return "error_load";
	}
	
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, value = "/check_connection")
	public ResponseEntity<String> check(HttpServletRequest request) {
		// A fresh template over the injected factory is built on each check, so no template state
		// is kept between calls.
		MongoTemplate mongoTemplate = new MongoTemplate(mongoDbFactory);
		try {
			// The ping command throws when the server can't be reached, which sends control
			// straight to the catch block.
			Document res = mongoTemplate.getDb().runCommand(new BsonDocument("ping", new BsonInt32(1)));
			log.info("Connection successful {}", res);
			// The reload runs inside the same try block, so a reachable database with a failed
			// reload still reports "fail".
			reloadApp(request);
			return new ResponseEntity<>("ok", HttpStatus.OK);
		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			log.error(e.getMessage());
			return new ResponseEntity<>("fail", HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Asks the servlet container's manager application to reload the web application.
	 */
	private void reloadApp(HttpServletRequest request) throws Exception {
		String adminName = environment.getProperty("admin_user");
		// A missing or empty admin user throws here, before any HTTP client is built; check turns
		// that into "fail".
		if (adminName == null || adminName.isEmpty())
			throw new Exception("Admin user not defined");
		String adminPass = environment.getProperty("admin_password");
		RestTemplate rest = new RestTemplate();
			
		CredentialsProvider provider = new BasicCredentialsProvider();
		// The credentials apply to any host, port and realm, so the client answers whatever
		// authentication challenge the manager sends.
		AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM);
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(adminName, adminPass);
		provider.setCredentials(scope, credentials);
		HttpClientBuilder client = HttpClientBuilder.create();
		client.setDefaultCredentialsProvider(provider);
		HttpComponentsClientHttpRequestFactory factory= new HttpComponentsClientHttpRequestFactory();
		factory.setHttpClient(client.build());
		rest.setRequestFactory(factory);
		rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		
		// address the connector on which the current request arrived
		URI url = new URI(request.getScheme(), null, request.getLocalName(), request.getLocalPort(),
				"/manager/text/reload", "path=/", null);
		try {
			rest.getForObject(url, String.class);
		} finally {
			// Closes the HTTP client built above even when the call throws.
			factory.destroy();
		}
	}
}
