/*
 * Wraps one non-blocking TCP SocketChannel as a pipe. Outgoing messages and strings go into a
 * WriteMessageBuffer, and a ReadMessageBuffer parses incoming bytes and hands each decoded object
 * to putData. Before startListening is called, decoded objects wait in receiveDataQueue for
 * readMessage or readString, which block for up to the functional timeout; after it, they go
 * straight to the parent's readData. The NioPipeManager owns the selector registration, and
 * scheduledForFlush lets the pipe be queued for writing only once at a time. close runs only once:
 * it wakes blocked readers, closes the write buffer, optionally waits for queued sends,
 * deregisters from the manager and notifies listeners.
 */
package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.communication.Message;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.util.concurrent.SimpleBlockingQueue;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.commons.lang.text.StrBuilder;

/**
 * Pipe Implement
 * NioPipeManager  --> Pipe Manager to write/read block
 */
public class NioTcpPipeImpl extends PipeImpl {
  private static final long serialVersionUID = 1L;

  private static transient Logger log = LoggerFactory.getLogger(NioTcpPipeImpl.class);

  /**
   * Fallback functional timeout in milliseconds, used when the socket reports an SO_TIMEOUT of
   * zero or less, where zero means an infinite wait.
   */
  public static final long DEFAULT_TIMEOUT = 10000;//默认的功能性超时10s

  //关闭时放入接收队列，用于唤醒等待读取的线程
  private static final transient Object END_MARK = new Object();
  /**
   * 是否已经注册到写阻塞管理器中,确保只注册一次
   */
  private final transient AtomicBoolean scheduledForFlush = new AtomicBoolean(false);

  protected final transient NioPipeManager nioPipeManager;//管理 NioTcpPipeImpl 上的读写事件。
  private transient SelectionKey selectionKey;//在当前的Selector注册后的凭证
  protected final transient SocketChannel channel;//该管道所使用的 Channel.
  private final transient Socket socket;//通道所使用的 Socket.
  private final String remoteAddress;//远程连接的地址
  private final int remotePort;//远程连接的埠口
  private final String localAddress;//本地地址
  private final int localPort;//本地端口
  private final transient ReadMessageBuffer readBuffer;//该管道所使用的缓冲
  private final transient WriteMessageBuffer writeBuffer;//该管道所使用的缓冲

  /**
   * Holds decoded objects until startListening flips the flag, plus END_MARK on close; readObject
   * takes from it with the timeout.
   */
  protected final transient BlockingQueue receiveDataQueue = new SimpleBlockingQueue();
  //unmodifiable
  private final long creationTime;//创建时间

  private long lastIdleTimeForBoth;//两方没有读写操作的空闲的起始时间,只作记录用
  private long lastIdleTimeForRead;//读操作的空闲时间
  private long lastIdleTimeForWrite;//写操作的空闲时间
  private long timeout;//功能性超时时间

  private final transient AtomicBoolean startListening = new AtomicBoolean(false);//为true时收到的数据直接交给监听器,否则放入接收队列

  /**
   * Both endpoints' addresses and ports are captured once into final fields, so the getters never
   * touch the socket again; all idle timestamps and creationTime start at the same instant.
   */
  public NioTcpPipeImpl(NioPipeManager nioPipeManager, SocketChannel sc) {
    long currentTimeMillis = System.currentTimeMillis();
    lastIdleTimeForWrite = currentTimeMillis;
    lastIdleTimeForRead = currentTimeMillis;
    lastIdleTimeForBoth = currentTimeMillis;
    creationTime = currentTimeMillis;
    this.nioPipeManager = nioPipeManager;
    this.channel = sc;
    socket = sc.socket();
    remoteAddress = socket.getInetAddress().getHostAddress();
    remotePort = socket.getPort();
    localAddress = socket.getLocalAddress().getHostAddress();
    localPort = socket.getLocalPort();
    this.readBuffer = new ReadMessageBuffer(this);
    this.writeBuffer = new WriteMessageBuffer(this);
    // A SocketException leaves timeout at 0, and the check below turns 0 into DEFAULT_TIMEOUT, so
    // a socket with SO_TIMEOUT 0 ends up with 10000 ms.
    try {
      timeout = socket.getSoTimeout();
    } catch (SocketException ex) {
    }
    if (timeout <= 0) {
      timeout = DEFAULT_TIMEOUT;
    }
  }

  /**
   * An interruption or I/O failure while queuing closes the pipe at once and is only logged, so
   * the caller never receives an exception.
   */
  protected void doSendMessage(Message data) {
    try {
      writeBuffer.putMessage(data);
    } catch (InterruptedException e) {
      log.info(super.getSide() + ", " + e);
      close(true);
    } catch (IOException e) {
      log.info(super.getSide() + ", " + e);
      close(true);
    }
  }

  /**
   * Only interruption is caught here, and in that case the pipe is closed immediately.
   */
  public void sendString(String string) {
    try {
      writeBuffer.putString(string);
    } catch (InterruptedException e) {
      log.info(super.getSide() + ", " + e);
      close(true);
    }
  }

  /**
   * Delegates entirely to the write buffer's network-alive flag.
   */
  boolean needSend() {
    return writeBuffer.isNetworkAlive();
  }

  /*
  * 已经注册了事件监听器,需要通知
  * */
  public void startListening() {
    startListening.set(true);
  }

  /*
   * 数据到达，调用监听器或加入处理队列
   * */
  void putData(Object obj) {
    // Null arrives from ReadMessageBuffer when a keep-alive frame has the wrong size, and it is
    // dropped.
    if (obj == null) {
      return;
    }
    // Once listening, objects are passed to readData as Message; before that, strings and messages
    // alike are queued for readObject.
    if (startListening.get()) {
      Message msg = (Message) obj;
      super.readData(msg);
    } else {
      receiveDataQueue.offer(obj);
    }
  }


  /**
   * Synchronized, so only one reader waits on the queue at a time. It returns null when it takes
   * END_MARK, which only the first reader after close consumes, or when interrupted, which also
   * closes the pipe. An empty wait of timeout ms, 10000 by default, throws
   * PririTiaTimeoutException.
   */
  private synchronized Object readObject() throws PririTiaTimeoutException {
    Object obj = null;
    try {
      obj = receiveDataQueue.poll(timeout, TimeUnit.MILLISECONDS);
      if (obj == null) {
        throw new PririTiaTimeoutException();
      } else if (END_MARK == obj) {
        obj = null;
      }
    } catch (InterruptedException e) {
      close(true);
    }

    return obj;
  }

  public String readString() throws PririTiaTimeoutException {
    // Casts whatever readObject returns, so the null that follows a close passes through
    // unchanged.
    return (String) readObject();
  }

  public Message readMessage() throws PririTiaTimeoutException {
    return (Message) readObject();
  }

  public void close(boolean immediately) {
    // getAndSet lets only the first call do the work; later calls only log a warning.
    if (isClosed.getAndSet(true)) {
      log.warn("== the NioPipe already closed. will not notify listener." + toString());
      return;
    }
    log.info("== pipe closed, pipe=" + toString());
    // Offered first, so a thread blocked in readObject wakes with null instead of waiting out the
    // timeout.
    receiveDataQueue.offer(END_MARK);
    writeBuffer.close();
    // A graceful close waits while the inherited sendPriorityQueue is non-empty, for up to five
    // 1-second waits, about 5 s in all. Each wake-up counts as one of the five, whether a notify
    // or the timeout caused it.
    if (!immediately && this.sendPriorityQueue != null) {//等待所有数据传输完毕
      synchronized (sendPriorityQueue) {
        int count = 0;
        //最多等待5次,每次1秒
        while (sendPriorityQueue.size() > 0 && count < 5) {
          try {
            sendPriorityQueue.wait(1000);
            count++;
          } catch (InterruptedException e) {
            break;
          }
        }

      }
    }
    // Listeners are notified in finally, so they hear of the close even when removal from the
    // manager fails; any Throwable they raise is logged, not rethrown.
    try {
      nioPipeManager.remove(this);
    } catch (IOException e) {
      log.warn("", e);
    } finally {
      try {
        notifyPipeClosedToListener();
      } catch (Exception ex) {
        log.warn("== NioPipe notify pipe closed to listener error11:", ex);
      } catch (Throwable ex) {
        log.warn("== NioPipe notify pipe closed to listener error22:", ex);
      }
    }
  }

  public void close() {
    // The default close does not wait for queued sends.
    this.close(true);
  }

  public void firePipeClosed() {
    // Notifies listeners without setting isClosed or touching the buffers, unlike close.
    super.notifyPipeClosedToListener();
  }

  public boolean isScheduledForFlush() {
    return scheduledForFlush.get();
  }

  public boolean setScheduledForFlush(boolean flag) {
    // Setting true succeeds only if the flag was false, so the one caller that gets true is the
    // one that schedules the flush; clearing always returns true.
    if (flag) {
      return scheduledForFlush.compareAndSet(false, true);
    }
    scheduledForFlush.set(false);
    return true;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public SelectionKey getSelectionKey() {
    return this.selectionKey;
  }

  public void setSelectionKey(SelectionKey selectionKey) {
    this.selectionKey = selectionKey;
  }

  public SocketChannel getChannel() {
    return channel;
  }

  public NioPipeManager getNioPipeManager() {
    return this.nioPipeManager;
  }

  void updateReceivedBytes(int num) {
    // Called by ReadMessageBuffer after each successful channel read; it refreshes the receive
    // start time and adds num bytes to the receive statistics.
    super.updateReceiveStartTime();
    super.updateReceiveStat(num);
  }

  void updateSentBytes(int num) {
    // Same bookkeeping for sent bytes: it refreshes the send start time and adds num bytes to the
    // send statistics.
    super.updateSendStartTime();
    super.updateSendStat(num);
  }

  public int getPipeType() {
    return TYPE_TCP_DIRECT;
  }

  public String getLocalAddress() {
    return this.localAddress;
  }

  public int getLocalPort() {
    return this.localPort;
  }

  public ReadMessageBuffer getReadBuffer() {
    return readBuffer;
  }

  public String getRemoteAddress() {
    return this.remoteAddress;
  }

  public int getRemotePort() {
    return this.remotePort;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    // Used by the next readObject poll; unlike the constructor, this setter does not replace zero
    // or negative values with the default.
    this.timeout = timeout;
  }

  /**
   * 此为两方空闲时间启始值，单位为毫秒（ms）
   */
  public long getLastIdleTimeForBoth() {
    return lastIdleTimeForBoth;
  }

  /**
   * 内部使用方法
   */
  void setLastIdleTimeForBoth(long lastIdleTimeForBoth) {
    this.lastIdleTimeForBoth = lastIdleTimeForBoth;
  }

  /**
   * 此为读方空闲时间启始值，单位为毫秒（ms）
   */
  public long getLastIdleTimeForRead() {
    return lastIdleTimeForRead;
  }

  /**
   * 内部使用方法
   */
  void setLastIdleTimeForRead(long lastIdleTimeForRead) {
    this.lastIdleTimeForRead = lastIdleTimeForRead;
  }

  /**
   * 此为写方空闲时间启始值，单位为毫秒（ms）
   */
  public long getLastIdleTimeForWrite() {
    return lastIdleTimeForWrite;
  }

  /**
   * 内部使用方法
   */
  void setLastIdleTimeForWrite(long lastIdleTimeForWrite) {
    this.lastIdleTimeForWrite = lastIdleTimeForWrite;
  }

  public WriteMessageBuffer getWriteBuffer() {
    return writeBuffer;
  }

  public String getInfo() {
    StrBuilder strBuilder = new StrBuilder();
    // Produces a leading newline, then the side and the local-to-remote endpoints on one line,
    // then the parent's info.
    strBuilder.appendNewLine().append(this.getSide())
        .append(" pipe ").append(localAddress + ":" + localPort)
        .append(" TO ").appendln(remoteAddress + ":" + remotePort);
    strBuilder.append(super.getInfo());
    return strBuilder.toString();
  }

  public String toString() {
    // Close and warning log lines include this multi-line info.
    return getInfo();
  }

}
