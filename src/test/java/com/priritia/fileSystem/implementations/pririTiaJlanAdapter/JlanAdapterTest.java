package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drabedor.app.XMLServerConfiguration;
import com.drabedor.server.SrvSession;
import com.drabedor.server.config.ServerConfiguration;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.smb.server.SMBServer;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JLAN adapter: the file server's requests on a share go through PririTiaSynchDiskDriver
 * into the file system stack, composed as JLanAdapterUtil.initializeServer composes it.
 */
public class JlanAdapterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private SMBServer server;

  @After
  public void tearDown() {
    if (server != null)
      server.shutdownServer(true);
    VolumeMappingRegistry.getInstance().removeMapping("alice_D1");
  }

  private File disk;
  private SrvSession client;
  private TreeConnection tree;
  private DiskInterface driver;

  /** Composes server, manager and stack as JLanAdapterUtil.initializeServer does, and connects. */
  private void connect() throws Exception {
    disk = folder.newFolder("disk");
    VolumeMappingRegistry.getInstance().addMapping("alice_D1", disk.getPath());
    SessionIdentifier session = new SessionIdentifier("session-1", "alice");
    VirtualDirectoryDecorator stack = new VirtualDirectoryDecorator(new PririTiaJavaFileAdapter());
    stack.addVirtualDirectory(new FileIdentifier(session, "/"), new FileIdentifier(session, "/Photos"),
        new FileIdentifier(session, "/alice_D1"));

    File config = folder.newFile("jlanserver.xml");
    FileWriter writer = new FileWriter(config);
    writer.write("<jlanserver><SMB><host name=\"TESTSRV\"/></SMB></jlanserver>");
    writer.close();
    ServerConfiguration serverConfig = new XMLServerConfiguration();
    serverConfig.loadConfiguration(config.getPath());
    server = new SMBServer(serverConfig);
    new DiskDriverManager(server, (FileSystemInterface) stack, session);
    server.startServer();

    // The manager shares each top-level directory of the session.
    assertNotNull(serverConfig.getShares().findShare("Photos"));
    client = server.openSession("client");
    tree = server.connectTree(client, "Photos");
    driver = tree.getInterface();
    assertTrue(driver instanceof PririTiaSynchDiskDriver);
  }

  @Test
  public void aFileWrittenOnTheShareReachesTheStack() throws Exception {
    connect();

    byte[] data = "over the share".getBytes("UTF-8");
    NetworkFile file = driver.createFile(client, tree, new FileOpenParams("\\note.txt", 0, 2, 0));
    assertEquals(data.length, driver.writeFile(client, tree, file, data, 0, data.length, 0));
    driver.closeFile(client, tree, file);

    File onDisk = new File(disk, "note.txt");
    assertTrue(onDisk.isFile());
    byte[] stored = new byte[(int) onDisk.length()];
    FileInputStream in = new FileInputStream(onDisk);
    in.read(stored);
    in.close();
    assertArrayEquals(data, stored);

    assertEquals(1, driver.fileExists(client, tree, "\\note.txt"));
    NetworkFile reopened = driver.openFile(client, tree, new FileOpenParams("\\note.txt", 0, 0, 0));
    byte[] read = new byte[data.length];
    assertEquals(data.length, driver.readFile(client, tree, reopened, read, 0, read.length, 0));
    assertArrayEquals(data, read);
    driver.closeFile(client, tree, reopened);
  }

  /** A search on the share, \* as the file server sends it, lists the folder's entries by name. */
  @Test
  public void aSearchOnTheShareListsTheFolder() throws Exception {
    connect();
    new File(disk, "listed.txt").createNewFile();

    SearchContext search = driver.startSearch(client, tree, "\\*", 0);
    FileInfo entry = new FileInfo();
    assertTrue(search.nextFileInfo(entry));
    assertEquals("listed.txt", entry.getFileName());
    assertFalse(search.nextFileInfo(new FileInfo()));
  }

  /** A search with a wildcard pattern, \*.txt, lists only the entries that match it. */
  @Test
  public void aSearchWithAPatternListsTheEntriesThatMatch() throws Exception {
    connect();
    new File(disk, "listed.txt").createNewFile();
    new File(disk, "left.doc").createNewFile();

    SearchContext search = driver.startSearch(client, tree, "\\*.txt", 0);
    FileInfo entry = new FileInfo();
    assertTrue(search.nextFileInfo(entry));
    assertEquals("listed.txt", entry.getFileName());
    assertFalse(search.nextFileInfo(new FileInfo()));
  }

  /** A search resumed at the first entry it returned goes on from that entry. */
  @Test
  public void aSearchResumesAtItsFirstEntry() throws Exception {
    connect();
    new File(disk, "a.txt").createNewFile();
    new File(disk, "b.txt").createNewFile();

    SearchContext search = driver.startSearch(client, tree, "\\*", 0);
    FileInfo first = new FileInfo();
    assertTrue(search.nextFileInfo(first));
    assertTrue(search.restartAt(first));
    FileInfo again = new FileInfo();
    assertTrue(search.nextFileInfo(again));
    assertEquals(first.getFileName(), again.getFileName());
  }
}
