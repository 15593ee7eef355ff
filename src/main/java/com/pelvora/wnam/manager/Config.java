/*
 * At startup, reads the comma-separated languages parameter and adds each trimmed entry of two or
 * three characters to PageContainer.LANGUAGES.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.PageContainer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Config
{
	@Autowired
	AppParameterManager env;

	@PostConstruct
	public void init()
	{
		String languages = env.getProperty("languages");

		if (languages != null && !languages.isEmpty()) {
			String[] langs = languages.split(",");

			for (String l : langs) {
				l = l.trim();

				// For "en, ru ,deu,e" this adds en, ru and deu; e is skipped.
				if (l.length() >= 2 && l.length() <= 3) {
					PageContainer.LANGUAGES.add(l);
				}
			}
		}
	}
}
