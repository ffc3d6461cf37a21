package lorlelin.webTop.server.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.mail.internet.MimeMessage;

import lorlelin.webTop.server.WebSite;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * An e-mail campaign made with the campaign servlets and sent with SendMessageSet reaches
 * the user through the SMTP server the web application is set to (here a local one on the port
 * lorlelin.smtp.port, default 2525: the web application runs with mail.smtp.port set to it).
 */
public class CampaignDeliveryTest {

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	private String setID;

	@After
	public void removeMessageSet() throws Exception {
		WebSite.execute("delete s, m, t from messageset s left join messagemember m on m.messageSetID = s.messageSetID"
				+ " left join messagetext t on t.messageMemberID = m.messageMemberID where s.messageSetID = ?", setID);
	}

	@Test
	public void aCampaignMessageIsDeliveredToItsUser() throws Exception {
		int id = 720000000 + (int) (System.currentTimeMillis() % 100000000);
		String email = "p11c" + id + "@example.com";
		WebSite.users.add("P11C" + id);
		WebSite.execute("insert into useritem (userItemID, username, password, firstName, lastName, email, status, "
				+ "allowEmails, locale) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, "P11C" + id, "pw1234", "Cy", "Dee", email, 0, "Y", "en_US");
		WebSite.execute("insert into userreferralinfo (userItemID, allianceID, generation, signupDate) values (?, ?, ?, ?)",
				id, "A1", 0, System.currentTimeMillis());

		WebSite site = new WebSite();
		site.post("servlet/lorlelin.webTop.server.message.CreateMessageSet");
		assertNotNull("no message set made", site.location);
		setID = site.location.substring(site.location.indexOf("MessageSetID=") + "MessageSetID=".length());
		site.post("servlet/lorlelin.webTop.server.message.UpdateMessageSet", "MessageSetID", setID, "Name", "p11 campaign",
				"MessageType", "1", "UserWhereClause", "ui.useritemID = " + id, "UserWhereClause2", "");
		Object textID = WebSite.query("select t.messageTextID from messagetext t, messagemember m "
				+ "where t.messageMemberID = m.messageMemberID and m.messageSetID = ?", setID);
		assertNotNull("the new set has no default text", textID);
		site.post("servlet/lorlelin.webTop.server.message.UpdateMessageText", "MessageTextID", textID.toString(),
				"Message", "Hello <FIRSTNAME>, your files are waiting.", "Locale", "en_US", "Subject", "Your files",
				"SenderEmail", "news@acme.example");

		Wiser smtp = new Wiser();
		smtp.setPort(Integer.getInteger("lorlelin.smtp.port", 2525).intValue());
		smtp.start();
		try {
			site.post("servlet/lorlelin.webTop.server.message.SendMessageSet", "MessageSetID", setID);
			List messages = smtp.getMessages();
			for (int i = 0; i < 300 && messages.isEmpty(); i++) {
				Thread.sleep(100);
				messages = smtp.getMessages();
			}
			assertEquals(1, messages.size());
			WiserMessage message = (WiserMessage) messages.get(0);
			assertEquals(email, message.getEnvelopeReceiver());
			MimeMessage mime = message.getMimeMessage();
			assertEquals("Your files", mime.getSubject());
			assertTrue(String.valueOf(mime.getContent()), String.valueOf(mime.getContent()).contains("Hello Cy, your files are waiting."));
		} finally {
			smtp.stop();
		}
		assertNotNull(WebSite.query("select messageHistoryID from messagehistory where userItemID=? and messageSetID=?", id, setID));
	}
}
