package com.priritia.fileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priritia.fileSystem.implementations.c.CacheAgent;
import com.priritia.fileSystem.implementations.d.VirtualDirectoryDecorator;
import com.priritia.fileSystem.implementations.i.WriteConfirmationDecorator;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileEntry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileUtils;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaJavaFileAdapter;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.NotificationFileSystem;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.LockRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file-system stacks: the user stack's layers as FileSystemUserStack builds them (cache,
 * virtual directories, write confirmation) over the device stack as FileSystemDevice builds it
 * (change notification over the Java file adapter), joined directly instead of over the network.
 */
public class FileSystemStackTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private SynchronizedFileSystem user;
  private FileSystemInterface device;

  @Before
  public void setUp() throws Exception {
    VolumeMappingRegistry.getInstance().addMapping("alice_D1", folder.getRoot().getPath());
    device = new NotificationFileSystem(new PririTiaJavaFileAdapter());

    VirtualDirectoryDecorator virtualDirectories = new VirtualDirectoryDecorator(new CacheAgent(device));
    FileSystemInterface top = new WriteConfirmationDecorator(virtualDirectories);
    SessionIdentifier session = new SessionIdentifier("session-1", "alice");
    virtualDirectories.addVirtualDirectory(new FileIdentifier(session, "/"),
        new FileIdentifier(session, "/Photos"), new FileIdentifier(session, "/alice_D1"));
    user = new SynchronizedFileSystem(top, session);
  }

  @After
  public void tearDown() {
    user.close();
    VolumeMappingRegistry.getInstance().removeMapping("alice_D1");
  }

  @Test
  public void aFileWrittenThroughTheUserStackLandsInTheDeviceFolderAndReadsBack() throws Exception {
    byte[] data = "through the stacks".getBytes("UTF-8");
    FileIdentifier file = new FileIdentifier(user.getSession(), "/Photos/note.txt");
    user.createFile(file);
    user.writeFile(file, 0, data.length, data, 0);
    user.closeFile(file);

    File onDisk = new File(folder.getRoot(), "note.txt");
    assertTrue(onDisk.isFile());
    byte[] stored = new byte[(int) onDisk.length()];
    FileInputStream in = new FileInputStream(onDisk);
    in.read(stored);
    in.close();
    assertArrayEquals(data, stored);

    assertArrayEquals(data, user.readFile(file, 0, data.length));
  }

  /** A folder lists through the cache layer, which the user application's stack has on by default. */
  @Test(timeout = 30000)
  public void aFolderListsThroughTheCacheLayer() throws Exception {
    user.createFile(new FileIdentifier(user.getSession(), "/Photos/note.txt"));
    List children = user.getChildren("/Photos");
    assertEquals(1, children.size());
    assertEquals("note.txt", ((GetFileInfoResponse) children.get(0)).getFile().getName());
  }

  /**
   * Locking on the device stack, with the lock requests the JLAN adapter sends (1 shared, 2
   * exclusive, 3 unlock): only an explicitly opened file takes a lock, a second lock on it is refused
   * until the first is released, and a close ends the explicit open.
   */
  @Test
  public void onlyAnExplicitlyOpenedFileIsLockedAndAConflictingLockWaitsForTheUnlock() throws Exception {
    SynchronizedFileSystem onDevice = new SynchronizedFileSystem(device, user.getSession());
    try {
      FileIdentifier file = new FileIdentifier(user.getSession(), "/alice_D1/locked.txt");
      onDevice.createFile(file);
      assertEquals("impliedly opened", 1, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 2)));

      assertEquals(0, result(onDevice, new OpenRequest(file, 3)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 2)));
      assertEquals("conflicting", 1, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 1)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 3)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 1)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 3)));

      assertEquals(0, result(onDevice, new CloseRequest(file)));
      assertEquals("closed", 1, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 2)));
    } finally {
      onDevice.close();
    }
  }

  /** Two shared locks on one open file: one unlock leaves the other, so an exclusive lock waits for its unlock too. */
  @Test
  public void anExclusiveLockWaitsForEverySharedLockToBeReleased() throws Exception {
    SynchronizedFileSystem onDevice = new SynchronizedFileSystem(device, user.getSession());
    try {
      FileIdentifier file = new FileIdentifier(user.getSession(), "/alice_D1/shared.txt");
      onDevice.createFile(file);
      assertEquals(0, result(onDevice, new OpenRequest(file, 3)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 1)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 1)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 3)));
      assertEquals("one shared lock left", 1, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 2)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 3)));
      assertEquals(0, result(onDevice, new LockRequest(file, 0, Long.MAX_VALUE, 2)));
    } finally {
      onDevice.close();
    }
  }

  /** The Java file adapter opens a folder for reading; only a write open of it is refused. */
  @Test
  public void aFolderOpensForReading() throws Exception {
    PririTiaFileEntry entry = new PririTiaFileEntry(folder.getRoot(), "/alice_D1");
    PririTiaFileUtils.getSingleton().openFile(entry, 1, false);
  }

  private static int result(SynchronizedFileSystem stack, PririTiaFileAction request) {
    return ((AbstractResponse) stack.getResponse(Collections.singletonList(request)).get(0)).getResult();
  }
}
