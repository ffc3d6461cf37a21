/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.resilientefforts.exceptions.WrappedException;

public class MailUtilities {

	/**
	 * Sends a plain text mail through smtpHost (javax.mail).
	 */
	public static void sendMail(String subject, String body, String[] fromAddresses, String[] toAddresses, String smtpHost)
			throws WrappedException {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", smtpHost);
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.addFrom(addresses(fromAddresses));
			message.setRecipients(Message.RecipientType.TO, addresses(toAddresses));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		} catch (MessagingException e) {
			throw new WrappedException("MailUtilities.ErrorSendingMail", e);
		}
	}

	private static InternetAddress[] addresses(String[] texts) throws MessagingException {
		InternetAddress[] result = new InternetAddress[texts.length];
		for (int i = 0; i < texts.length; i++)
			result[i] = new InternetAddress(texts[i]);
		return result;
	}
}
