package lorlelin.communication.client;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;

import lorlelin.util.Signaler;

/**
 *
 * This is the class that tests raw socket ability of a port of Server.
 *
 */
public class RawSocketTester implements Runnable {
  private String serverName = null;

  private int serverPort = -1;

  private Signaler signaler = null;

  private RawSocketListener listener = null;

  private boolean keepRunning = false;

  private boolean isRunning = false;


  // isStop = true tells the tester to stop the test; false while the client needs the test.
  private boolean isStop = true;

  private int trialNumber = 0;

  private static final int NUM_OF_TRIAL = 8;

  private static final int MIN_TRIAL_PERIOD = 30000;

  private static final int BASE_TRIAL_PERIOD = 3000;

  // Start time, used for debug output only.
  private long starttime = System.currentTimeMillis();


  public RawSocketTester(String serverName, int serverPort, RawSocketListener listener) {
    // With invalid arguments keepRunning stays false and signaler stays null, so resetTester
    // returns at once and no test ever runs.
    if(listener == null) return;

    if(serverName == null) return;

    if(serverPort < 1) return ;

    this.listener = listener;

    this.serverName = serverName;

    this.serverPort = serverPort;

    signaler = new Signaler();

    keepRunning = true;
  }


  public void terminate() {
    // Permanent: once keepRunning is false, resetTester ignores this tester.
    keepRunning = false;

    if(signaler != null)
    {
      signaler.signal();
      signaler.signal();
      signaler.signal();
    }
  }


  /**
   * Set the running status of test thread
   * @param status
   */
  private synchronized void setIsRunning(boolean status) {
    isRunning = status;
  }


  private synchronized int getTrialNumber() {
    return trialNumber;
  }


  private synchronized void incrementTrialNumber() {
    ++trialNumber;
  }


  public synchronized void resetTester() {
    // Check if this instance of tester is still useful
    if(!keepRunning) return;

    isStop = false;
    // Restarting from trial 0 also resets the wait period to its shortest value.
    trialNumber = 0;
    // Wake up the testing thread
    signaler.signal();
    // Only one test thread per tester; if it is already running, it is woken instead of
    // duplicated.
    if(isRunning) return;

    // Start the testing thread
    new Thread(this, "RawSocketTester").start();
    // Set here as well as in run, so a second call arriving before the new thread starts does not
    // start another thread.
    isRunning = true;
  }


  public synchronized void stopTester() {
    // If testing or waiting event (isStop = false), set flag (isStop = true)
    // Otherwise, Do nothing
    if(isStop) return;

    isStop = true;
    signaler.signal();
    signaler.signal();
  }


  private synchronized boolean isStop() {
    return isStop;
  }


  private boolean testRawSocket() {
    System.out.println(" ====== Do testRawSocket 10: " +
                       (System.currentTimeMillis() - starttime));
    boolean status = false;
    try {
      Socket socket = new Socket(serverName, serverPort);
      // A read blocks for at most 8888 ms; a timeout throws and counts as a failed test.
      socket.setSoTimeout(8888);
        InputStream in = socket.getInputStream();

        DataInputStream din = new DataInputStream(in);
           // The server must send the int -90000, big-endian per DataInputStream, as its first
           // four bytes; anything else, or any error, counts as not allowed.
           if(din.readInt() == -90000){
              status = true;
           }
        din.close();
        in.close();

      socket.close();
    }
    catch(Throwable e) {
    }
    System.out.println(" ====== Do testRawSocket 20: " +
                       (System.currentTimeMillis() - starttime) + ":" +
                       status);
    return status;
  }


  private boolean continueOperation() {
    return keepRunning && !isStop();
  }

  public void run() {
    // Set status of Testing thread
    setIsRunning(true);
    System.out.println("RowSocketTester thread start");

    long waitTime = 0;
    long elapsed = 0;

    // Execute trial for NUM_OF_TRIAL times or until rawsocket is allowed
    while(continueOperation()) {
      // Countdown: Calculate wait time
      elapsed = System.currentTimeMillis();
      // Wait = 30000 + 2^n × 3000 ms: trial 0 waits 33000 ms, and trial 7 waits 30000 + 128 × 3000
      // = 414000 ms.
      waitTime = MIN_TRIAL_PERIOD + (long)Math.pow(2, getTrialNumber()) * BASE_TRIAL_PERIOD;

      // Countdown: Loop until the trial period has expired,
      // since signaler.waitForSignal can return at any time.
      while(continueOperation() && (System.currentTimeMillis() - elapsed < waitTime)) {
          System.out.println("wait: "+
                             waitTime + ":" + (2^getTrialNumber())+":" + getTrialNumber() + "::" + MIN_TRIAL_PERIOD);
          signaler.waitForSignal(waitTime);
          // Recomputed after each wake-up, so a resetTester during the wait drops the period back
          // to the trial 0 value. The start time is not reset.
          waitTime = MIN_TRIAL_PERIOD + (long)Math.pow(2, getTrialNumber()) * BASE_TRIAL_PERIOD;
      }

      // When stopped, continue returns to the loop test, which then ends the thread.
      if(!continueOperation()) continue;

      // Timeout: Verify if this client allows Raw Socket communication
      if (testRawSocket()) {
          listener.rawSocketIsAllowed();

          // After a success the thread ends, so the listener is called at most once per run.
          break;
      }

      // After 8 failures the thread ends; the waits then total 8 × 30000 + 255 × 3000 = 1005000
      // ms.
      incrementTrialNumber();

      // Verify if run out all trial numbers
      if(getTrialNumber() >= NUM_OF_TRIAL)
      {
        break;
      }
    }

  // Signal that this Testing thread stops
  setIsRunning(false);
  System.out.println("RowSocketTester thread done");
  }
}
