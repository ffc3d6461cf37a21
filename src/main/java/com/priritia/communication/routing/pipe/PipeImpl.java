/*
 * Carries messages between a local and a remote routing agent. Outgoing messages are stamped with
 * both agent ids and queued in a priority job queue; its worker calls the subclass's doSendMessage
 * and counts each message. Incoming messages that subclasses hand to readData are held in a
 * priority queue. At most one read worker, started through WorkDistributor, drains that queue and
 * passes each message to every registered listener. Subclasses feed the byte counters, timestamps
 * and operation times through the update and add methods, which drive the speed figures, the
 * getInfo text and the shared PipeStatistic singleton; the close notice to listeners runs only
 * once per pipe.
 */
package com.priritia.communication.routing.pipe;

import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.scalability.ScalabilityWatch;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.MessagePriorityBlockingQueue;
import com.priritia.communication.util.MessagePriorityJobQueue;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;

public abstract class PipeImpl implements Pipe {

  private static final long serialVersionUID = 1L;

  private static transient Logger log = LoggerFactory.getLogger(PipeImpl.class);

  /**
   * Read once at class load from the "priritia4" resources, defaulting to false; when true,
   * getInfo and toString add message counts, byte totals and speeds.
   */
  private static final transient boolean DEBUG = ResourceUtilities
      .getResourceBoolean("priritia4",
          "DEBUG", false);
  /**
   * When true, every send is timed with a ScalabilityWatch and reported to ScalabilityLogger under
   * logAction.
   */
  private static final transient boolean SCALABILITYTEST = ResourceUtilities
      .getResourceBoolean("priritia4",
      	"ScalabilityStatistic", false);

  protected static final transient int PAD_WIDTH = 20;

  /* Listeners, guarded by listenerListLock. */
  protected transient List listenerList = new ArrayList();
  /**
   * Firing, closing, adding and removing listeners all hold this lock, so listener callbacks run
   * while it is held. The close path can add a listener from inside it because Java monitors are
   * reentrant.
   */
  protected transient Object listenerListLock = new Object();

  /* Outgoing messages are queued and sent by the job queue.
   */
  protected transient MessagePriorityJobQueue sendPriorityQueue;

  /**
   * Guards readDataFuture; startupReadWork only tries this lock, so a starter that finds it held
   * gives up instead of waiting.
   */
  protected final transient Lock receiveLock = new ReentrantLock();
  
  
  /**
   * Filled by readData, drained by the read worker and cleared when the pipe's close is reported.
   */
  protected final transient MessagePriorityBlockingQueue receiveMessageQueue = new MessagePriorityBlockingQueue();
  

  protected static final transient int DEFAULT_MESSAGE_QUEUE_SIZE = 100;

  protected RoutingAgentId remoteRoutingAgentId = new RoutingAgentId("");

  protected RoutingAgentId localRoutingAgentId = new RoutingAgentId("");

  /**
   * Null means no read worker is running, which is the condition startupReadWork needs before
   * launching one.
   */
  protected transient Future readDataFuture;
  
  protected transient boolean serverSide;

  /**
   * Held by updateSendStartTime and updateSendStat while they change the send start time, last
   * send time and sent byte total.
   */
  protected final transient Object sendLock = new Object();

  protected long sendStartTime;

  protected long sendLastTime;

  protected long sendOperationTime;

  protected long sentBytes;

  protected final transient Object receivedLock = new Object();

  protected long receiveStartTime;

  protected long receiveLastTime;

  protected long receiveOperationTime;

  protected long receivedBytes;

  protected final transient AtomicInteger sentMessageCount = new AtomicInteger(
      0);

  protected final transient AtomicInteger receivedMessageCount = new AtomicInteger(
      0);

  private final transient PipeStatistic pipeStatistic = PipeStatistic
      .getPipeStatisticSingleton();

  protected AtomicBoolean isClosed = new AtomicBoolean(false);

  /**
   * Flipped by the first notifyPipeClosedToListener call so that the close work runs only once.
   */
  private AtomicBoolean notifyPipeClosed = new AtomicBoolean(false);

  /**
   * Null until the first isToServer call, which computes and caches it.
   */
  protected Boolean isToServer;

  protected int pipeCloseEvent = 0;

  /**
   * Computed on the first timed send and then reused; it stays null if the pipe type is not 1, 2
   * or 3.
   */
  private String logAction;

  public PipeImpl() {
    // The matching pipeDecrement happens in notifyPipeClosedToListener, so the global pipe count
    // drops only if the close notice is sent.
    initSendQueue();
    pipeStatistic.pipeIncrement();
    // The last-I/O timestamps start at construction time; start and operation times stay zero
    // until a transfer is recorded.
    receiveLastTime = sendLastTime = System
        .currentTimeMillis();
  }

  /**
   * Produces "<simple class name>, <local name> TO <remote name>".
   */
  public String getDescription() {
    StringBuffer desc = new StringBuffer();
    desc.append(StringUtil.getSimpleClassName(this.getClass())).append(
        ", ");
    desc.append(localRoutingAgentId.getName()).append(
        " TO ").append(remoteRoutingAgentId.getName());
    return desc.toString();
  }

  public RoutingAgentId getRemoteRoutingAgentId() {
    return remoteRoutingAgentId;
  }

  public RoutingAgentId getLocalRoutingAgentId() {
    return localRoutingAgentId;
  }

  public void setRemoteRoutingAgentId(RoutingAgentId id) {
    this.remoteRoutingAgentId = id;
  }

  public void setLocalRoutingAgentId(RoutingAgentId id) {    
    this.localRoutingAgentId = id;
  }

  /**
   * contains uses equals, so a listener equal to one already registered is logged and skipped
   * rather than added twice.
   */
  public void addPipeListener(PipeListener listener) {
	  synchronized (this.listenerListLock) {
		  if (!this.listenerList.contains(listener)) {
			  this.listenerList.add(listener);
		  } else {
			  log.debug(">>>CurrentLoadIssue: The listener already exists for" +
					  " the pipe " + getRemoteRoutingAgentId() + ". So we are not adding it" +
					  "; listener=" + listener);
		  }
	  }
  }

  public void removePipeListener(PipeListener listener) {
    synchronized (this.listenerListLock) {
    	this.listenerList.remove(listener);
    	log.debug(">>>CurrentLoadIssue: Removed a listener for the pipe "
    	    + getRemoteRoutingAgentId());
    }
  }

  private void initSendQueue() {
    // processJob runs once for each queued message on the job queue's own thread, after
    // sendMessage has returned.
    this.sendPriorityQueue = new MessagePriorityJobQueue(-1) {
      public void processJob(Object job) {
    	if (PipeImpl.SCALABILITYTEST) {
    		if (logAction == null) {
    			// Type 1 chooses the label by isToServer, while types 3 and 2 always get fixed
    			// labels.
    			if (1 == getPipeType()) {
    				logAction = isToServer() ? "RELAY-TCP-MESSAGE" : "DIRECT-TCP-MESSAGE";
    			} else if (3 == getPipeType()) {
    				logAction = "RELAY-TCP-MESSAGE";
    			} else if (2 == getPipeType()) {
    				logAction = "DIRECT-UDP-MESSAGE";
    			}
    		}
    		ScalabilityWatch timeWatch = new ScalabilityWatch();
    		timeWatch.start();
    		doSendMessage((Message)job);
    		timeWatch.stop();
    		ScalabilityLogger.log(logAction, true, timeWatch.getTime(), 1);
    	} else {
    		doSendMessage((Message) job);
    	}
        // Reached only if doSendMessage returns normally; a throwing send skips both the count and
        // the notify.
        incrementSentMessages();
        // wake up threads waiting on the send queue
        synchronized (sendPriorityQueue) {
          sendPriorityQueue.notify();
        }
      }
    };
  }

  public void notifyPipeClosedToListener() {
    if (notifyPipeClosed.compareAndSet(false, true)) {
    	log.warn("== [" + hashCode() + "]== notifyPipeClosed" + toString(), 
    			new Exception("notifyPipeClosed:"+this.hashCode()));

    	// Balances the pipeIncrement in the constructor.
    	pipeStatistic.pipeDecrement();
    	// notify the listener the pipe is closed.
    	synchronized (listenerListLock) {
    		// With no listeners registered, the routing agent singleton is added, so the close is
    		// still reported to something.
    		if (0 == listenerList.size()) {
    			this.addPipeListener((PipeListener) InternalCommunicationFactory
    					.getSingleton().getRoutingAgentSingleton());
    			log.warn(">>>CurrentLoadIssue: pipe:"+this.hashCode()
    					+" listener is empty");
    		}
    		Iterator iter = listenerList.iterator();
    		while (iter.hasNext()) {
    			// Each listener's failure is logged inside the loop, so the remaining listeners
    			// are still told of the close.
    			try {
    				PipeListener listener = (PipeListener) iter.next();
    				log.debug(">>>CurrentLoadIssue: == will notify listener pipe close event:"
    						+ listener +"; "+ toString());
    				listener.handlePipeClosed(this);
    			} catch (Exception ex) {
    				log.error(">>>CurrentLoadIssue: HandlePipeClosed failed with ", ex);
    			}
    		}
    	}
    	// stop the thread for this pipe, and also clear the receive message queue.
    	try {
    		// Holding the lock keeps startupReadWork from launching a worker and read() from
    		// clearing readDataFuture while it is being cancelled; cancel(true) also interrupts a
    		// running worker.
    		this.receiveLock.lock();
    		if (readDataFuture!=null) {
    			readDataFuture.cancel(true);
    		}
    		if (receiveMessageQueue.size()>0) {
    			receiveMessageQueue.clear();
    		}
    	} finally {
    		receiveLock.unlock();
    	}
    } else {
    	log
    	.warn(">>>CurrentLoadIssue: ==["+this.hashCode()+"] will not notify listener, because" +
    			" we already do that::notifyPipeClosed="+notifyPipeClosed.get()+ toString());
    }
  }

  /**
   * Unlike the close notice, a listener exception here is not caught and stops the remaining
   * listeners from being told.
   */
  public void firePipeConnected() {
    synchronized (listenerListLock) {
      Iterator iter = listenerList.iterator();
      while (iter.hasNext()) {
        PipeListener listener = (PipeListener) iter.next();
        listener.handlePipeConnected(this);
      }
    }
  }

  public void firePipeReceiveMessage(final Message message) {
	  /*
	   * Listeners are notified on the calling thread.
	   */
	  synchronized (listenerListLock) {
		  Iterator iter = listenerList.iterator();
		  while (iter.hasNext()) {
			  PipeListener listener = (PipeListener) iter.next();
			  // An exception from a listener leaves this method; read() logs it and moves to the
			  // next message, so later listeners miss that message.
			  listener.receiveMessage(message);
		  }
	  }
  }
  
/**
 * Starts the read worker unless one is already running.
 */
  private void startupReadWork() {
	  // to protect concurrent entry to this method
	  if (!receiveLock.tryLock()) {
		  // Another thread holds the lock: it is starting a worker, clearing one in read(), or
		  // closing the pipe.
		  return;
	  }
	  try {
		  if (readDataFuture != null) {
			  // A running worker keeps polling until the queue is empty, so it will pick up the
			  // message just queued.
			  return;
		  }
		  Runnable work = new Runnable() {
			  public void run() {
				  try {
					  read();
				  } catch (Exception e) {
					  log.error("===== pipe read thread error:", e);
				  }
			  }
		  };		
		  // The Future is kept so the close path can cancel the worker.
		  readDataFuture = WorkDistributor.getWorkDistributorSingleton()
		  .doWork(2,work);

	  } catch (Exception e) {
		  log.error("===== pipe readWork error: readDataFuture:" + readDataFuture
				  + ";", e);
		  // Resetting the handle lets the next readData try to start a worker again.
		  readDataFuture = null;
	  } finally {
		  receiveLock.unlock();
	  }
  }
  
  /**
   * Drains the receive queue until poll yields null or the pipe is closed, stamping each message
   * with this pipe and both agent ids before counting and dispatching it.
   */
  private void read() {
	  while (!isClosed.get()) {
		  try {
			  MessageImpl message = (MessageImpl)receiveMessageQueue.poll();
				if (message!=null) {
				  CommunicationUtility.setSourcePipe(message, this);
				  message.setLocalRoutingAgentId(localRoutingAgentId);
				  message.setRemoteRoutingAgentId(remoteRoutingAgentId);
				  message.setReceived(true);
				  incrementReceivedMessages();
				  firePipeReceiveMessage(message);
			  }else{
			    break;
			  }
		  }catch (Exception e) {
			  // The failure is logged and the loop continues with the next poll, so one bad
			  // message does not stop the worker.
			  log.error("===== The pipe read or fire listener error:", e);
		  }
	  }
	  // allow a new read worker to be started
	  try {
		  // Clearing the handle under the lock lets the startupReadWork call below, or one from
		  // readData, launch a new worker.
		  this.receiveLock.lock();
		  this.readDataFuture = null;
	  } finally {
		  this.receiveLock.unlock();
	  }
	  // A message queued after the last poll would otherwise wait for the next readData.
	  if (!isClosed.get() && receiveMessageQueue.size() > 0 && !listenerList.isEmpty()) {
		  startupReadWork();
	  }
  }
  
  
  /**
   * The message is queued even when nobody is listening; it then waits until a later readData
   * finds a listener and starts a worker.
   */
  protected void readData(Message message) {
	 receiveMessageQueue.offer(message);
	 
	/*
	 * if no listener, no need to read.
	 */
	if (!listenerList.isEmpty()) {
		startupReadWork();
	}
  }
  
  /**
   * The argument must be a MessageImpl or the cast throws; the call returns once the message is
   * queued, before it is actually sent.
   */
  public void sendMessage(Message data) {
    MessageImpl message = (MessageImpl) data;
    message.setLocalRoutingAgentId(localRoutingAgentId);
    message.setRemoteRoutingAgentId(remoteRoutingAgentId);
    this.sendPriorityQueue.addJob(message);
  }

  protected abstract void doSendMessage(Message message);

  /**
   * Scales bytes per operation-time unit by 1000. For example, 5000 bytes over 250 gives 20,
   * returned as 20000; with zero operation time the byte count itself is scaled, so 300 bytes
   * gives 300000.
   */
  private int getSpeed(long size, long operationTime) {
    double speed = 0;
    if (operationTime == 0) {
      speed = (size + 0.0);
    } else {
      speed = (size + 0.0) / operationTime;
    }
    return (int) Math.round(speed * 1000);
  }

  /**
   * Only the first call records a time; later calls keep the original start.
   */
  protected void updateSendStartTime() {
    synchronized (sendLock) {
      if (sendStartTime == 0) {
    	  sendStartTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Adds to both this pipe's totals and the global PipeStatistic totals.
   */
  protected void updateSendStat(int sendNum) {
    synchronized (sendLock) {
    	sendLastTime = System.currentTimeMillis();
    	sentBytes += sendNum;
    }
    
    this.pipeStatistic.addSentBytes(sendNum);
  }

  public long getSendOperationTime() {
    return sendOperationTime;
  }

  /**
   * Returns zero until at least one message has gone through the send queue.
   */
  public int getSendSpeed() {
    if (sentMessageCount.get() == 0) {
      return 0;
    } else
      return getSpeed(sentBytes, getSendOperationTime());
  }

  protected void updateReceiveStartTime() {
    // Like the send side, only the first call records a start time.
    if (receiveStartTime == 0) {
    	receiveStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Adds to both this pipe's receive totals and the global PipeStatistic totals.
   */
  protected void updateReceiveStat(int receiveNum) {
	receiveLastTime = System.currentTimeMillis();
    this.receivedBytes += receiveNum;
    this.pipeStatistic.addReceivedBytes(receiveNum);
  }

  public long getReceiveOperationTime() {
    return this.receiveOperationTime;
  }

  /**
   * Returns zero until the read worker has counted at least one received message.
   */
  public int getReceiveSpeed() {
    if( receivedMessageCount.get() == 0 ) 
      return 0;
    return getSpeed(receivedBytes,getReceiveOperationTime());
  }

  public void setServerSide(boolean serverSide) {
    this.serverSide = serverSide;
  }

  protected String getSide() {
    return serverSide ? "Server" : "Client";
  }

  public long getReceivedBytes() {
    return receivedBytes;
  }

  public long getSentBytes() {
    return sentBytes;
  }

  private void incrementSentMessages() {
    sentMessageCount.incrementAndGet();
    this.pipeStatistic.incrementSentMessages();
  }

  public int getSentMessageCount() {
    return sentMessageCount.get();
  }

  private void incrementReceivedMessages() {
	  receivedMessageCount.incrementAndGet();
    this.pipeStatistic.incrementReceivedMessages();
  }

  public int getReceivedMessageCount() {
    return receivedMessageCount.get();
  }

  /**
   * Each label is padded to PAD_WIDTH columns, so the values line up in one column.
   */
  public String getInfo() {
    StrBuilder infoBuilder = new StrBuilder();
    infoBuilder.appendFixedWidthPadRight("pipe description:", PAD_WIDTH, ' ')
        .appendln(this.getDescription());

    if (DEBUG) {
    	infoBuilder.appendFixedWidthPadRight("received:", PAD_WIDTH, ' ').append(
    	    receivedMessageCount.get()).appendln(" messages");
    	infoBuilder.appendFixedWidthPadRight("received:", PAD_WIDTH, ' ').append(
    			this.receivedBytes).appendln(" bytes");
    	infoBuilder.appendFixedWidthPadRight("received speed:", PAD_WIDTH, ' ')
    	.append(this.getReceiveSpeed()).appendln(" byte/s");

    	infoBuilder.appendFixedWidthPadRight("sent:", PAD_WIDTH, ' ').append(
    	    sentMessageCount.get()).appendln(" messages");
    	infoBuilder.appendFixedWidthPadRight("sent:", PAD_WIDTH, ' ').append(
    			this.sentBytes).appendln(" bytes");
    	infoBuilder.appendFixedWidthPadRight("sent speed:", PAD_WIDTH, ' ')
    	.append(this.getSendSpeed()).appendln(" byte/s");
    }
    return infoBuilder.toString();
  }

  /**
   * Because toString uses getInfo, every log line that prints a pipe includes the counters when
   * DEBUG is on.
   */
  public String toString() {
    return this.getInfo();
  }

  public boolean isClosed() {
    return this.isClosed.get();
  }

  public long getReceiveLastTime() {
    return this.receiveLastTime;
  }
  
  public long getReceiveStartTime() {
    return this.receiveStartTime;
  }
  
  public long getSendLastTime() {
    return this.sendLastTime;
  }  
  
  public long getSendStartTime() {
    return this.sendStartTime;
  }  
  
  /**
   * Both times start at construction, so a pipe with no traffic reports its creation time.
   */
  public long getLastIoTime() {
	return Math.max(this.sendLastTime, this.receiveLastTime);
  }


  public void addSendOperationTime(long operationTime) {
    sendOperationTime += operationTime;
  }

  public void addReceiveOperationTime(long operationTime) {
	  this.receiveOperationTime += operationTime;
  }

  /**
   * The value is cached on the first call, so a later setRemoteRoutingAgentId does not change the
   * answer.
   */
  public boolean isToServer() {
    if (isToServer == null) {
      this.isToServer = new Boolean(!CommunicationUtility
          .isClientSide(remoteRoutingAgentId.getName()));
    }
    return isToServer.booleanValue();
  }
  
  public int getCloseEvent() {
    return this.pipeCloseEvent;
  }  
  
  public void setCloseEvent(int closeEvent) {
    this.pipeCloseEvent = closeEvent;
  }    
}
