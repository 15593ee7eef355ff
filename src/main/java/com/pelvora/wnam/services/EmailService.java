/*
 * Sends HTML mail over SMTP, using settings read once at startup from AppParameterManager.
 * sendEmail builds the message on the caller's thread, so a bad address is thrown to the caller.
 * Delivery then runs on a new thread, where a failure is only logged. getEmailWnamRef exposes a
 * configured reference with one trailing slash removed.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.utils.Utils;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailService {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private AppParameterManager env;

	private String smtpServer;
	private String smtpPort;
	private String smtpUser;
	private String smtpPassword;
	private String from;
	private String emailWnamRef;

	@PostConstruct
	public void init() {
		smtpServer = env.getProperty("smtp_server", "localhost");
		smtpPort = env.getProperty("smtp_port", "25");
		smtpUser = env.getProperty("smtp_user");
		smtpPassword = env.getProperty("smtp_password");
		from = env.getProperty("email_from");
		emailWnamRef = env.getProperty("email_wnam_ref");
		// Only one slash is dropped, so "a/b/" becomes "a/b" and "a/b//" becomes "a/b/".
		if(Utils.isData(emailWnamRef) && emailWnamRef.endsWith("/"))
			emailWnamRef = emailWnamRef.substring(0, emailWnamRef.length() - 1);
	}

	public void sendEmail(final String email, final String subject, final String body) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", smtpPort);
        Session session;
        // Login is used only when both the user and the password are non-empty; otherwise the
        // session is unauthenticated.
        if(smtpUser != null && !smtpUser.isEmpty() && smtpPassword != null && !smtpPassword.isEmpty()) {
    		Authenticator auth = new Authenticator() {
    		    @Override
    		    protected PasswordAuthentication getPasswordAuthentication() {
    		        return new PasswordAuthentication(smtpUser, smtpPassword);
    		    }
    		};
    		props.put("mail.smtp.auth", "true");
	        session = Session.getInstance(props, auth);
        } else {
			session = Session.getInstance(props);
        }
		MimeMessage msg = new MimeMessage(session);
		msg.setHeader("Content-Type", "text/html; charset=UTF-8");
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(email, false));
		msg.setSubject(subject, "UTF-8");
		msg.setContent(body, "text/html; charset=UTF-8");
		// Each message gets its own thread with no retry, and the sender does not learn of a
		// failure.
		Runnable sender = () -> {
			try {
				Transport.send(msg);
				log.debug("Send message '" + subject + "' to " + email);
			} catch (Exception e) {
				log.error("Send email to " + email + " failed: " + e.getMessage());
			}
		};
		new Thread(sender, "EmailService").start();
	}

	public String getEmailWnamRef() {
		return emailWnamRef;
	}
}
