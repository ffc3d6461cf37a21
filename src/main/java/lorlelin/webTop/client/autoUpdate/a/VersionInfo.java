package lorlelin.webTop.client.autoUpdate.a;

import java.util.Vector;

/**
 * <p>Title: Webtop Client</p>
 * <p>Description: The operation system client of webtop public Apps.</p>
 */

public class VersionInfo {
    public String versionName;
    public int versionID;
    public boolean isVersionCurrent;

    public Vector versionUpdateInfos = new Vector(10);

    /**
     * Sums size over every UpdateFileInfo in versionUpdateInfos. An empty list gives 0, and an
     * entry whose size is still -1 lowers the total by one.
     */
    public int getTotalSize() {
        int totalSize = 0;

        for (int i = 0; i < versionUpdateInfos.size(); i++) {
            UpdateFileInfo ufi = (UpdateFileInfo) versionUpdateInfos.elementAt(i);
            totalSize += ufi.size;
        }

        return totalSize;
    }

}
