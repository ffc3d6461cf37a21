package lorlelin.webTop.device.disksharing.diskDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import lorlelin.webTop.device.webDisk.device.PriritiaNASNativeUtils;

import org.junit.Test;

/**
 * A drive's size off Windows (the NAS's drives, and the client programs' on this host): the NAS native library's
 * stand-in (target/native, surefire's java.library.path) reads the folder's file system, and the
 * figures are those java.io.File gives for it.
 */
public class DiskSizeInfoTest {

    @Test
    public void aFolderHasTheSizeOfItsFileSystem() throws Exception {
        assertTrue(PriritiaNASNativeUtils.loadLibrary());
        File folder = new File("target").getAbsoluteFile();

        DiskSizeInfo info = DiskSizeInfo.getDiskSizeInfo(folder.getPath());

        long slack = 64L * 1024 * 1024;   // other programs write meanwhile
        assertEquals(folder.getTotalSpace(), info.totalBytes, slack);
        assertEquals(folder.getUsableSpace(), info.freeBytes, slack);
    }
}
