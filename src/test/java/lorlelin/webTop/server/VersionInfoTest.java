package lorlelin.webTop.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VersionInfo answers a client with the newest version and the update steps after the
 * client's own version, one step per destination (the later step wins).
 */
public class VersionInfoTest {

	private static int base;

	@BeforeClass
	public static void addVersions() throws Exception {
		Object max = WebSite.query("select max(versionInfoID) from versioninfo");
		base = (max == null ? 0 : ((Number) max).intValue()) + 10;
		WebSite.execute("insert into versioninfo (versionInfoID, applicationID, Name, DownloadDir) values (?, 1, ?, ?)",
				base + 1, "1.1", "download/1.1/");
		WebSite.execute("insert into versioninfo (versionInfoID, applicationID, Name, DownloadDir) values (?, 1, ?, ?)",
				base + 2, "1.2", "download/1.2/");
		String step = "insert into versionupdateinfo (versionInfoID, UpdateType, Filename, DestRootDirType, destDirectory) values (?, ?, ?, 1, ?)";
		WebSite.execute(step, base + 1, 1, "client.jar", "lib");
		WebSite.execute(step, base + 1, 1, "help.txt", "");
		WebSite.execute(step, base + 2, 2, "client.jar", "lib");
	}

	@AfterClass
	public static void removeVersions() throws Exception {
		// VersionInfo offers clients the newest version of the table
		WebSite.execute("delete from versionupdateinfo where versionInfoID in (?, ?)", base + 1, base + 2);
		WebSite.execute("delete from versioninfo where versionInfoID in (?, ?)", base + 1, base + 2);
	}

	@Test
	public void anOlderClientGetsTheNewestVersionAndItsSteps() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				new WebSite().get("servlet/lorlelin.webTop.server.VersionInfo?currentVersionID=" + base)));
		assertEquals(base + 2, in.readInt());
		assertEquals("1.2", in.readUTF());
		assertEquals(WebSite.URL + "download/1.2/", in.readUTF());
		assertEquals(2, in.readInt());
		// client.jar keeps its first place but takes the later step's type
		assertEquals(2, in.readInt());
		assertEquals("client.jar", in.readUTF());
		assertEquals(1, in.readInt());
		assertEquals("lib", in.readUTF());
		assertEquals(1, in.readInt());
		assertEquals("help.txt", in.readUTF());
	}

	@Test
	public void aCurrentClientGetsOnlyItsOwnVersion() throws Exception {
		byte[] reply = new WebSite().get("servlet/lorlelin.webTop.server.VersionInfo?currentVersionID=" + (base + 2));
		assertEquals(4, reply.length);
		assertEquals(base + 2, new DataInputStream(new ByteArrayInputStream(reply)).readInt());
	}
}
