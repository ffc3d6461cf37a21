package lorlelin.communication.systemalert.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import lorlelin.communication.util.LoopbackServletHost;
import lorlelin.communication.systemalert.server.SystemAlertMonitor;

import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * The alert controller reads SystemAlertProperties.txt (test resources), its trigger asks the
 * monitoring servlet to verify an agent that does not answer, and the resulting alert is mailed to
 * the configured notifier.
 */
public class SystemAlertControllerTest {

	@Test
	public void unreachableAgentIsMailedToTheNotifier() throws Exception {
		Wiser wiser = new Wiser();
		wiser.setHostname("127.0.0.1");
		wiser.setPort(18625);
		wiser.start();
		LoopbackServletHost host = new LoopbackServletHost(18631);
		host.add(new SystemAlertMonitor());
		MainController controller = new MainController();
		try {
			controller.init();
			long deadline = System.currentTimeMillis() + 40000;
			while (wiser.getMessages().isEmpty() && System.currentTimeMillis() < deadline)
				Thread.sleep(200);

			assertEquals(1, wiser.getMessages().size());
			WiserMessage mail = wiser.getMessages().get(0);
			assertEquals("operator@alerts.example", mail.getEnvelopeReceiver());
			MimeMessage mime = mail.getMimeMessage();
			assertTrue(mime.getSubject().startsWith("Lorlelin Server Alert System, Code: "));
			String body = String.valueOf(mime.getContent());
			assertTrue(body.startsWith("<pre>"));
			assertTrue(body.indexOf("System Alert: RED") > 0);
			assertTrue(body.indexOf("Verifier Agent Exception") > 0);
		} finally {
			controller.terminate();
			host.stop();
			wiser.stop();
		}
	}
}
