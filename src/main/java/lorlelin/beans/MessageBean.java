/*
 * Carries a sender, a list of recipients, a message type and a message of any type between parts
 * of the program. The type starts as GENERAL until setMessageType changes it. setRecipient and
 * getRecipient are a single-recipient shortcut over the same recipients list that setRecipients
 * and getRecipients use.
 */
package lorlelin.beans;

import java.util.ArrayList;

import org.resilientefforts.struts.StrutsObjectBean;

/**
 * Includes the sender ID, recipient IDs, the message-type, and the message itself.
 * 
 * The message itself can be an arbitrarily complex type.
 */
public class MessageBean extends StrutsObjectBean {

	public final static String GENERAL = "MessageBean.General";
	
	private String sender;
	private ArrayList recipients;
	private String messageType = GENERAL;
	private Object message;
	
	public Object getMessage() {
		return message;
	}
	public ArrayList getRecipients() {
		return recipients;
	}
	public String getSender() {
		return sender;
	}
	/**
	 * Returns null only when no list is set. Otherwise it returns the first element cast to
	 * String, so an empty list throws IndexOutOfBoundsException and a non-String first element
	 * throws ClassCastException.
	 */
	public String getRecipient() {
		String recipient = null;
		if (this.recipients != null)
			recipient = (String)recipients.get(0);
		return recipient;
	}
	public String getMessageType() {
		return messageType;
	}
	
	public void setMessage(Object message) {
		this.message = message;
	}
	public void setRecipients(ArrayList recipients) {
		this.recipients = recipients;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	/**
	 * Replaces the whole list, so any recipients set earlier are dropped.
	 */
	public void setRecipient(String recipient) {
		this.recipients = new ArrayList();
		this.recipients.add(recipient);
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
