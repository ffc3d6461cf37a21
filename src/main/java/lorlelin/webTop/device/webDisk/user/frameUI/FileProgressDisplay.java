/*
 * Contract for a progress view: byte counts reported per transfer identifier, closing, and a
 * cancel flag.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

public interface FileProgressDisplay {

    public void setProgress(Object progressIdentifier, long bytesTransferred);

    public void close();

    public boolean isCanceled();

}
