package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.pipe.BaseTestPipe;
import com.priritia.communication.routing.pipe.BaseTestPipeListener;
import com.priritia.communication.util.InternalCommunicationFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/**
 *
 *  Description  :test NioTcpPipe
 *
 */
public class TestNioTcpPipeImpl extends BaseTestPipe {
  /**
   * Filled once in setUp and only read by the workers, each of which sends every entry before it
   * switches to messages.
   */
  private final List sendStrings = new ArrayList();

  public TestNioTcpPipeImpl() {
  }
  
  public TestNioTcpPipeImpl(String name) {
    super(name);
  }

  protected void setUp() throws Exception {
    super.setUp();
    
    for(int i = 0; i < 10; i++) {
      // While i stays below 10 the letters run from 'A' to 'J'. The modulo keeps the cast on a
      // capital letter if the count ever passes 26.
      sendStrings.add(getString((char)('A' + i % 26), 10));
    }
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testSendAndReceiveMessage() {
    List workers = new ArrayList();

    int threadNum = 10;
    for (int i = 0; i < threadNum; i++) {
      // Each worker sends and expects 10 messages and waits at most 20000 ms for them.
      workers.add(new PipeCallable("work-" + i, 10, 20000));
    }

    ExecutorService pool = Executors.newCachedThreadPool();

    try {
      // invokeAll blocks until every worker has finished. An assertion that fails inside a worker
      // surfaces from future.get as an exception, and the catch turns it into a test failure.
      List futures = pool.invokeAll(workers);

      for (Iterator iter = futures.iterator(); iter.hasNext();) {
        Future future = (Future) iter.next();
        BaseTestPipeListener listener = (BaseTestPipeListener) future.get();
        Assert.assertEquals(listener.getMessages().size(), 10);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Assert.fail(e.toString());
    } finally {
      pool.shutdown();
    }
  }

  private class PipeCallable implements Callable {
    private final String pipeName;
    private final int messageNum;
    private final long timeout;

    public PipeCallable(String name, int num, long timeOut) {
      pipeName = name;
      messageNum = num;
      timeout = timeOut;
    }

    public Object call() throws Exception {
      BaseTestPipeListener listener = null;

      try {
        SocketAddress remote = new InetSocketAddress("127.0.0.1", 1235);
        SocketChannel sc = SocketChannel.open();
        // SocketChannel.open returns a blocking channel, so connect either completes or throws.
        // The false branch returns a null listener without creating a pipe.
        boolean connected = sc.connect(remote);

        if(!connected) {
          sc.close();
          return listener;
        }
        
        NioPipeManager nioPipeManager = NioPipeManager.getInstance();
        NioTcpPipeImpl pipe = InternalCommunicationFactory.getSingleton().createNioTcpPipeImpl(nioPipeManager, sc);
        System.out.println(pipeName + " create a pipe:" + pipe);

        // send string
        for(Iterator iter = sendStrings.iterator(); iter.hasNext();) {
          String string = (String)iter.next();
          pipe.sendString(string);
          // Equality holds only if the peer echoes each string back unchanged before the next one
          // is sent.
          String receivedStr = pipe.readString();
          System.out.println("RCV=" + receivedStr);
          Assert.assertEquals(receivedStr, string);
        }
        
        listener = new BaseTestPipeListener();
        pipe.addPipeListener(listener);
        // The listener is attached only after the synchronous string round trips are finished.
        pipe.startListening();

        for(int i = 0; i < messageNum; i++) {
          Message message = CommunicationFactory.getSingleton().createMessage();
          String id = String.valueOf(i);
          message.setMessageId(id);
          message.addAttribute("testMsgname", "testMsg");
          message.addAttribute("seed", random.nextLong());
          message.addAttribute("TEST_STRING", getString((char)('A' + i % 26), 10));

          // Priority follows position: i = 4 and 9 become high, i = 2 and 7 become low, and the
          // other six keep the message's default.
          if((i % 5) == 4) {
            message.setPriority(Message.PRIORITY_HIGH);
          } else if((i % 5) == 2) {
            message.setPriority(Message.PRIORITY_LOW);
          }

          pipe.sendMessage(message);
        }

        long sleepSum = 0;

        // Polls once a second. With a timeout of 20000 the loop gives up after the 21st sleep,
        // when sleepSum reaches 21000 and exceeds the timeout.
        while(listener.getMessages().size() < messageNum) {
          Thread.sleep(1000);
          sleepSum += 1000;

          if(sleepSum > timeout) {
            break;
          }
        }

        pipe.close();

        Message message;

        for(Iterator iter = listener.getMessages().iterator(); iter.hasNext();) {
          message = (Message)iter.next();

          long seed = message.getLongAttribute("seed");
          // checkReceiveSum is a single inherited field, so all ten workers fold their seeds into
          // the same total.
          checkReceiveSum = BaseTestPipe.checkSum(checkReceiveSum, seed);
        }

        System.out.println(pipeName + " RCV Messages: " + listener.getMessages().size());
      } catch(Exception e) {
        e.printStackTrace();
        Assert.fail();
      }

      return listener;
    }
  }
}
