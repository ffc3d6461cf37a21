package com.priritia.fileSystem.implementations.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.util.exception.PririTiaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The virtual directory tree the user stack shows: virtual directories map onto the users'
 * devices, paths translate both ways, the root lists the virtual directories, and a new one needs
 * an existing parent.
 */
public class VirtualDirectoryTest {

  private final SessionIdentifier session = new SessionIdentifier("session-1", "alice");
  private VirtualDirectoryDecorator tree;

  private FileIdentifier id(String path) {
    return new FileIdentifier(session, path);
  }

  @Before
  public void setUp() throws Exception {
    // Nothing is below: the virtual tree alone answers for the directories it holds.
    tree = new VirtualDirectoryDecorator(new com.priritia.fileSystem.FileSystemDecorator(null) {
    });
    tree.addVirtualDirectory(id("/"), id("/Friends"), null);
    tree.addVirtualDirectory(id("/Friends"), id("/Friends/Bob"), id("/bob_D7"));
    tree.addVirtualDirectory(id("/"), id("/Photos"), id("/alice_D1"));
  }

  @Test
  public void pathsTranslateBetweenVirtualAndDevicePaths() throws Exception {
    assertEquals("/alice_D1/2024/a.jpg", tree.translateToLogical(id("/Photos/2024/a.jpg")).getPathName());
    assertEquals("/bob_D7/x.txt", tree.translateToLogical(id("/Friends/Bob/x.txt")).getPathName());
    assertEquals("/Friends/Bob/x.txt", tree.translateToVirtual(id("/bob_D7/x.txt")).getPathName());
  }

  @Test
  public void theRootListsTheVirtualDirectories() throws Exception {
    SynchronizedFileSystem user = new SynchronizedFileSystem(tree, session);
    try {
      List names = new ArrayList();
      List children = user.getChildren("/");
      for (int i = 0; i < children.size(); i++)
        names.add(((GetFileInfoResponse) children.get(i)).getFile().getName());
      Collections.sort(names);
      assertEquals("[Friends, Photos]", names.toString());
    } finally {
      user.close();
    }
  }

  @Test
  public void aVirtualDirectoryNeedsAnExistingParent() throws Exception {
    try {
      tree.addVirtualDirectory(id("/Nowhere"), id("/Nowhere/Child"), id("/alice_D2"));
      fail("added under a parent that does not exist");
    } catch (PririTiaException expected) {
    }
    assertEquals(3, tree.getVirtualDirectoryList(session).size());
  }

  @Test
  public void aListingLeavesOutASiblingWithALongerName() throws Exception {
    tree.addVirtualDirectory(id("/"), id("/Friends2"), null);
    SynchronizedFileSystem user = new SynchronizedFileSystem(tree, session);
    try {
      List children = user.getChildren("/Friends");
      assertEquals(1, children.size());
      assertEquals("Bob", ((GetFileInfoResponse) children.get(0)).getFile().getName());
    } finally {
      user.close();
      tree.removeVirtualDirectory(id("/Friends2"));
    }
  }
}
