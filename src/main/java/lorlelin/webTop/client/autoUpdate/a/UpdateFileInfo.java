/*
 * Plain data record for one file in an update: whether to replace/add or delete it, which root and
 * subdirectory it belongs under, a main and backup download URL, its size and hash, and an
 * incremental flag.
 */
package lorlelin.webTop.client.autoUpdate.a;

/**
 * <p>Title: Webtop Client</p>
 * <p>Description: The operation system client of webtop public Apps.</p>
 */

public class UpdateFileInfo {
    public final static int UPDATE_TYPE_REPLACE_OR_ADD = 0;
    public final static int UPDATE_TYPE_DELETE = 1;

    public final static int DEST_ROOT_DIR_TYPE_INSTALL = 0;
    public final static int DEST_ROOT_DIR_TYPE_OS_ROOT = 1;
    public final static int DEST_ROOT_DIR_TYPE_CACHE   = 2;

    public String filename;
    public String destDir;

    public int destRootDirType;

    public String downloadUrl;
    public String backupDownloadUrl;

    public int updateType;
    public int size = -1;
    public int hash = -1;
    public boolean doIncremental = false;

}
