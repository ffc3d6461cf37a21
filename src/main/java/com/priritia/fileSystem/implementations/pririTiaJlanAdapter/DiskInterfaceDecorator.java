/*
 * Provides an abstract base that passes every DiskInterface call straight to a wrapped driver, so
 * a subclass overrides only the calls it changes. It also supplies disk size and file locking for
 * any driver. When the wrapped driver implements those interfaces, the call is forwarded.
 * Otherwise a fixed disk geometry is filled in, or a new NIOLockManager is returned. Results and
 * exceptions from the wrapped driver pass through unchanged.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.server.locking.FileLockingInterface;
import com.drabedor.server.locking.LockManager;
import com.drabedor.smb.server.disk.NIOLockManager;
import com.drabedor.util.NameValueList;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class DiskInterfaceDecorator implements DiskInterface, DiskSizeInterface,
    FileLockingInterface {

  /**
   * The wrapped driver, fixed at construction and used by every method.
   */
  private final DiskInterface supplier;

  /**
   * Forwards to the wrapped driver when it can report size. Otherwise it fills in 1280 total units
   * of 64 blocks of 512 bytes (40 MiB), with 1152 units (36 MiB) free. An IOException from the
   * driver is not caught here.
   */
  public void getDiskInformation(DiskDeviceContext ctx, SrvDiskInfo diskDev) throws IOException {
    if (supplier instanceof DiskSizeInterface) {
      ((DiskSizeInterface) supplier).getDiskInformation(ctx, diskDev);
    } else {

      diskDev.setTotalUnits(1280);
      diskDev.setBlocksPerAllocationUnit(64);
      diskDev.setBlockSize(512);
      diskDev.setFreeUnits(1152);
    }
  }

  /**
   * A null supplier is not rejected here; forwarded calls would then throw NullPointerException.
   */
  public DiskInterfaceDecorator(DiskInterface supplier) {
    this.supplier = supplier;
  }

  public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile param) throws IOException {
    supplier.closeFile(sess, tree, param);
  }

  public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params)
      throws IOException {
    supplier.createDirectory(sess, tree, params);
  }

  public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
      throws IOException {
    return supplier.createFile(sess, tree, params);
  }

  public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException {
    supplier.deleteDirectory(sess, tree, dir);
  }

  public void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException {
    supplier.deleteFile(sess, tree, name);
  }

  /**
   * Returns the wrapped driver's existence code unchanged.
   */
  public int fileExists(SrvSession sess, TreeConnection tree, String name) {
    return supplier.fileExists(sess, tree, name);
  }

  public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
    supplier.flushFile(sess, tree, file);
  }

  public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name)
      throws IOException {
    return supplier.getFileInformation(sess, tree, name);
  }

  public boolean isReadOnly(SrvSession sess, DeviceContext ctx) throws IOException {
    return supplier.isReadOnly(sess, ctx);
  }

  public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params)
      throws IOException {
    return supplier.openFile(sess, tree, params);
  }

  /**
   * Returns the wrapped driver's byte count as it is.
   */
  public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf,
      int bufPos, int siz, long filePos) throws IOException {
    return supplier.readFile(sess, tree, file, buf, bufPos, siz, filePos);
  }

  public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName)
      throws IOException {
    supplier.renameFile(sess, tree, oldName, newName);
  }

  public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ)
      throws IOException {
    return supplier.seekFile(sess, tree, file, pos, typ);
  }

  public void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info)
      throws IOException {
    supplier.setFileInformation(sess, tree, name, info);
  }

  /**
   * Only FileNotFoundException can leave this call, as the signature declares.
   */
  public SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath,
      int attrib) throws FileNotFoundException {
    return supplier.startSearch(sess, tree, searchPath, attrib);
  }

  public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz)
      throws IOException {
    supplier.truncateFile(sess, tree, file, siz);
  }

  public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf,
      int bufoff, int siz, long fileoff) throws IOException {
    return supplier.writeFile(sess, tree, file, buf, bufoff, siz, fileoff);
  }

  /**
   * The context comes from the wrapped driver, so it has whatever type that driver creates.
   */
  public DeviceContext createContext(NameValueList args) throws DeviceContextException {
    return supplier.createContext(args);
  }

  public void treeClosed(SrvSession sess, TreeConnection tree) {
    supplier.treeClosed(sess, tree);
  }

  public void treeOpened(SrvSession sess, TreeConnection tree) {
    supplier.treeOpened(sess, tree);
  }

  /**
   * When the wrapped driver has no locking support, a new NIOLockManager is built on every call.
   */
  public LockManager getLockManager(SrvSession sess, TreeConnection tree) {
    if (supplier instanceof FileLockingInterface) {
      return ((FileLockingInterface) supplier).getLockManager(sess, tree);
    } else {
      return new NIOLockManager();
    }
  }

}
