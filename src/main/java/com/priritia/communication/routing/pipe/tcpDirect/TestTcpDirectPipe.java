/*
 * Tests TcpDirectPipe by connecting to the echo port and sending the inherited sendMessages
 * through the pipe. The seeds of the sent messages are accumulated in checkSendSum, and those the
 * listener received in checkReceiveSum, and the test asserts the two totals are equal. Two helper
 * receivers, on ports 1236 and 1235, each accept one connection on a WorkThread. One wraps its
 * connection in a pipe with MyListener attached, and the other reads a single Java-serialized
 * Message straight from the socket.
 */
package com.priritia.communication.routing.pipe.tcpDirect;

import com.priritia.communication.Message;
import com.priritia.communication.routing.pipe.BaseTestPipe;
import com.priritia.communication.routing.pipe.BaseTestPipeListener;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.util.InternalCommunicationFactory;

import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import junit.framework.Assert;

import lorlelin.util.thread.WorkThread;

public class TestTcpDirectPipe extends BaseTestPipe {

  public TestTcpDirectPipe(String name) {
    super(name);
  }

  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testPipeSendAndReceiveMessage() {
    try {
      // Port 1235 is the echo server that BaseTestPipe.setUp starts; it writes every byte back, so
      // the pipe receives the messages it sends.
      Socket socket = new Socket("localhost", 1235);
      TcpDirectPipe pipe = InternalCommunicationFactory.getSingleton().createTcpDirectPipe(socket);
      BaseTestPipeListener listener = new BaseTestPipeListener();
      pipe.addPipeListener(listener);

      for(Iterator iter = sendMessages.iterator(); iter.hasNext();) {
        Message message = (Message)iter.next();
        // The seed is recorded before sending so it can be compared with the total rebuilt from
        // the listener's messages.
        long seed = message.getLongAttribute("seed");
        checkSendSum = BaseTestPipe.checkSum(checkSendSum, seed);
        pipe.sendMessage(message);
      }

      // The 8 s wait is the only window for echoed messages to arrive. Anything still in transit
      // when the pipe closes is left out of checkReceiveSum.
      Thread.sleep(8000);
      pipe.close();

      Message message;

      for(Iterator iter = listener.getMessages().iterator(); iter.hasNext();) {
        message = (Message)iter.next();

        long seed = message.getLongAttribute("seed");
        checkReceiveSum = BaseTestPipe.checkSum(checkReceiveSum, seed);
      }

      System.out.println("RCV:" + listener.getMessages().size());
      System.out.println("checkSendSum=" + checkSendSum + ", checkReceiveSum=" + checkReceiveSum);
      Assert.assertEquals(checkSendSum, checkReceiveSum);
    } catch(Exception exception) {
      exception.printStackTrace();
      Assert.fail();
    }
  }

  protected void startPipeReceiver() {
    // WorkThread receives this object and the method name, so the listening side runs apart from
    // the test thread.
    WorkThread workThread = new WorkThread(this, "startListeningPipe");
    workThread.start();
  }

  public void startListeningPipe() throws Exception {
    try {
      // Accepts exactly one connection on port 1236, wraps it as a TcpDirectPipe and attaches a
      // MyListener.
      ServerSocket ssocket = new ServerSocket(1236);
      Socket socket = ssocket.accept();
      Pipe pipe = InternalCommunicationFactory.getSingleton().createTcpDirectPipe(socket);
      MyListener myListener = new MyListener();
      pipe.addPipeListener(myListener);
      System.out.println("Test pipe receive msg=" + myListener.getMessage());
      Assert.assertEquals(myListener.getMessage(), "testMsg");
    } catch(Exception e) {
      // Exceptions are only printed here, not rethrown.
      e.printStackTrace();
    }
  }

  protected class MyListener implements PipeListener {
    /**
     * Keeps only the most recent message; each call to receiveMessage overwrites the previous one.
     */
    Message message;

    public void receiveMessage(Message message) {
      this.message = message;
    }

    public Message getMessage() {
      return message;
    }

    public void handlePipeClosed(Pipe pipe) {
    }

    public void handlePipeConnected(Pipe pipe) {
    }
  }

  protected void startMockReceiver() {
    WorkThread workThread = new WorkThread(this, "start");
    workThread.start();
  }

  public void start() throws Exception {
    try {
      ServerSocket ssocket = new ServerSocket(1235);
      Socket socket = ssocket.accept();
      // Reads one Java-serialized Message from the first accepted connection and checks its
      // testMsgname attribute.
      ObjectInputStream dataInStream = new ObjectInputStream(socket.getInputStream());
      Message message = (Message)dataInStream.readObject();
      Assert.assertEquals(message.getAttribute("testMsgname"), "testMsg");
      System.out.println("Test pipe send msg=" + message.getAttribute("testMsgname"));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
