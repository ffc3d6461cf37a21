package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.communication.Message;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.Converter;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.PackedClass;

import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;

/**
 *
 *  Description  :write message to channel
 *
 */
class WriteMessageBuffer extends MessageBuffer {
  private final static transient Logger log = LoggerFactory.getLogger(WriteMessageBuffer.class);

  /**
   * Number of write attempts per call that may return zero bytes before the call gives up until
   * the next one.
   */
  private static final int WRITE_SPIN_COUNT = 256;
  /**
   * Bytes of the current frame written so far, counted across calls. It is reset on every put.
   */
  private volatile int writeBytes = 0;

  //Only one message may occupy the buffer until it has been written out
  private Semaphore semaphore = new Semaphore(1, false);

  public WriteMessageBuffer(NioTcpPipeImpl nioTcpPipe, int bufferSize) {
    super(nioTcpPipe, bufferSize, "write-buffer");
  }

  public WriteMessageBuffer(NioTcpPipeImpl nioTcpPipe) {
    this(nioTcpPipe, 1024);
  }
  

  /**
   * For real write data
   * @param sc
   * @return If the socket has send out, then write next one
   * @throws IOException
   */
  public boolean writeChannel(SocketChannel sc) throws IOException {
    // Nothing is pending, so the caller is told to move on.
    if(!networkAlive) {
      return true;
    }
    
    // Send the buffer content out through the socket
    int localWrittenBytes = 0;
    long start = System.currentTimeMillis();

    // The loop stops at the first write that moves bytes. A partial write leaves the rest for a
    // later call.
    for(int i = 0; i < WRITE_SPIN_COUNT; i++) {
      try {
        localWrittenBytes = sc.write(buffer);
      } catch(IOException e) {
        // The permit is handed back on failure so that a waiting put does not stall for the full
        // 10 minutes.
        semaphore.release();
        throw e;
      }

      if(localWrittenBytes > 0) {
        pipe.addSendOperationTime(System.currentTimeMillis() - start);
        pipe.updateSentBytes(localWrittenBytes);
        break;
      }
    }
    
    writeBytes += localWrittenBytes;

    // header is 1 byte type + 4 bytes size
    boolean finished = (writeBytes >= (5 + dataSize));

    if(finished) {
      networkAlive = false;
      // Clearing the flag and releasing the permit lets the next put fill the buffer.
      semaphore.release();
    }

    return finished;
  }
  
  /**
   * Acquire semaphore
   * @throws InterruptedException
   */
  private boolean acquireSemaphore() throws InterruptedException {
    boolean result = false;
    
    // Waits up to 10 minutes for the previous frame to drain. A timeout surfaces as
    // InterruptedException.
    result = semaphore.tryAcquire(10, TimeUnit.MINUTES);
    
    if(!result) {
      throw new InterruptedException();
    }
    
    // Checked after the acquire. The permit is passed on so that other waiters also see the closed
    // pipe.
    if(pipe.isClosed()) {
      //avoid some thread block forever when pipe closed
      semaphore.release();
      return false;
    }
    
    return result;
  }
  
  
  /* (Non-Javadoc)
   * @see com.priritia.communication.routing.pipe.niotcp.MessageBuffer#putString(java.lang.String)
   */
  public void putString(String string) throws InterruptedException {
    if(string == null) {
      log.error("You are put a null string!");
      return;
    }
    
    if(!acquireSemaphore()) {
      return;
    }

    networkAlive = true;

    // Uses the platform default charset. dataSize counts bytes, not characters.
    byte[] buff = string.getBytes();
    buffer.clear();
    dataType = 2;
    buffer.put(dataType);
    dataSize = buff.length;
    buffer.putInt(dataSize);
    super.incrementBufferSize(dataSize);
    buffer.put(buff);
    // Flip so that sc.write reads the frame from position 0 up to its end.
    buffer.flip();
    writeBytes = 0;

    // The pipe manager updates this pipe's traffic mask now that a frame is pending.
    pipe.getNioPipeManager().updateTrafficMask(pipe);
  }

  /**
   * Put message in buffer, serializing it.
   * 
   * @param message
   * @throws InterruptedException
   */
  public void putMessage(Message message) throws InterruptedException, IOException {
    if(message == null) {
      log.error("You are put a null message!");
      return;
    }

    if(!acquireSemaphore()) {
      return;
    }

    networkAlive = true;
    buffer.clear();
    // System message type 3 is sent as a type-3 keep-alive frame. All others go out as type 1.
    boolean isKeepAlive = (SystemMessageManager.TYPE_SYSTEM_MESSAGE_KEEPALIVE == SystemMessageManager.getSystemMessageType(message));

    if(isKeepAlive) {
      putKeepAlive(message);
    } else {
      putRealMessage(message);
    }

    buffer.flip();
    writeBytes = 0;

    pipe.getNioPipeManager().updateTrafficMask(pipe);
  }

  /**
   * When put keepAlive, put into the buffer directly
   * 
   * @param message
   */
  private void putKeepAlive(Message message) {
    dataType = 3;
    buffer.put(dataType);
    // 1 byte request flag + 8 bytes timestamp
    dataSize = 9;
    buffer.putInt(dataSize);
    byte[] buff = new byte[dataSize];
    boolean isRequest = message.getBooleanAttribute("KeepAliveRequest");
    buff[0] = (byte)(isRequest ? 1 : 0);
    long timestamp = message.getLongAttribute("KeepAliveTimestamp");
    byte[] timestampBuff = Converter.toBytes(timestamp);
    System.arraycopy(timestampBuff, 0, buff, 1, timestampBuff.length);
    super.incrementBufferSize(dataSize);
    buffer.put(buff);
  }

  /**
   * Serialize the message with Java serialization if it supports message
   * objects, otherwise with the PackedClass
   * 
   * @param message
   * @throws IOException
   */
  private void putRealMessage(Message message) throws IOException {
    dataType = 1;

    buffer.put(dataType);
    // placeholder for the message size, filled in below
    buffer.putInt(0);

    OutputStream out = null;
    
    // Check if we support messageObjects
    boolean attributeExists = message.attributeExists("MESSAGE_OBJECT_SUPPORT");

    try {
      if(attributeExists) {
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(asOutputStream());
        objectOutputStream.writeObject(message);
      } else {
        //using PackedClass
        out = asOutputStream();
        PackedClass packedClass = new PackedClass(message);
        // This local shadows the buffer field; the field is not touched here.
        byte[] buffer = packedClass.getByteArray();
        out.write(buffer);
      }
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch(IOException e) {
          log.error("", e);
        }
      }
    }

    // add real message size
    dataSize = getBuffer().position() - 5;
    // An absolute put at index 1 overwrites the placeholder without moving the position.
    buffer.putInt(1, dataSize);
  }

  public void close() {
    // Frees a putter blocked in acquireSemaphore; it then sees the closed pipe and returns.
    semaphore.release();
  }
}
