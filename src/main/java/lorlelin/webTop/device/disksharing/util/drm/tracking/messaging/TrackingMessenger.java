/*
 * Collects names of files that hit access restrictions and shows them together in one dialog once
 * no new name has arrived for DELAY milliseconds. addWarningFilename queues a name, stamps lastAdd
 * and starts a worker thread if none is running. run polls lastAdd and sleeps until the quiet
 * period has passed. getMessages then drains the queue and clears isRunning under the same lock,
 * so the next name starts a fresh thread. The queue, isRunning and lastAdd are guarded by this
 * object's monitor.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking.messaging;

import java.util.Vector;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class TrackingMessenger implements Runnable {
	/**
	 * Quiet period in milliseconds that must pass after the latest added name before the batch is
	 * shown.
	 */
	public static final int DELAY = 5000;
	
	private Vector filenames = new Vector();
	private boolean isRunning = false;
	private long lastAdd = 0L;
	private static TrackingMessenger trackingMessenger = null;
	
	public static TrackingMessenger get () {
		if (trackingMessenger == null) {
			trackingMessenger = new TrackingMessenger ();
		}
		
		return trackingMessenger;
	}
	
	/**
	 * Empty names and names already waiting in the current batch are dropped; a name can be queued
	 * again once the batch has been drained.
	 */
	public synchronized void addWarningFilename(String filename) {
		if (filename == null) {
			return;
		}
		if (filename.length() <= 0) {
			return;
		}

		//Check for duplicated entries
		for (int i = 0; i < filenames.size(); i++) {
			if (filename.equals((String)filenames.elementAt(i))) {
				return; //Do not add duplicated entries
			}
		}
		
		filenames.addElement(filename);
		lastAdd = System.currentTimeMillis();
		
		if (isRunning) {
			return;
		}
		
		isRunning = true;
		new Thread(this).start();
	}
	
	private synchronized long getLastAdd() {
		return lastAdd;
	}
	private synchronized String[] getMessages() {
		String[] result = new String[filenames.size()];
		
		for (int i = 0; i < filenames.size(); i++) {
			result[i] = (String)filenames.elementAt(i);
		}
		
		filenames.removeAllElements();
		isRunning = false;
		
		return result;
	}
	
	private void popMessage(String[] filenames) {
		String message = "";
		
		for (int i = 0; i < filenames.length; i++) {
			message = message + "&nbsp;&nbsp;-&nbsp;" + filenames[i] + "<BR>";
		}
		message = UIStrings.getStringWithTokenReplace(UIStrings.STRING_TRACKING_MESSENGER_ACCESS_RESTRICTIONS, 
				"FILE_LIST", message);
		System.out.println(message);
		SVOptionPane.showMessageDialog(null, SVStyle.internationalizeText(message, true, false));
	}
		
	public void run() {
		long lastAddL = 0L;
		long waitTime = 0L;
		
		while (true) {
			lastAddL = getLastAdd();
			// Example: names added at 0 and 3000 ms; the thread wakes at 5000, sees only 2000 ms
			// since the last add, sleeps 3000 more and drains both names at about 8000 ms.
			if (((System.currentTimeMillis() - lastAddL) >= DELAY)) {
				String[] messages = this.getMessages();
				
				if (messages.length > 0) {
					popMessage(messages);
				}
				break;
			}
			
			waitTime=DELAY-(System.currentTimeMillis()-lastAddL);
			if (waitTime > 0L) {
				try {
					Thread.sleep(waitTime);
				} catch (Exception ex) {
				}
			}
		}
	}
}
