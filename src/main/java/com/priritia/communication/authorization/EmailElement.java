package com.priritia.communication.authorization;

import com.priritia.communication.server.database.hibernate.UserItem;

import java.io.Serializable;

/**
 * A mail that a transaction asks the server to send: one copy to each destination address, from
 * the sender user.
 */
public class EmailElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserItem sender;

	private String[] destinations;

	private String subject;

	private String bodyText;

	private String bodyHtml;

	public EmailElement() {
	}

	public EmailElement(UserItem sender, String[] destinations, String subject, String bodyText,
			String bodyHtml) {
		this.sender = sender;
		this.destinations = destinations;
		this.subject = subject;
		this.bodyText = bodyText;
		this.bodyHtml = bodyHtml;
	}

	public UserItem getSender() {
		return sender;
	}

	public void setSender(UserItem sender) {
		this.sender = sender;
	}

	public String[] getDestinations() {
		return destinations;
	}

	public void setDestinations(String[] destinations) {
		this.destinations = destinations;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public String getBodyHtml() {
		return bodyHtml;
	}

	public void setBodyHtml(String bodyHtml) {
		this.bodyHtml = bodyHtml;
	}
}
