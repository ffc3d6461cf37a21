/*
 * Drives the client's write work in two ways. start hands this runnable to ThreadBuffer with a 15
 * s period for run, which calls labClient.writeProcessMaintanance. writeNow queues a WriteEvent in
 * an ObjectDispenser, whose listener callback getObject calls labClient.writeProcess. stop tears
 * both down; terminate also clears keepRunning, so any later start does nothing.
 */
package lorlelin.communication.client;

import lorlelin.util.threadpool.ThreadBuffer;

public class LabClientWriteProcess implements java.lang.Runnable, lorlelin.util.objectdispenser.ObjectDispenserListener
  {

    private lorlelin.util.threadpool.ThreadTarget targetWriteProcess = null;

    private p labClient = null;

    private lorlelin.util.objectdispenser.ObjectDispenser eventDispenser = null;

    /**
     * 15 000 ms, passed to ThreadBuffer together with this runnable.
     */
    private final static int PERIOD = 1000 * 15;

    /**
     * Cleared only by terminate; once false, start returns without creating anything.
     */
    private boolean keepRunning = false;

    public LabClientWriteProcess(p labClientL)
      {
        this.labClient = labClientL;
        this.keepRunning = true;
      }

    public void terminate()
      {
        this.keepRunning = false;
        this.stop();
      }

    /**
     * Creates the pooled target and the dispenser only when absent, so calling start twice does
     * not duplicate them.
     */
    public synchronized void start()
      {

        if (this.keepRunning == false)
            return;

        if (this.targetWriteProcess == null)
          {
            this.targetWriteProcess = ThreadBuffer
                .get().execute(WriteProcessThreadPool.NAME,
                    this, PERIOD);
          }
        if (this.eventDispenser == null)
          {
            this.eventDispenser = new lorlelin.util.objectdispenser.ObjectDispenser(
                WriteProcessThreadPool.NAME);
            this.eventDispenser.addListener(this);
          }
        System.out.println("LabClient - WriteProcess - STARTED +++");
      }

    /**
     * Each terminate has its own catch, so a failure in one still lets the other shut down and
     * both fields be nulled.
     */
    public synchronized void stop()
      {
        if (this.targetWriteProcess != null)
          {
            try
              {
                this.targetWriteProcess.terminate();
              }
            catch (Throwable t)
              {}
            this.targetWriteProcess = null;
          }
        if (this.eventDispenser != null)
          {
            try
              {
                this.eventDispenser.terminate();
              }
            catch (Throwable t)
              {}
            this.eventDispenser = null;
          }
        System.out.println("LabClient - WriteProcess - STOPPED ---");
      }

    /**
     * Requires start to have run, since eventDispenser is null before it and after stop.
     */
    public void writeNow()
      {
        this.eventDispenser.addObject(new WriteEvent());
      }

    /**
     * The object is ignored; each queued WriteEvent triggers one write.
     */
    public void getObject(Object object)
      {
        this.labClient.writeProcess();
      }

    /**
     * This is the periodic call to run the write process
     *  
     */
    public void run()
      {
        // Catches Throwable so an error is logged with the client's userID instead of leaving run.
        try
          {
            this.labClient.writeProcessMaintanance();
          }
        catch (Throwable t)
          {
            System.out
                .println("Error in writeProcess periodic a: " + t);
            System.out
                .println("Error in writeProcess periodic b: " + this.labClient.userID);
            t.printStackTrace();
          }
      }

    /**
     * Carries no data; only its arrival matters.
     */
    private class WriteEvent
      {
      }
  }
