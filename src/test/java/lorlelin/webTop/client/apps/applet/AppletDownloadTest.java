package lorlelin.webTop.client.apps.applet;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import lorlelin.webTop.server.WebSite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The browser applet's loader fetches its files from the running site and starts the applet from them. */
public class AppletDownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLoaderDownloadsItsFilesAndLoadsTheAppletFromThem() throws Exception {
		final File storage = folder.getRoot();
		AppletLoader loader = new AppletLoader() {
			String getLocalStorageDir() {
				return storage.getPath() + File.separator;
			}
		};
		loader.setStub(new AppletHost(new URL(WebSite.URL), new HashMap()));

		assertTrue(loader.downloadCurrentVersion());
		for (int i = 0; i < AppletLoader.jarFiles.length; i++)
			assertTrue(AppletLoader.jarFiles[i], new File(storage, AppletLoader.jarFiles[i]).length() > 0);

		// The applet and the libraries its logger needs come from the downloaded files alone.
		Class applet = loader.getStartClass();
		assertNotSame(PririTiaApplet.class, applet);
		Class.forName(applet.getName(), true, applet.getClassLoader());
	}
}
