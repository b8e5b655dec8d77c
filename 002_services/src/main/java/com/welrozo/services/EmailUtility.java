package com.welrozo.services;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends one HTML mail through an already configured javax.mail Session.
 */
public class EmailUtility {
	private static Logger logger = Logger.getLogger(EmailUtility.class);

	/**
	 * Status 0 means the mail was handed to the SMTP server, 1 means it failed (message holds the
	 * error).
	 */
	public static actionInfo sendEmail(Session session, String toEmail, String subject, String body, String fromEmail) {
		actionInfo _actionInfo = new actionInfo();
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(fromEmail));
			// With strict set to false, parse accepts a comma separated list, so toEmail may name
			// several recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail, false));
			msg.setSubject(subject, "UTF-8");
			msg.setContent(body, "text/html; charset=utf-8");
			Transport.send(msg);
			_actionInfo.setStatus(0);
			_actionInfo.setMessage("Email Sent");
		} catch (Exception ex) {
			_actionInfo.setStatus(1);
			_actionInfo.setMessage(ex.getMessage());
			logger.error("Error in sendEmail : " + ex.getMessage(), ex);
		}
		return _actionInfo;
	}
}
