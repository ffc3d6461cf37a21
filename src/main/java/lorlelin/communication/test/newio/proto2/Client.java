package lorlelin.communication.test.newio.proto2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Set;

public class Client implements Runnable {
    public static final int REQUEST_PERIOD = 100;  // milliseconds sleep between requests
    public static final int CLIENT_NUMBER = 50;
    /**
     * Set by startSelectorThread once the connection is up, and null before that.
     */
    private ReceiveThread recvThread = null;

    /**
     * Because the thread starts in the constructor, creating a Client is enough to connect and
     * begin sending.
     */
    public Client () {
        new Thread(this, "Client").start();
    }

    public void run() {
        makeConnection();
    }

    /**
     * 创建一个和服务器之间的连接
     */
    public void makeConnection() {
        SocketChannel client = null;

        try {
            client = SocketChannel.open();
            InetSocketAddress inetSocketAddress =
                    new InetSocketAddress("127.0.0.1", 4900);
            // connect runs while the channel is still blocking, so it returns only after the TCP
            // handshake is done. Only then is the channel made non-blocking, which register
            // requires before it can use a Selector.
            client.connect(inetSocketAddress);
            client.configureBlocking(false);
            Selector selector = Selector.open();
            SelectionKey selectionKey = client.register(selector, SelectionKey.OP_READ);

            System.out.println(" +++ Make connection: " +
                    inetSocketAddress.getAddress().getHostAddress() + ", isConnected: " +
                    ((SocketChannel)selectionKey.channel()).isConnected()
            );
            // 创建一个新的线程专门来监听从服务器发过来的消息
            startSelectorThread(selector);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int i = 0;

        // Sends message 0, 1, 2, ... one every REQUEST_PERIOD ms. The loop stops when sendMessage
        // reports -1 after an IOException, or after 200000000 messages.
        while (i < 200000000 &&
               sendMessage(i++, client) != -1) {
            try {
                Thread.sleep(REQUEST_PERIOD);
            } catch (Throwable t) {
            }
        }

        System.out.println("time to stop the client");
        interruptThread();

        try {
            // The three-second pause gives the receive thread time to read and print replies
            // already on the way before the channel is closed.
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        
        try {
            client.close();
            // System.exit stops every thread in the JVM, including the other clients started by
            // main and all their receive threads.
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 在一个已经打开了的连接上 向服务器发送消息
     * @param index
     * @param client
     * @return - a int, if -1 means send() message fail
     */
    public int sendMessage(int index, SocketChannel client) {
        int nBytes = 0;

        try {
            // send message
            String msg = "Hello World " + index;
            // The string is encoded with the platform default charset. For example, index 7 gives
            // "Hello World 7", 13 bytes, and write returns how many of those the non-blocking
            // channel accepted.
            nBytes = client.write(ByteBuffer.wrap(msg.getBytes()));
        } catch (IOException e) {
            e.printStackTrace();
            nBytes = -1;
        }

        return nBytes;
    }

    public void startSelectorThread(Selector selector) {
        recvThread = new ReceiveThread(selector);
        recvThread.start();
    }

    /**
     * - set a boolean variable false, use to interrupt the thread
     */
    public void interruptThread() {
        // Requires startSelectorThread to have run first, since recvThread is null until then.
        recvThread.val = false;
    }

    public static void main(String[] args) {
        for (int i = 0; i < CLIENT_NUMBER; i++)
            new Client();
    }

    /**
     * Inner class, 接收服务器返回的消息
     */
    public class ReceiveThread extends Thread {
        /**
         * Cleared by interruptThread from the client thread.
         */
        public boolean val = true;
        private Selector selector = null;

        public ReceiveThread (Selector selector) {
            this.selector = selector;
        }

        public void run () {
            try {
                // select blocks until the registered channel is readable. The loop ends if select
                // returns 0, for example after a wakeup with nothing ready.
                while (selector.select() > 0) {
                    Set readyKeys = selector.selectedKeys();
                    Iterator iter = readyKeys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = (SelectionKey) iter.next();
                        // The key must be removed from the selected set by hand, or the next
                        // select would report it again even with no new data.
                        iter.remove();

                        if (key.isAcceptable()) {
                            System.out.println("  <> Key is Acceptable");
                        }
                        if (key.isReadable()) {
                            try {
                                SocketChannel socket = (SocketChannel)key.channel();
                                ByteBuffer buf = ByteBuffer.allocate(1024);
                                // One read takes whatever bytes have arrived, up to 1024, so a
                                // printed msg may hold several server replies or only part of one.
                                int nBytes = socket.read(buf);
                                // -1 means the server closed its side. Closing the channel also
                                // cancels its key, so select stops reporting it.
                                if (nBytes == -1) {
                                    socket.close();
                                    continue;
                                }

                                // flip sets the limit to the bytes just read and the position to
                                // 0, so the decoder sees exactly those bytes; for example, a
                                // 24-byte read gives limit 24.
                                buf.flip();
                                Charset charset = Charset.forName("us-ascii");
                                CharsetDecoder decoder = charset.newDecoder();
                                // The US-ASCII decoder reports any byte above 127 as malformed
                                // input, an IOException, which the catch below turns into closing
                                // the channel.
                                CharBuffer charBuffer = decoder.decode(buf);
                                // result contains the message from server
                                String result = charBuffer.toString();

                                System.out.println("read nBytes = " + nBytes + ", msg: " + result);
                                buf.flip();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Any read or decode failure closes the channel, which also
                                // cancels its key.
                                key.channel().close();
                            }
                        }
                        if (key.isWritable()) {
                            System.out.println("  <> Key is writable");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
