package lorlelin.webTop.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import lorlelin.util.reporter.Reporter;
import lorlelin.webTop.client.databaseObject.TableSetManager;

import org.junit.Test;

/**
 * A client's error report on the server side: the report a client sends through Reporter is kept, under
 * the user's name and node, in the report directory of the running application (property
 * lorlelin.reports, default the reportDirectory of LocalServletProperties.txt).
 */
public class ReporterServletTest {

	@Test
	public void aClientsErrorReportIsKept() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		Reporter.makeZip(zip, new File[0], "the window froze");
		String username = "p11r" + System.currentTimeMillis();
		TableSetManager.setRootNodeID(42);
		Reporter.setSecurityServerUrl(WebSite.URL);

		assertTrue(Reporter.sendZipToServer(username, zip.toByteArray()));

		File[] kept = new File(System.getProperty("lorlelin.reports", "/tmp/lorlelin/reports")).listFiles();
		File report = null;
		for (int i = 0; kept != null && i < kept.length; i++)
			if (kept[i].getName().startsWith(username + "-42-"))
				report = kept[i];
		assertTrue("no report of " + username, report != null);
		assertArrayEquals(zip.toByteArray(), Files.readAllBytes(report.toPath()));
		assertEquals(".zip", report.getName().substring(report.getName().length() - 4));
	}
}
