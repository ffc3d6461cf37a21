/*
 * Groups the pipes to one peer and hands them out in round-robin order, dropping any closed pipe
 * it meets on the way. It also holds keep-alive timestamps and a speed estimate derived from the
 * round trip of a test-sized packet, and compareTo uses that speed to order states. closePipe
 * removes and closes every pipe, and only the first call does anything.
 */
package com.priritia.communication.routing.pipe;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.Iterator;

public class PipeState implements Comparable {

  /**
   * Used as the packet size when calculatePipeSpeed estimates speed for any pipe type other than
   * 2.
   */
  public static final int TCP_TEST_SIZE = 64 * 1024;

  public static final int UDP_TEST_SIZE = 64 * 1024;

  private static Logger log = LoggerFactory.getLogger(PipeState.class);

  /**
   * Fixed at class load from the logger's debug level.
   */
  private static final boolean DEBUG = log.isDebugEnabled();

  private AtomicBoolean isClosed = new AtomicBoolean(false);

  /**
   * Every access to this list synchronizes on the list itself.
   */
  private final ArrayList pipes = new ArrayList(1);

  /**
   * Round-robin cursor; it may point past the end and is wrapped to zero on the next getPipe.
   */
  private int index = 0;

  private long lastKeepAliveResponse = System.currentTimeMillis();

  private long lastKeepAliveRequest = System.currentTimeMillis();

  private long receivedBytes = 0;

  private long sentBytes = 0;

  private int pipeSpeed;

  /**
   * Example with pipes [A, B] and index 0: A is returned and index becomes 1, then B with index 2,
   * then the cursor wraps and A comes again. A closed pipe at the cursor is removed and the same
   * index is tried again. The result is null once the state is closed or no open pipe remains.
   */
  public PipeImpl getPipe() {
    PipeImpl pipe = null;
    synchronized (this.pipes) {
      if (!isClosed.get()) {
        while (pipe == null && pipes.size() > 0) {
          if (index >= pipes.size()) {
            index = 0;
          }
          pipe = (PipeImpl) pipes.get(index);
          if (pipe.isClosed()) {
            this.pipes.remove(index);
            pipe = null;
          } else {
            index++;
          }
        }
      }
    }
    return pipe;
  }

  public int size() {
    return this.pipes.size();
  }

  /**
   * Returns zero when there are no pipes.
   */
  public long getReceiveLastTime() {
    long lastReceiveTime = 0;
    synchronized (this.pipes) {
    Iterator ps = pipes.iterator();
    while (ps.hasNext()) {
      PipeImpl pipe = (PipeImpl) ps.next();
      if (pipe != null && lastReceiveTime < pipe.getReceiveLastTime()) {
        lastReceiveTime = pipe.getReceiveLastTime();
      }
    }
    }
    return lastReceiveTime;
  }
  
  public long getLastIoTime() {
	 long lastIoTime = 0;
	  synchronized (this.pipes) {
	  Iterator ps = pipes.iterator();
	  while (ps.hasNext()) {
		  PipeImpl pipe = (PipeImpl) ps.next();
		  if (pipe != null && lastIoTime < pipe.getLastIoTime()) {
			  lastIoTime = pipe.getLastIoTime();
		  }
	  }
	  }
	  return lastIoTime;
  }

  /**
   * Zero means "not yet set", so the first read computes a value with a round trip of 1.
   */
  public int getPipeSpeed() {
    if (pipeSpeed == 0) {
      calculatePipeSpeed(1);
    }
    return pipeSpeed;
  }


  public void setPipeSpeed(int pipeSpeed) {
    this.pipeSpeed = pipeSpeed;
  }


  /**
   * Example: a TCP pipe with a round trip of 200 gives 65536 / 200 = 327.68, times 1000 gives
   * 327680. A zero round trip is treated as 1 to avoid dividing by zero. getPipe also advances the
   * round-robin cursor.
   */
  public void calculatePipeSpeed( long roundTripTime) {
    if (roundTripTime == 0) {
      if (DEBUG)
        log.debug("roundTripTime is zero!");
      roundTripTime = 1;
    }
    int type = this.getPipe().getPipeType();
    int packageSize;
    switch (type) {
      case 2:
        packageSize = UDP_TEST_SIZE;
        break;
      default:
        packageSize = TCP_TEST_SIZE;
    }
    pipeSpeed = (int) Math.round(((double) packageSize / roundTripTime) * 1000);
  }


  public long getLastKeepAliveResponse() {
    return lastKeepAliveResponse;
  }


  public boolean isClosed() {
    return isClosed.get();
  }


  /**
   * Calling getPipeSpeed here can trigger the speed calculation if no speed is set yet.
   */
  public String toString() {
    return new StringBuffer().append("pipeSpeed=").append(getPipeSpeed())
        .append("; lastKeepAliveResponse=").append(lastKeepAliveResponse)
        .append("; lastKeepAliveRequest=").append(lastKeepAliveRequest)
        .append("; isClosed=").append(this.isClosed).toString();
  }


  public synchronized long getReceivedBytes() {
    return receivedBytes;
  }


  public synchronized long getSentBytes() {
    return sentBytes;
  }


  public void setLastKeepAliveResponse(long lastKeepAliveResponse) {
    this.lastKeepAliveResponse = lastKeepAliveResponse;
  }


  public long getLastKeepAliveRequest() {
    return lastKeepAliveRequest;
  }


  public void setLastKeepAliveRequest(long lastKeepAliveRequest) {
    this.lastKeepAliveRequest = lastKeepAliveRequest;
  }


  /**
   * trimToSize keeps the backing array no larger than the number of pipes held.
   */
  public void addPipe(Pipe pipe) {
    synchronized (this.pipes) {
      pipes.add(pipe);
      pipes.trimToSize();
    }

    if (DEBUG) 
      log.debug("Add a new pipe! " + pipe.getDescription() + "\npipes size = "
          + pipes.size());
  }


  /**
   * Only removes the pipe from the group without closing it; returns whether it was present.
   */
  public boolean closePipe(Pipe pipe) {
    synchronized (this.pipes) {
      return pipes.remove(pipe);
    }
  }


  public void closePipe() {
    try {
      // compareAndSet ensures only the first call closes the pipes; later calls just log.
      if (this.isClosed.compareAndSet(false, true)) {
        synchronized (this.pipes) {
          boolean first = true;
          log.info("== invoke pipeState close pipe.pipes list size="
              + pipes.size());
          if(pipes.size() == 0){
              log.warn("== pipes size == 0!!" , new Exception("pipes size == 0!!"));
          }
          Iterator iter = this.pipes.iterator();
          while (iter.hasNext()) {
            PipeImpl pipe = (PipeImpl) iter.next();
            if (first) {
              first = false;
            }
            // Each pipe is removed through the iterator before it is closed, so the list ends up
            // empty.
            iter.remove();
            log.warn("== invoke pipeState close pipe." + pipe);
            pipe.close();
          }
        }
      } else {
        log.error(
            "== the isClosed already == true. will not invoke pipe close function.",
            new Exception("isClosed already == true"));
      }
    } catch (Exception ex) {
      // Failures are logged rather than thrown, so callers never see an exception from closing.
      log.error("closePipe11:",ex);
    } catch (Throwable t) {
      log.error("closePipe22:",t);
    }

  }


  /**
   * Orders by speed, so faster states sort later; any other kind of object compares as equal.
   */
  public int compareTo(Object compareToObject) {
    int diff = 0;
    if (compareToObject instanceof PipeState) {
      PipeState compareToPipeState = (PipeState) compareToObject;
      diff = this.getPipeSpeed() - compareToPipeState.getPipeSpeed();
    }
    return diff;
  }

}
