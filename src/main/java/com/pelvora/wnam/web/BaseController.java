/*
 * Shared base for the web controllers. It turns exceptions thrown by handler methods into HTML
 * error responses and finds the logged-in web user. It also builds a Spring Data Pageable from the
 * request parameters start, length and the indexed order[i][column] and order[i][dir], streams CSV
 * downloads, checks passwords against configurable rules and resolves the request language.
 * getPageable maps column indexes through getFields, so a subclass that sends order parameters
 * must override getFields.
 */
package com.pelvora.wnam.web;

import com.mongodb.MongoException;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.documents.PasswordRules;
import com.pelvora.wnam.exceptions.UnauthorizedException;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.services.security.SecurityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.HtmlUtils;

public class BaseController {
	
	/**
	 * getClass() names the logger after the concrete subclass, so log lines show which controller
	 * wrote them.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Being inherited, this handler covers every exception from the handler methods of each
	 * subclass controller.
	 */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<String> handleException(Exception ex) {
		// WnamException messages go out as a bare escaped body through error(), not wrapped in the
		// HTML page.
		if (ex instanceof WnamException)
			return error(ex);
		// When the message is null or the literal text "null", toString() would show only the
		// class name, so a fixed pointer to the log file is used instead.
		String msg = (ex.getMessage() != null && !"null".equals(ex.getMessage())) ? ex.toString() : "Подробности приведены в wnam.log";
		// Only the message is logged here, without a stack trace, and no body is written.
		if (ex instanceof ClientAbortException) { // клиент оборвал соединение, ничего не возвращаем
			log.debug("handleException: " + msg);
			return null;
		}
		// Any other exception is logged with its stack trace and rendered as a 500 HTML page.
		log.debug("handleException: " + msg, ex);
		return errorH3("Ошибка обработки запроса", msg);
	}
	
	/**
	 * Only the exception and its direct cause are checked for MongoException, and a match gets
	 * fixed advice text. Every other message is HTML-escaped.
	 */
	protected String getErrorMessage(Exception e) {
		if (e instanceof MongoException || e.getCause() instanceof MongoException) {
			return "Нет соединения с mongodb. Перезапустите сервис mongod.";
		}
		return HtmlUtils.htmlEscape(e.getMessage());
	}
	
	/**
	 * The status is 401 for UnauthorizedException and 500 for everything else. The body is just
	 * the escaped message, sent as UTF-8 HTML.
	 */
	protected ResponseEntity<String> error(Exception ex) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders
				.setContentType(new MediaType("text", "html", Charset.forName("UTF-8")));
		HttpStatus status = (ex instanceof UnauthorizedException) ? HttpStatus.UNAUTHORIZED : HttpStatus.INTERNAL_SERVER_ERROR;
		String msg = HtmlUtils.htmlEscape(ex.getMessage());
		return new ResponseEntity<String>(msg, responseHeaders, status);
	}
	
	/**
	 * Only the message is escaped. The title goes into the h3 unescaped, so callers must pass
	 * plain text. The status is always 500.
	 */
	private ResponseEntity<String> errorH3(String title, String message) {
		message = HtmlUtils.htmlEscape(message);
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(new MediaType("text", "html", Charset.forName("UTF-8")));
		String response = "<html><title>WNAM Hotspot login message</title><head>"
          + "<meta http-equiv='pragma' content='no-cache'>"
          + "<link href='/css/sms.css' rel='stylesheet'>"
          + "</head>"
          + "<body style='background-color: #eee;'><div style='position: absolute; text-align: center; width: 500px; height: 300px; "
      		+ "left: 50%; top: 50%; margin-left: -250px; margin-top: -150px;'><h3>" + title + "</h3><pre>" + message + "</pre></div></body></html>";
		return new ResponseEntity<String>(response, responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	/**
	 * With no principal this throws ACCESS_DENIED, which handleException then returns through
	 * error().
	 */
	protected WebInterfaceUser getWebInterfaceUser() throws WnamException {
		WebInterfaceUser p = SecurityUtils.principal();
		if (p == null) {
			throw new WnamException(WnamException.ACCESS_DENIED);
		}
		return p;
	}
	
	/**
	 * This method sort pageable by multisort.
	 *
	 * @param request - a request containing paging and order parameters.
	 * @return Pageable for page.
	 */
	protected Pageable getPageable(HttpServletRequest request) {
		// A missing or non-numeric start or length throws NumberFormatException, and that ends up
		// as a 500 page.
		int first = Integer.parseInt(request.getParameter("start"));
		int count = Integer.parseInt(request.getParameter("length"));
		Sort.Direction direction = Sort.Direction.ASC;
		String[] sortField = null;
		// This loop counts consecutive order[c][column] parameters from 0 and stops at the first
		// gap. For example, order[0] and order[1] present give c=2.
		int c = 0;
		String o = request.getParameter("order[" + c + "][column]");
		while (o != null) {
			c++;
			o = request.getParameter("order[" + c + "][column]");
		}
		if (c > 0) {
			int i = 0;
			sortField = new String[c];
			// The direction is read only from order[0][dir] and applied to all sort fields.
			boolean desc = "desc".equalsIgnoreCase(request.getParameter("order[" + i + "][dir]"));
			direction = desc ? Sort.Direction.DESC : Sort.Direction.ASC;
			o = request.getParameter("order[" + i + "][column]");
			while (o != null) {
				int n = Integer.parseInt(o);
				// A column index picks its property from getFields(). For example,
				// order[1][column]=3 gives sortField[1]=getFields()[3].
				sortField[i] = getFields()[n];
				i++;
				o = request.getParameter("order[" + i + "][column]");
			}
		}
		Pageable page;
		if (sortField != null) {
			// The page index comes from integer division. For example, start=25 and length=10 give
			// page 2 of size 10.
			page = PageRequest.of(first / count, count, direction, sortField);
		} else
			page = PageRequest.of(first / count, count);
		return page;
	}

	/**
	 * Subclasses return the sort property names in table column order.
	 */
	protected String[] getFields() {
		return null;
	}
	
	/**
	 * The CSV is encoded as UTF-8, and three BOM bytes are written ahead of it.
	 */
	protected void exportToCSV(StringBuilder sb, String filename, HttpServletResponse response) throws IOException {
		byte[] buf = sb.toString().getBytes(Charset.forName("UTF-8"));
        response.setContentType("text/csv");
		// The +3 counts the three BOM bytes written before buf.
		response.setContentLength(buf.length + 3);
        response.setHeader("Content-Disposition","attachment; filename=\"" + filename + "\"");
        OutputStream outStream = response.getOutputStream();
        // UTF-8 BOM
        outStream.write(0xEF);
        outStream.write(0xBB);
        outStream.write(0xBF);
        outStream.write(buf);
		outStream.close();
	}
	
	/**
	 * Null rules skip all checks, and each rule that is null or false is skipped too. The first
	 * failing check throws a WnamException whose message is meant for the user. The order is
	 * length, digits, special symbols, mixed case.
	 */
	void validatePassword(String password, PasswordRules pr) throws WnamException {
		if (pr == null) {
			return;
		}
		if (pr.getMinLength() != null) {
			if (password.length() < pr.getMinLength()) {
				throw new WnamException("Пароль должен быть не менее " + pr.getMinLength() + " символов");
			}
		}
		if (pr.getNeedNumbers() != null && pr.getNeedNumbers()) {
			// matches() must cover the whole string, so the lazy .*? groups on each side turn this
			// into "contains at least one digit".
			if (!password.matches("(.*?)(\\d+?)(.*?)")) {
				throw new WnamException("Пароль должен содержать цифры");
			}
		}
		if (pr.getNeedSpecSymbol() != null && pr.getNeedSpecSymbol()) {
			// This uses the same "contains at least one" form, over the listed punctuation set.
			if (!password.matches("(.*?)([.;'\"&\\?\\^:@#$%\\*\\-\\+\\=/\\\\|\\[\\]\\{\\}\\(\\)\\!<>]+?)(.*?)")) {
				throw new WnamException("Пароль должен содержать спецсимволы");
			}
		}
		if (pr.getNeedSmallLargeSymbol() != null && pr.getNeedSmallLargeSymbol()) {
			// A password equal to its own lower- or upper-case form fails. For example, "abc1" is
			// rejected, "aB1" passes, and "123" fails because it equals both.
			if (password.equals(password.toLowerCase()) || password.equals(password.toUpperCase())) {
				throw new WnamException("Пароль должен содержать большие и маленькие буквы");
			}
		}
	}
	
    /**
     * Returns the language code of the locale chosen by the request's LocaleResolver, for example
     * "ru".
     */
    protected String getLanguage(HttpServletRequest request) {
    	LocaleResolver localeResolver = RequestContextUtils.getLocaleResolver(request);
    	return localeResolver.resolveLocale(request).getLanguage();
    }
}
