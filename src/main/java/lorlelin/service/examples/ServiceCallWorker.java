/*
 * Runs one service call on its own thread. runMessage stores the service and its receiver IDs in
 * fields and starts a thread whose run calls them. The thread logs the elapsed time or the error,
 * and the replies are not kept.
 */
package lorlelin.service.examples;

public class ServiceCallWorker implements Runnable {


  private lorlelin.service.b.Service service = null;
  private long[] receiverIDs = null;




  /**
   * The thread reads the fields only after it starts, so they must stay unchanged until then.
   */
  public void runMessage(lorlelin.service.b.Service serviceL, long[] receiverIDsL) {
    service = serviceL;
    receiverIDs = receiverIDsL;
    new Thread(this).start();
  }



  public void run() {
    try {
      long time = System.currentTimeMillis();
      service.call(receiverIDs);
      System.out.println("CalWorker DONE DONE DONE DONE DONE DONE in "+(System.currentTimeMillis()-time)+" msec");
    }
    catch (Exception e) {
      System.out.println("Error in CalWorker: " + e);
      e.printStackTrace();
    }
  }
}
