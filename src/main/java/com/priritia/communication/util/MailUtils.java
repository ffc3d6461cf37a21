/*
 * Sends an email message to each of its destination addresses in turn through InvitationSystem,
 * with the sender's address and user name and the US English locale name. Any exception is logged
 * and swallowed, so a failure stops the remaining sends without reaching the caller.
 */
package com.priritia.communication.util;

import com.priritia.communication.authorization.EmailElement;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.Locale;

import lorlelin.webTop.server.invitationSystem.InvitationSystem;

public class MailUtils {
	private static final Log log = LogFactory.getLog(MailUtils.class);

	public static void sendEmail(EmailElement mail) throws Exception {
		try {

			// send mail
			for (int i = 0; i < mail.getDestinations().length; i++) {
				// Called once per destination; if one send throws, the addresses after it are
				// skipped.
				InvitationSystem.sendEmail(mail.getDestinations()[i],
						mail.getSender().getEmail(), mail.getSender().getUserName(),
						mail.getSubject(), mail.getBodyText(), Locale.US.getDisplayName());
			}
		} catch (Exception e) {
			log.error(e.toString());
		}
	}
}
