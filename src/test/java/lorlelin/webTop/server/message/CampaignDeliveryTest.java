package lorlelin.webTop.server.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

	/** A browser logged in with the campaign pages' form (MessageSets.jsp) as a new administrator (status bit 8). */
	private static WebSite campaignManager() throws Exception {
		int id = 820000000 + (int) (System.currentTimeMillis() % 10000000);
		WebSite.users.add("P11M" + id);
		WebSite.execute("insert into useritem (userItemID, username, password, email, status) values (?, ?, ?, ?, ?)",
				id, "P11M" + id, "adminpw1", "p11m" + id + "@example.com", 8);
		WebSite site = new WebSite();
		site.post("servlet/lorlelin.webTop.server.message.Login", "username", "p11m" + id, "password", "adminpw1");
		site.get("MessageSets.jsp");
		assertTrue("not logged in", site.body.contains("<h1>Message sets</h1>"));
		return site;
	}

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

		WebSite site = campaignManager();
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

	@Test
	public void aCampaignStepWithoutTheLogInChangesNothing() throws Exception {
		WebSite site = campaignManager();
		site.post("servlet/lorlelin.webTop.server.message.CreateMessageSet");
		setID = site.location.substring(site.location.indexOf("MessageSetID=") + "MessageSetID=".length());

		WebSite stranger = new WebSite();
		stranger.post("servlet/lorlelin.webTop.server.message.DeleteMessageSet", "MessageSetID", setID);
		assertNotNull("deleted without the log-in", WebSite.query("select messageSetID from messageset where messageSetID = ?", setID));

		site.post("servlet/lorlelin.webTop.server.message.DeleteMessageSet", "MessageSetID", setID);
		assertNull(WebSite.query("select messageSetID from messageset where messageSetID = ?", setID));
	}
}
