/*
 * Runs a service call on the caller's thread while a watcher copy of the same object runs on a
 * thread pool and cancels the service once the timeout passes. call checks its arguments, stores
 * the service, receivers and timeout in fields, bumps the generation counter, starts the watcher
 * and then calls the service synchronously. run keeps polling only while keepRunning is set and
 * the generation it captured at start is still current. Subclasses can hook returnAction for
 * results and timeoutAction for expiry.
 */
package lorlelin.service.internal.engine;

import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.util.threadpool.ThreadBuffer;
import lorlelin.util.threadpool.ThreadPoolManager;

public class CallRunner implements Runnable
{
  private int timeout = 1000; //milli seconds by default
  private Service service = null;
  boolean keepRunning = false;
  private volatile int generation = 0;
  protected long[] receiverIDs = null;
  private String threadPoolName = null;

  public void setThreadPoolName(String name) {
    threadPoolName = name;
  }

  public Message call(Service serviceL, long receiverIDsL, int timeoutL) throws Exception {
     Message[] message = call(serviceL, new long[] {receiverIDsL}, timeoutL);
     return message[0];
  }
  
  public Message[] call(Service serviceL, long[] receiverIDsL, int timeoutL)
      throws Exception
  {
     // Timeouts of 100 ms or less are rejected, since the watcher polls only every 800 ms.
     if (timeoutL <= 100) {
        throw new Exception("CallRunner error: Timeout value is too small");
     }
     if (receiverIDsL.length == 0) {
        throw new Exception("CallRunner error: receiverIDs length is zero");
     }
     timeout = timeoutL;
     service = serviceL;
     this.receiverIDs = receiverIDsL;
     // A watcher left from an earlier call sees a changed generation and stops instead of timing
     // out the new call.
     generation++;
     keepRunning = true;
    //start the timeout watcher
    if (threadPoolName != null) {
      ThreadPoolManager.runTarget(threadPoolName, this);
    }
    else {
      ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this, -1);
    }
     
     //call the service
     Message[] result = service.call(receiverIDs);
     returnAction(result);

     // The watcher notices this only at its next poll, so it may linger for up to 800 ms after the
     // call returns.
     keepRunning = false;
     return result;
  }
     
   public void run() {
      try {
         long startTime = System.currentTimeMillis();
         int myGeneration = generation;
         while (keepRunning == true && myGeneration == generation) {
            // Cancellation stops the watcher without calling timeoutAction or service.cancel.
            if (service.getInputMessage().isCancelled() == true) {
               keepRunning = false;
            }
            // With a 1000 ms timeout, polls land near 0, 800 and 1600 ms, so expiry is caught at
            // about 1600 ms, up to 800 ms late.
            boolean isTimeout = (System.currentTimeMillis() - startTime) > timeout;
            if (isTimeout == true) {
               keepRunning = false;
               timeoutAction();
               service.cancel();
            }
            Thread.sleep(800);
         }
      }
      catch (Exception e) {
         System.out.println("Error in call runner: " + e);
      }
   }
   
   protected void returnAction(Message[] result){
   }

   protected void timeoutAction(){
   System.out.println("CallRunner timeoutAction");
   }
}
