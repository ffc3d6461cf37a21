/*
 * Holds one localized message: its locale, subject, body, sender address and owning MessageMember.
 * The static helpers read the MessageTextID request parameter and load the matching MessageText
 * through the Hibernate session they are given.
 */
package lorlelin.beans.message;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;

public class MessageText
{
	private int messageTextID;
	private String locale;
	
	private String message;
	private String subject;
	private String senderEmail;	
	private MessageMember messageMember;
	
	public static final String PARAMETER_MESSAGE_TEXT_ID = "MessageTextID";
	
	public MessageText()
	{
		
	}
	public int getMessageTextID() {
		return messageTextID;
	}
	public void setMessageTextID(int messageTextID) {
		this.messageTextID = messageTextID;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSenderEmail() {
		return senderEmail;
	}
	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}
	public MessageMember getMessageMember() {
		return messageMember;
	}
	public void setMessageMember(MessageMember messageMember) {
		this.messageMember = messageMember;
	}		
	public static  int getMessageTextID(HttpServletRequest request)
	{
		String messageTextID = request.getParameter(PARAMETER_MESSAGE_TEXT_ID);
		// A missing parameter or a non-numeric value makes parseInt throw NumberFormatException,
		// and nothing here catches it.
		return Integer.parseInt(messageTextID);
	}
	public static MessageText getMessageTextBean(HttpServletRequest request, Session session)
	{
		int id = getMessageTextID(request);
		
		// Session.get returns null when no row has this ID, so callers must handle a null result.
		return (MessageText)session.get(MessageText.class, new Integer(id));
	}
}
