/*
 * Collects bytes read from a socket channel and cuts them into frames of one type byte, a
 * four-byte size and size bytes of payload. readChannel drains the channel into the inherited
 * buffer, then calls transform repeatedly. Each call decodes one complete frame as a Message, a
 * String or a keep-alive Message, passes it to the owning pipe's putData, and moves any leftover
 * bytes to the start of the buffer. dataType and dataSize hold a parsed header across calls until
 * its payload has fully arrived, and are reset to -1 after each frame.
 */
package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.routing.pipe.MessageObjectInputStream;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.Converter;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.PackedClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.BufferUnderflowException;
import java.nio.channels.SocketChannel;

class ReadMessageBuffer extends MessageBuffer {
  private static final transient Logger log = LoggerFactory.getLogger(ReadMessageBuffer.class);
  private static final boolean DEBUG = log.isDebugEnabled();
  /*
  * 用于缓冲区转换的临时数组,这里先设置一个默认值,后面在需要时复用
  * */
  private byte[] moveArray = new byte[1024];
  /*
  * 接收过的字节数
  * */
  private volatile long readBytes = 0;

  /**
   * readBuffer内容
   * <p/>
   * type size data
   * index            0  1-2-3-4          5---5+size-1
   * 字段           dataType size        data
   */
  public ReadMessageBuffer(NioTcpPipeImpl nioTcpPipe, int bufferSize) {
    super(nioTcpPipe, bufferSize, "read-buffer");
  }

  public ReadMessageBuffer(NioTcpPipeImpl nioTcpPipe) {
    super(nioTcpPipe, 1024, "read-buffer");
  }


  /**
   * Reads until a read returns 0 or -1 and returns that last result, so -1 shows the peer closed
   * its end. Each positive read asks to grow the buffer by bufferSize / 20, for example 51 bytes
   * when bufferSize is 1024.
   */
  public int readChannel(SocketChannel sc) throws IOException {
    long start = System.currentTimeMillis();
    int readLen = 0;
    while ((readLen = sc.read(buffer)) > 0) {
      super.incrementBufferSize(bufferSize / 20);
      readBytes += readLen;
      networkAlive = true;
      pipe.updateReceivedBytes(readLen);
    }
    pipe.addSendOperationTime(System.currentTimeMillis() - start);
    boolean hasNext = false;
    do {
      //缓冲中可能有多个完整的包,逐个取出
      hasNext = transform();
    } while (hasNext);
    return readLen;
  }

  private boolean transform() throws IOException {
    //buffer当前操作位置指针就是buffer中已填充的字节数
    int filledSize = buffer.position();
    // The header is parsed only once per frame, as soon as 5 bytes are present; type 2 with size
    // 10, for example, is complete at 15 filled bytes.
    if (filledSize >= 5 && dataType < 0) {
      dataType = buffer.get(0);
      dataSize = buffer.getInt(1);
    }
    boolean result = false;
    if (dataType >= 0 && filledSize >= dataSize + 5) {//完整的包
      // flip sets the limit to the filled size, and position 5 skips the header so the decoders
      // read only payload.
      buffer.flip();
      buffer.position(5);
      try {
        switch (dataType) {
          case 1://message
            pipe.putData(transformToMessage(dataSize));
            break;
          case 2://string
            pipe.putData(transformToString());
            break;
          case 3://KeepAliveMessage
            pipe.putData(transformToKeepAliveMessage(dataSize));
            break;
          default:
            throw new IOException("valueType(=" + dataType + ") ERROR");
        }
      } catch (BufferUnderflowException ex) {
        if (DEBUG) {
          log.debug(bufferName + " buffer:" + buffer.position() + "," +
              buffer.limit() + "," +
              buffer.capacity() +
              "\nfilledSize=" + filledSize + ";valueType = " + dataType + ";valueSize=" + dataSize);
        }
        throw ex;
      } catch (IOException ex) {
        throw ex;
      } catch (ClassNotFoundException e) {
        //如果找不到类，那么只能丢弃掉这个包
        buffer.position(5 + dataSize);
        log.warn(e);
      }
      // Bytes after the consumed frame are copied to the start of the buffer through moveArray; 20
      // filled bytes with a 15-byte frame, for example, leave 5 bytes at positions 0 to 4, with
      // the position at 5.
      int startPos = buffer.position();
      filledSize -= startPos;
      buffer.clear();
      if (moveArray.length < filledSize)
        moveArray = new byte[filledSize];
      System.arraycopy(buffer.array(), startPos, moveArray, 0, filledSize);
      buffer.put(moveArray, 0, filledSize);
      // Clearing the header makes the next call parse a fresh one, and returning true makes
      // readChannel look for another frame already in the buffer.
      dataType = -1;
      dataSize = -1;
      result = true;
    }
    return result;
  }

  private String transformToString() {
    byte[] strBuff = new byte[dataSize];
    buffer.get(strBuff);
    // Decodes with the platform default charset.
    return new String(strBuff);
  }

  /**
   * First tries PackedClass unpacking, tagging the message with the remote address. If that throws
   * or yields null, the same bytes are read through Java object deserialization and the message is
   * tagged MESSAGE_OBJECT_SUPPORT. The stream from asInputStream is closed in finally.
   */
  private Message transformToMessage(int size) throws IOException, ClassNotFoundException {
    Message message = null;
    InputStream in = null;
    ObjectInputStream objectInputStream = null;
    byte[] buffer = new byte[size];
    try {
      in = asInputStream();
      in.read(buffer);

      PackedClass pc = new PackedClass(buffer);
      pc.setSourceIP(pipe.getRemoteAddress());//设置来源IP
      message = (MessageImpl) pc.unpack();
      if (message == null) {
        throw new Exception("message failed to unpack properly, try object de-serialization instead");
      }
    }
    catch (Exception pe) {
      //try regular object de-serialization
      objectInputStream = new MessageObjectInputStream(new ByteArrayInputStream(buffer));
      message = (Message) objectInputStream.readObject();
      message.addAttribute("MESSAGE_OBJECT_SUPPORT", true);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          log.error("", e);
        }
      }
    }

    return message;
  }

  /**
   * keep alive request
   * <p/>
   * type size one byte
   * index      0-1-2-3-4       5 request    6--> 6+currentTimeSize
   * 字段      | 3 |4 bytes size|(1 = request 2 = response) |currentTimeSize|
   */
  private Message transformToKeepAliveMessage(int size) {
    // The payload must be exactly 9 bytes, a request flag byte and an eight-byte timestamp; any
    // other size returns null, which putData drops.
    if (size != 9) {
      log.warn("Keep alive is error format! size = " + size);
      return null;
    }
    Message message = CommunicationFactory.getSingleton().createMessage();
    message.addAttribute("SystemMessage", 3);

    // Only 0x01 counts as a request; any other flag value produces a response.
    boolean isRequest = this.buffer.get() == 0x01;

    String key = isRequest ? "KeepAliveRequest" : "KeepAliveResponse";
    message.addAttribute(key, true);

    byte[] timeArray = new byte[8];
    buffer.get(timeArray);
    long timestamp = Converter.toLong(timeArray);
    message.addAttribute("KeepAliveTimestamp", timestamp);

    //设置来源和目标RA
    CommunicationUtility.setSourceRoutingAgent(message, pipe.getRemoteRoutingAgentId());
    CommunicationUtility.setDestinationRoutingAgent(message, pipe.getLocalRoutingAgentId());

    return message;
  }

  public long getReadBytes() {
    // The running total is added to in readChannel after each positive read.
    return readBytes;
  }

}
