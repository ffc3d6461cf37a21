package lorlelin.webTop.client.gui3.l;

import static org.junit.Assert.assertEquals;

import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;

import org.junit.Test;

/**
 * The details view's totals over the listed transfers.
 */
public class TransferStatusTrackerTest {

	/** Two 1.5 GB files, 1.2 GB of each sent: the totals pass 2 GB. */
	@Test
	public void totalsOfLargeTransfersAreNotCutToAnInt() {
		TransferStatusTracker tracker = TransferStatusTracker.getSingleton();
		for (int i = 0; i < 2; i++) {
			DeviceTransfer transfer = new DeviceTransfer(null, DeviceTransfer.DIRECTION_TO_DEVICE, "/video" + i + ".mpg", 1500000000L);
			transfer.setBytesTransferred(1200000000L);
			TransferStatusManager.getSingleton().addDeviceTransfer(transfer);
		}
		assertEquals(3000000000L, tracker.getTotalSize());
		assertEquals(2400000000L, tracker.getBytesTransferred());
	}
}
