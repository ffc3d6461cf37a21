/*
 * Runs one share removal through NASConnector on the timer scheduler; the constructor queues the
 * job itself, so creating an instance is enough to schedule it.
 */
package lorlelin.webTop.device.disksharing.diskClient.nas;

import lorlelin.util.thread.TimerScheduler;

public class PermissionRemover implements Runnable {
    private String smbName;

    public PermissionRemover(String smbName) {
        this.smbName = smbName;
        TimerScheduler.getSingleton().addTimerJob(this);
    }

    public void run() {
        try {
            NASConnector.removeDrivePermission(smbName);
        } catch (Throwable e) {
            System.out.println("PermissionRemover.run error=" + e);
        }
    }
}
