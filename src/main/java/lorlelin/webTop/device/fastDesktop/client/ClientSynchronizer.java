/*
 * Client-side clipboard synchronizer tied to a ManagementFrame. startSynchronizing stores the
 * frame, marks the instance as a client, starts the inherited syncing thread and claims global
 * ownership for the first subscriber. stopSynchronizing stops the thread, drops the frame and
 * releases the clipboard unless it holds global ownership.
 */
package lorlelin.webTop.device.fastDesktop.client;

public class ClientSynchronizer extends lorlelin.webTop.device.fastDesktop.ClipboardSynchronizer {
  lorlelin.webTop.device.fastDesktop.client.ManagementFrame managementFrame = null;


  public ClientSynchronizer() {
  }


  public void startSynchronizing( lorlelin.webTop.device.fastDesktop.client.ManagementFrame ManagementFrame, boolean isFirstSubscriber ) {
    this.managementFrame = ManagementFrame;
    isClient = true;

    // Start sync'ing
    startSynchingThread();

    if( isFirstSubscriber ) {
      setGlobalOwner();
    }
  }


  public void stopSynchronizing() {
    stopSynchingThread();
    managementFrame = null;

    if( !isGlobalOwner ) {
      releaseClipboard();
    }
  }


  public lorlelin.service.b.Message makeServiceCall(lorlelin.service.b.Message msg) {

    return null;
  }


  public boolean sendUpdateMessage(lorlelin.service.b.Message msg) {

    return true;
  }


  public boolean isOwner() {
    return managementFrame.isLoggedInUserOwner();
  }


  public boolean isValidToTakeGlobalOwnership() {
    // Returns false whenever no frame is attached, such as after stopSynchronizing.
    return managementFrame != null && managementFrame.isControllingUser();
  }
}
