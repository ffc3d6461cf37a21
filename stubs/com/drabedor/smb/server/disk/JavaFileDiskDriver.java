/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server.disk;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.DirectoryNotEmptyException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.FileAttribute;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;
import com.drabedor.util.WildCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver of a share on a folder of this machine, as a configuration file declares it:
 * &lt;driver&gt;&lt;class&gt;this class&lt;/class&gt;&lt;LocalPath&gt;folder&lt;/LocalPath&gt;&lt;/driver&gt;.
 * A request's path ("\dir\name.txt") is taken below the folder; a relative folder is taken from the
 * working directory.
 */
public class JavaFileDiskDriver implements DiskInterface {

  public DeviceContext createContext(NameValueList args) throws DeviceContextException {
    NameValue path = args.findItem("LocalPath");
    if (path == null)
      throw new DeviceContextException("LocalPath parameter not specified");
    return new DiskDeviceContext(path.getValue());
  }

  private static File file(TreeConnection tree, String path) {
    return new File(tree.getContext().getDeviceName(), path.replace('\\', '/'));
  }

  private static FileInfo info(File file) {
    int attributes = file.isDirectory() ? FileAttribute.Directory : FileAttribute.NormalFile;
    if (!file.canWrite())
      attributes |= FileAttribute.ReadOnly;
    FileInfo info = new FileInfo(file.getName(), file.isDirectory() ? 0 : file.length(), attributes);
    info.setModifyDateTime(file.lastModified());
    return info;
  }

  public void treeOpened(SrvSession sess, TreeConnection tree) {
  }

  public void treeClosed(SrvSession sess, TreeConnection tree) {
  }

  /** @return 0 if nothing has that name, 1 for a file, 2 for a folder */
  public int fileExists(SrvSession sess, TreeConnection tree, String name) {
    File file = file(tree, name);
    return file.isDirectory() ? 2 : file.isFile() ? 1 : 0;
  }

  public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException {
    File file = file(tree, name);
    if (!file.exists())
      throw new FileNotFoundException(name);
    return info(file);
  }

  public void setFileInformation(SrvSession sess, TreeConnection tree, String name, FileInfo info) throws IOException {
    if (info.hasSetFlag(FileInfo.SetModifyDate) && !file(tree, name).setLastModified(info.getModifyDateTime()))
      throw new FileNotFoundException(name);
  }

  public boolean isReadOnly(SrvSession sess, DeviceContext ctx) {
    return !new File(ctx.getDeviceName()).canWrite();
  }

  public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
    File file = file(tree, params.getPath());
    if (!file.isFile())
      throw new FileNotFoundException(params.getPath());
    return open(file, params, false);
  }

  public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
    File file = file(tree, params.getPath());
    if (file.exists())
      throw new FileExistsException(params.getPath());
    return open(file, params, true);
  }

  private static NetworkFile open(File file, FileOpenParams params, boolean create) throws IOException {
    LocalFile networkFile = new LocalFile(file, params.isReadOnlyAccess());
    networkFile.setFullName(params.getPath());
    networkFile.setDeleteOnClose(params.isDeleteOnClose());
    networkFile.openFile(create);
    if (params.isOverwrite())
      networkFile.truncateFile(0);
    return networkFile;
  }

  public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
    file.closeFile();
  }

  public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int siz,
      long filePos) throws IOException {
    return file.readFile(buf, siz, bufPos, filePos);
  }

  public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int siz,
      long fileoff) throws IOException {
    file.writeFile(buf, siz, bufoff, fileoff);
    return siz;
  }

  public long seekFile(SrvSession sess, TreeConnection tree, NetworkFile file, long pos, int typ) throws IOException {
    return file.seekFile(pos, typ);
  }

  public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
    file.flushFile();
  }

  public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long siz) throws IOException {
    file.truncateFile(siz);
  }

  public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {
    File dir = file(tree, params.getPath());
    if (dir.exists())
      throw new FileExistsException(params.getPath());
    if (!dir.mkdir())
      throw new IOException("Cannot create " + params.getPath());
  }

  public void deleteDirectory(SrvSession sess, TreeConnection tree, String dir) throws IOException {
    File folder = file(tree, dir);
    String[] children = folder.list();
    if (children == null)
      throw new FileNotFoundException(dir);
    if (children.length > 0)
      throw new DirectoryNotEmptyException(dir);
    if (!folder.delete())
      throw new IOException("Cannot delete " + dir);
  }

  public void deleteFile(SrvSession sess, TreeConnection tree, String name) throws IOException {
    File file = file(tree, name);
    if (!file.isFile())
      throw new FileNotFoundException(name);
    if (!file.delete())
      throw new IOException("Cannot delete " + name);
  }

  public void renameFile(SrvSession sess, TreeConnection tree, String oldName, String newName) throws IOException {
    File from = file(tree, oldName);
    File to = file(tree, newName);
    if (!from.exists())
      throw new FileNotFoundException(oldName);
    if (to.exists())
      throw new FileExistsException(newName);
    if (!from.renameTo(to))
      throw new IOException("Cannot rename " + oldName);
  }

  /** Lists the folder of searchPath whose names match its last part ("\dir\*.txt"). */
  public SearchContext startSearch(SrvSession sess, TreeConnection tree, String searchPath, int attrib)
      throws FileNotFoundException {
    int last = searchPath.lastIndexOf('\\');
    File[] files = file(tree, searchPath.substring(0, last + 1)).listFiles();
    if (files == null)
      throw new FileNotFoundException(searchPath);
    WildCard pattern = new WildCard(searchPath.substring(last + 1), false);
    List found = new ArrayList();
    for (int i = 0; i < files.length; i++) {
      if (pattern.matchesPattern(files[i].getName()))
        found.add(files[i]);
    }
    FolderSearch search = new FolderSearch(found);
    search.setSearchString(searchPath);
    return search;
  }

  /** The files a search found, handed out in turn. */
  private static class FolderSearch extends SearchContext {
    private final List files;
    private int next;

    FolderSearch(List files) {
      this.files = files;
    }

    public int getResumeId() {
      return next;
    }

    public boolean hasMoreFiles() {
      return next < files.size();
    }

    public boolean nextFileInfo(FileInfo info) {
      if (!hasMoreFiles())
        return false;
      FileInfo found = info((File) files.get(next++));
      info.setFileName(found.getFileName());
      info.setSize(found.getSize());
      info.setFileAttributes(found.getFileAttributes());
      info.setModifyDateTime(found.getModifyDateTime());
      return true;
    }

    public String nextFileName() {
      return hasMoreFiles() ? ((File) files.get(next++)).getName() : null;
    }

    public boolean restartAt(int resumeId) {
      if (resumeId < 0 || resumeId > files.size())
        return false;
      next = resumeId;
      return true;
    }

    public boolean restartAt(FileInfo info) {
      for (int i = 0; i < files.size(); i++) {
        if (((File) files.get(i)).getName().equals(info.getFileName()))
          return restartAt(i);
      }
      return false;
    }
  }

  /** An open file of the folder, read and written through RandomAccessFile. */
  private static class LocalFile extends NetworkFile {
    private final File file;
    private final boolean readOnly;
    private RandomAccessFile data;

    LocalFile(File file, boolean readOnly) {
      super(file.getName());
      this.file = file;
      this.readOnly = readOnly;
      setGrantedAccess(readOnly ? READONLY : READWRITE);
    }

    public void openFile(boolean createFlag) throws IOException {
      data = new RandomAccessFile(file, readOnly && !createFlag ? "r" : "rw");
      setFileSize(data.length());
      setModifyDate(file.lastModified());
      setClosed(false);
    }

    public int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
      data.seek(fileOff);
      int read = data.read(buf, pos, len);
      return read < 0 ? 0 : read;
    }

    public void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
      data.seek(fileOff);
      data.write(buf, pos, len);
      setFileSize(data.length());
      incrementWriteCount();
    }

    /** typ 0 counts from the start, 1 from the current position, 2 from the end. */
    public long seekFile(long pos, int typ) throws IOException {
      long base = typ == 1 ? data.getFilePointer() : typ == 2 ? data.length() : 0;
      data.seek(base + pos);
      return data.getFilePointer();
    }

    public void flushFile() throws IOException {
      data.getFD().sync();
    }

    public void truncateFile(long size) throws IOException {
      data.setLength(size);
      setFileSize(size);
    }

    public void closeFile() throws IOException {
      if (data != null)
        data.close();
      setClosed(true);
      if (hasDeleteOnClose())
        file.delete();
    }
  }
}
