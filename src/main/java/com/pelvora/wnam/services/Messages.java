/*
 * Gives static access to Spring's MessageSource: the constructor stores the injected source in a
 * static field, so getString works anywhere once this bean exists.
 */
package com.pelvora.wnam.services;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Service;

@Service
public class Messages {

	private static MessageSource messageSource;

	@Autowired
	public Messages(MessageSource messageSource) {
		Messages.messageSource = messageSource;
	}

	/**
	 * A null lang passes a null locale. A missing key comes back wrapped in exclamation marks, so
	 * "title" gives "!title!".
	 */
	public static String getString(String key, String lang) {
		try {
			Locale locale = lang != null ? new Locale(lang) : null;
			return messageSource.getMessage(key, null, locale);
		} catch(NoSuchMessageException e) {
			return '!' + key + '!';
		}
	}
}
