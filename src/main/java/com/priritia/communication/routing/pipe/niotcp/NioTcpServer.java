/*
 * Runs a standalone echo server. The constructor starts a NioTcpPipeDiscoveryHandler on
 * SERVER_PORT, and its listener attaches a ServerPipeListener to each discovered pipe and counts
 * it. Each pipe listener answers every incoming message with a new message carrying echo=true, and
 * decrements the alive count when its pipe closes. A background thread prints the alive-pipe,
 * total-pipe and total-message counters once a second while closed is false, and stops early if
 * interrupted.
 */
package com.priritia.communication.routing.pipe.niotcp;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.routing.discovery.PipeDiscoveryHandlerImpl;
import com.priritia.communication.routing.discovery.niotcp.NioTcpPipeDiscoveryHandler;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

/**
 * 使用nio的服务器，发现管道则给其加上监听器，并定时打印统计信息
 * TCP Server
 */
public class NioTcpServer {
  private final static Log log = LogFactory.getLog(NioTcpServer.class);

  public static final String REMOTE_SERVER = "RA-Server";
  public static final String LOCAL_SERVER = "RA-Client";
  public static final int SERVER_PORT = 9099;

  private RoutingAgentId serverAgentid;
  private PipeDiscoveryHandlerImpl handler;
  private TestDiscoveryHandlerListener handlerListener;
  private final AtomicInteger serverReceivedCounter = new AtomicInteger();
  private final AtomicInteger serverPipeCounter = new AtomicInteger();
  private final AtomicInteger alivePipes = new AtomicInteger();
  private final AtomicBoolean closed = new AtomicBoolean(false);

  public NioTcpServer() throws Exception {
    serverAgentid = new RoutingAgentId(REMOTE_SERVER);                //服务器上的RA名字
    handler = new NioTcpPipeDiscoveryHandler(serverAgentid, SERVER_PORT); //服务器上的RA给予tcp协议tcp服务器
    handlerListener = new TestDiscoveryHandlerListener();                 //服务器上RA发现管道消息的监听器
    handler.addDiscoveryListener(handlerListener);                        //服务器端设置了监听器
    handler.startDiscoveryHandling();                                     //启动服务
    // The stats thread inherits non-daemon status from the creating thread, so it keeps the JVM
    // running after main returns.
    Thread showInfo = new Thread() {
      public void run() {
        while (!closed.get()) {
          System.out.print("alive pipes:" + alivePipes.get());
          System.out.print(";  sum pipes:" + serverPipeCounter.get());
          System.out.println(";  sum messages:" + serverReceivedCounter.get());
          try {
            sleep(1000);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
    };
    showInfo.start();
  }

  public static void main(String[] args) throws Exception {
    try {
      // Any failure during construction is logged, and main then returns.
      new NioTcpServer();

    } catch (Exception e) {
      log.error("", e);
    }
  }

  /*
  * 通信管道自带的监听器，接受从客户端发送过来的消息并回送echo消息
  * */
  private class ServerPipeListener implements PipeListener {
    private Pipe pipe;

    public ServerPipeListener(Pipe p) {
      pipe = p;
    }

    public void handlePipeClosed(Pipe pipe) {
      // Decrements once per close notification, offsetting the increment made in handleDiscovery.
      alivePipes.decrementAndGet();
    }

    public void handlePipeConnected(Pipe pipe) {
    }

    /**
     * Only counts the incoming message and never reads its content; the reply goes out on the pipe
     * captured at construction.
     */
    public void receiveMessage(Message message) {
      serverReceivedCounter.incrementAndGet();


      Message msg = CommunicationFactory.getSingleton().createMessage();
      msg.addAttribute("echo", true);
      pipe.sendMessage(msg);
    }

  }

  class TestDiscoveryHandlerListener implements DiscoveryListener {
    private final AtomicBoolean handlerListenerInvoked = new AtomicBoolean(false);

    /**
     * 管道事件触发
     * 在tcp连接上后，tcp客户端传来的通道开始触发这个事件
     */
    public void handleDiscovery(DiscoveryEvent event) {
      // Unexpected event or pipe types are only logged; the listener is attached and the counters
      // are updated regardless.
      int eventType = event.getType();
      Pipe pipe = event.getPipe();
      if (eventType != 2) {
        NioTcpServer.log.error("eventType ERROR.");
      }
      //对新加入的pipe，给个pipe listener
      pipe.addPipeListener(new ServerPipeListener(pipe));
      int pipeType = pipe.getPipeType();
      if (pipeType != 1) {
        NioTcpServer.log.error("pipeType ERROR.");
      }
      handlerListenerInvoked.set(true);
      serverPipeCounter.incrementAndGet();
      alivePipes.incrementAndGet();
    }

    boolean isListenerInvoked() {
      // Reports whether any discovery has arrived since construction; nothing in this class resets
      // the flag.
      return handlerListenerInvoked.get();
    }
  }
}
