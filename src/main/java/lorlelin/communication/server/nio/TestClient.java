package lorlelin.communication.server.nio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TestClient implements Runnable {
  /**
   * Values 1 to 5 pick a scenario in doTest; any other value sends nothing after the handshake and
   * closes after 1 s.
   */
  private int testNumber = 1;

  public TestClient (int testNumber) {
    this.testNumber = testNumber;
    new Thread (this, "TestClient").start ();
  }

  public void run () {
    // doTest catches its own exceptions, so a refused connection simply retries 5 s later and this
    // thread never ends.
    while (true) {
      doTest ();
      try {
        Thread.sleep (5000);
      } catch (Exception e) {}
    }
  } // end of method

  private void doTest () {
    Socket socket = null;
    DataInputStream din = null;
    DataOutputStream dout = null;
    try {
      socket = new Socket ("127.0.0.1", 4900);
      // The buffered stream is needed because read relies on mark and reset, which DataInputStream
      // passes to the stream it wraps.
      din = new DataInputStream (new BufferedInputStream (socket.getInputStream (), 1024));
      dout = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream (), 1024));

      // handshake
      System.out.println ("Handshake 1: " + din.readInt ());
      // The server speaks first with five ints, and only after reading them does the client answer
      // with five ints of its own.
      System.out.println ("Handshake 2: " + din.readInt ());
      System.out.println ("Handshake 3: " + din.readInt ());
      System.out.println ("Handshake 4: " + din.readInt ());
      System.out.println ("Handshake 5: " + din.readInt ());


      dout.writeInt (-6);
      dout.writeInt (-7);
      dout.writeInt (-8);
      dout.writeInt (-9);
      dout.writeInt (-10);
      // Without the flush, the buffered output would keep the 20 handshake bytes back.
      dout.flush ();
      switch (testNumber) {
        case 1:
          testSendingCommand1 (dout, din);
          break;
        case 2:
          testSendingCommand2 (dout, din);
          break;
        case 3:
          testSendingData1 (dout, din);
          break;
        case 4:
          testSendingData2 (dout, din);
          break;
        case 5:
          testSendingCommandDataMix1 (dout, din);
          break;
      }
      Thread.sleep (1000);
      din.close ();
      dout.close ();
      socket.close ();
      System.out.println ("Close Connection, fPort: " + socket.getLocalPort ());
    } catch (Exception e) {
      System.out.println ("Error in doTest: " + e);
    }
  } // end of method

  /**
   * The first int of each command arrives in pieces of 2, 1 and 1 bytes, and the other four ints
   * in two flushes, so one 20-byte command reaches the server in five pieces. Two whole commands
   * follow, each followed by reading one incoming packet.
   */
  private void testSendingCommand1 (DataOutputStream dout, DataInputStream din) throws Exception {
    for (int i = 0; i < 10000000; i++) {
      // send a command with separate writes leading the packet reader to sleep
      ByteArrayOutputStream buffer = new ByteArrayOutputStream (4);
      DataOutputStream dataStream = new DataOutputStream (buffer);
      dataStream.writeInt (-101);
      byte [] comm = buffer.toByteArray ();
      buffer.close ();
      dataStream.close ();
      Thread.sleep (100);
      dout.write (comm, 0, 2);
      dout.flush ();
      Thread.sleep (100);
      dout.write (comm, 2, 1);
      dout.flush ();
      Thread.sleep (100);
      dout.write (comm, 3, 1);
      dout.flush ();
      Thread.sleep (100);
      dout.writeInt (-102);
      dout.writeInt (-103);
      dout.flush ();
      Thread.sleep (100);
      dout.writeInt (-104);
      dout.writeInt (-105);
      dout.flush ();
      read (din);
      Thread.sleep (1000);
      dout.writeInt (-201);
      dout.writeInt (-202);
      dout.writeInt (-203);
      dout.writeInt (-204);
      dout.writeInt (-205);

      dout.flush ();

      read (din);
      dout.writeInt (-301);
      dout.writeInt (-302);
      dout.writeInt (-303);
      dout.writeInt (-304);
      dout.writeInt (-305);

      dout.flush ();

      read (din);
      Thread.sleep (100);
    }
  } // end of method

  /**
   * Each iteration sends one command and reads one packet back. For i = 2 the ints are -21 to -25,
   * and the first int stays negative up to the last i, so read always treats the reply as a
   * command.
   */
  private void testSendingCommand2 (DataOutputStream dout, DataInputStream din) throws Exception {
    int m = -10;
    int sendNum = 0;
    for (int i = 0; i < 100000000; i++) {
      sendNum = 0;
      dout.writeInt (i * m - 1);
      dout.writeInt (i * m - 2);
      dout.writeInt (i * m - 3);
      dout.writeInt (i * m - 4);
      dout.writeInt (i * m - 5);

      dout.flush ();
      sendNum ++;
      for (int j = 0; j < sendNum; j++) {
        read (din);
      }
      Thread.sleep (100);
    }
  } // end of method

  private void testSendingData1 (DataOutputStream dout, DataInputStream din) throws Exception {
    byte [] overhead = new byte [5000];
    for (int i = 0; i < overhead.length; i++) {
      overhead [i] = 8;
    }
    byte [] payload = new byte [10000];
    for (int i = 0; i < payload.length; i++) {
      payload [i] = 9;
    }
    int sendNum = 0;
    for (int i = 0; i < 100000000; i++) {
      sendNum = 0;
      // The total 5000 + 10000 + 8 = 15008 includes both length ints. The second int, 5004,
      // becomes an overhead size of 5008 in ReceivedPacket, which adds 4.
      dout.writeInt (overhead.length + payload.length + 8);
      dout.flush ();
      // The 200 ms pauses make the header ints, the overhead and the payload arrive as separate
      // reads.
      Thread.sleep (200);
      dout.writeInt (overhead.length + 4);
      dout.flush ();
      Thread.sleep (200);
      dout.write (overhead);
      dout.flush ();
      Thread.sleep (200);
      dout.write (payload);
      dout.flush ();
      sendNum ++;
      for (int j = 0; j < sendNum; j++) {
        read (din);
      }
      Thread.sleep (500);
    }
  } // end of method

  private void testSendingData2 (DataOutputStream dout, DataInputStream din) throws Exception {
    byte [] overhead = new byte [5000];
    for (int i = 0; i < overhead.length; i++) {
      overhead [i] = 8;
    }
    byte [] payload = new byte [50000];
    for (int i = 0; i < payload.length; i++) {
      payload [i] = 9;
    }
    // create a packet then randomly send it
    ByteArrayOutputStream buffer = new ByteArrayOutputStream (8);
    DataOutputStream dataStream = new DataOutputStream (buffer);
    dataStream.writeInt (overhead.length + payload.length + 8);
    dataStream.writeInt (overhead.length + 4);
    byte [] dataSizes = buffer.toByteArray ();
    buffer.close ();
    dataStream.close ();
    // The whole packet is built once: 8 header bytes plus 5000 plus 50000 gives 55008 bytes, and
    // it is resent on every iteration.
    byte [] data = new byte [overhead.length + payload.length + 8];
    System.arraycopy (dataSizes, 0, data, 0, dataSizes.length);
    System.arraycopy (overhead, 0, data, dataSizes.length, overhead.length);
    System.arraycopy (payload, 0, data, dataSizes.length + overhead.length, payload.length);
    int sendNum = 0;
    int randomSendSize = 0;
    int offset = 0;
    for (int i = 0; i < 1000000;) {
      sendNum = 0;
      offset = 0;
      while (true) {
        // random sending
        randomSendSize = (int) (Math.random () * 3000) + 1;
        if (offset + randomSendSize >= data.length) {
          randomSendSize = data.length - offset;
        }
        if (randomSendSize <= 0) {
          break;
        }
        dout.write (data, offset, randomSendSize);
        dout.flush ();
        Thread.sleep (10);
        System.out.println ("Send data, rndmSiz: " + randomSendSize);
        offset += randomSendSize;
      }

      sendNum ++;
      System.out.println ("Send data, Done: " + i);
      for (int j = 0; j < sendNum; j++) {
        read (din);
      }
      Thread.sleep (888);
      i++;
    }
  } // end of method

  /**
   * A command and a data packet go out back to back, so one server read may hold the end of one
   * and the start of the other; two packets are read back.
   */
  private void testSendingCommandDataMix1 (DataOutputStream dout, DataInputStream din) throws Exception {
    byte [] overhead = new byte [5000];
    for (int i = 0; i < overhead.length; i++) {
      overhead [i] = 8;
    }
    byte [] payload = new byte [10000];
    for (int i = 0; i < payload.length; i++) {
      payload [i] = 9;
    }

    int m = -10;
    int sendNum = 0;
    for (int i = 0; i < 100000000; i++) {
      sendNum = 0;
      dout.writeInt (i * m - 1);
      dout.writeInt (i * m - 2);
      dout.writeInt (i * m - 3);
      dout.writeInt (i * m - 4);
      dout.writeInt (i * m - 5);
      dout.flush ();
      sendNum ++;
      dout.writeInt (overhead.length + payload.length + 8);
      dout.writeInt (overhead.length + 4);
      dout.write (overhead);
      dout.write (payload);
      dout.flush ();
      sendNum ++;
      for (int j = 0; j < sendNum; j++) {
        read (din);
      }
      Thread.sleep (100);
    }
  } // end of method

  private void read (DataInputStream din) throws Exception {
    // Peeks at the first int without using it up. A positive value is the full packet length,
    // including the length ints; otherwise a fixed 20-byte command follows. data[8] is the first
    // byte after the two length ints.
    din.mark (8);
    int packetSize = din.readInt ();
    din.reset ();
    if (packetSize > 0) {
      byte [] data = new byte [packetSize];
      din.readFully (data);
      System.out.println ("Got data: " + data.length + " : " + data [8] + "..." + data [data.length - 1]);
    } else {
      byte [] data = new byte [20];
      din.readFully (data);
      ByteBuffer buf = ByteBuffer.wrap (data);
      System.out.println ("Got command: " + buf.getInt (0) + ":" + buf.getInt (4) + ":" + buf.getInt (8) + ":" + buf.getInt (12) + ":" + buf.getInt (16));
    }
  } // end of method

  /**
   * Arguments "c 3 2" start three clients all running scenario 2. Otherwise each argument is a
   * scenario number, so "1 4" starts two clients running scenarios 1 and 4.
   */
  public static void main (String [] args) {
    if (args != null && args.length > 0) {
      if (args [0].equalsIgnoreCase ("c")) {
        int clientNumber = (new Integer (args [1])).intValue ();
        int testNumber = (new Integer (args [2])).intValue ();
        for (int i = 0; i < clientNumber; i++) {
          new TestClient (testNumber);
        }
      } else {
        for (int i = 0; i < args.length; i++) {
          int testNumber = (new Integer (args [i])).intValue ();
          new TestClient (testNumber);
        }
      }
    } else {
      System.out.println ("Please specify test parameters...");
    }
  } // end of method

} // end of class
