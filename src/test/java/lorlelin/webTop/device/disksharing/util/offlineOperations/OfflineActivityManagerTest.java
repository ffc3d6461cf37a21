package lorlelin.webTop.device.disksharing.util.offlineOperations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import lorlelin.webTop.device.disksharing.util.TransmissionProcessManager;

import org.junit.Test;

/**
 * Shared disk changes made while the device is offline are kept to be replayed: repeated moves of a
 * file collapse into one, and the folders it left and reached list it. The transmission manager
 * that sends a subscriber's changes stops also when its subscriber ids are unset (Long.MIN_VALUE).
 */
public class OfflineActivityManagerTest {

    private static void rename(OfflineActivityManager manager, long fileID, String from, String to, long oldParent, long newParent) {
        Vector oldNames = new Vector();
        oldNames.add(new String[] {from});
        Vector newNames = new Vector();
        newNames.add(new String[] {to});
        Vector parents = new Vector();
        parents.add(new long[] {oldParent, newParent});
        manager.addActivityRename(7, 2002, new long[] {fileID}, oldNames, newNames, parents);
    }

    @Test
    public void repeatedMovesOfAFileCollapseKeepingTheFirstFolder() {
        OfflineActivityManager manager = new OfflineActivityManager(null);
        rename(manager, 55, "a.txt", "b.txt", 10, 20);
        rename(manager, 56, "c.txt", "d.txt", 10, 10);
        rename(manager, 55, "b.txt", "e.txt", 20, 30);

        assertEquals(2, manager.getCount());
        assertTrue(manager.isRegisteredForRename(2002, 55));
        assertFalse(manager.isRegisteredForDeletion(2002, 55));
        assertArrayEquals(new long[] {56, 55}, manager.contentFileIDsToRemove(2002, 10));
        assertArrayEquals(new long[] {55}, manager.contentFileIDsToAdd(2002, 30));
        assertNull(manager.contentFileIDsToAdd(2002, 20));
        assertNull(manager.contentFileIDsToRemove(2002, 20));
    }

    @Test
    public void aTransmissionManagerWithAnUnsetSubscriberStops() {
        TransmissionProcessManager manager = new TransmissionProcessManager(Long.MIN_VALUE, Long.MIN_VALUE);
        manager.terminate();
    }
}
