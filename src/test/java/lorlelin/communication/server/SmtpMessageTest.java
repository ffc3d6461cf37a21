package lorlelin.communication.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * The SMTP client of the monitors, the system alerts and the invitations delivers to a local
 * SMTP server.
 */
public class SmtpMessageTest {
	private Wiser wiser;
	private int port;

	@Before
	public void setUp() throws IOException {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		wiser = new Wiser() {
			public boolean accept(String from, String recipient) {
				return !recipient.startsWith("nobody@");
			}
		};
		wiser.setHostname("127.0.0.1");
		wiser.setPort(port);
		wiser.start();
	}

	@After
	public void tearDown() {
		wiser.stop();
	}

	@Test
	public void messageReachesEveryRecipient() throws Exception {
		SmtpMessage smtp = new SmtpMessage("127.0.0.1", port, null);
		smtp.from("info@notify.example");
		smtp.to("admin@notify.example");
		smtp.to("second@notify.example");
		smtp.contents("Server down", "line one\n.line with a leading dot\nlast line");
		smtp.sendMessage();
		smtp.close();

		assertEquals(2, wiser.getMessages().size());
		WiserMessage received = wiser.getMessages().get(0);
		assertEquals("info@notify.example", received.getEnvelopeSender());
		MimeMessage mime = received.getMimeMessage();
		assertEquals("Server down", mime.getSubject());
		String body = ((String) mime.getContent()).replace("\r\n", "\n");
		assertEquals("line one\n.line with a leading dot\nlast line", body.trim());
	}

	@Test
	public void headersWrittenByTheCallerComeFirst() throws Exception {
		SmtpMessage smtp = new SmtpMessage("127.0.0.1", port, true, "UTF-8");
		smtp.from("invite@notify.example");
		smtp.to("friend@notify.example");
		PrintWriter writer = smtp.getOutputStream();
		writer.println("Content-Type: text/plain; charset=utf-8");
		writer.println("Subject: Gr\u00fc\u00dfe");
		writer.println();
		writer.print("Hall\u00f6");
		smtp.sendMessage();
		smtp.close();

		MimeMessage mime = wiser.getMessages().get(0).getMimeMessage();
		assertEquals("Hall\u00f6", ((String) mime.getContent()).trim());
	}

	@Test
	public void refusedRecipientFails() throws Exception {
		SmtpMessage smtp = new SmtpMessage("127.0.0.1", port, null);
		smtp.from("info@notify.example");
		try {
			smtp.to("nobody@notify.example");
			fail("the server refused the recipient");
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("SMTP error: 5"));
		}
		smtp.close();
		assertEquals(0, wiser.getMessages().size());
	}
}
