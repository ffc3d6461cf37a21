/*
 * Single-threaded NIO echo server on port 4900. One Selector watches the listening channel for new
 * connections and every accepted channel for incoming data. startServer binds the socket, then
 * loops on select, accepting clients and registering them for reads, and passes each readable key
 * to MessageHandler, which answers on the same thread. Exceptions other than a cancelled key end
 * startServer, and main then exits with status -1.
 */
package lorlelin.communication.test.newio.proto2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class Server {
    public Selector selector = null;
    public ServerSocketChannel server = null;
    public static final int PORT = 4900;

    /**
     * Must run before anything uses selector or server, and startServer calls it first. Binding
     * throws if port 4900 is already taken.
     */
    public void initializeOperations() throws IOException, UnknownHostException {
        System.out.println("Initialize Server");
        selector = Selector.open();

        server = ServerSocketChannel.open();
        server.configureBlocking(false);

        InetSocketAddress isa = new InetSocketAddress(PORT);
        server.socket().bind(isa);
    }

    public void startServer() throws IOException {
        System.out.println("Start Server");
        initializeOperations();

        // Application to block on select()
        System.out.println("Application to block on select()");
        SelectionKey acceptKey = server.register(selector, SelectionKey.OP_ACCEPT);

        Iterator iter = null;
        Set readyKeys = null;
        SelectionKey key = null;

        // The loop ends once select returns 0, for example after a wakeup with no ready key, and
        // startServer then returns.
        while (acceptKey.selector().select() > 0) {
            readyKeys = selector.selectedKeys();
            iter = readyKeys.iterator();

            while (iter.hasNext()) {
                key = (SelectionKey) iter.next();
                // Removing the key from the selected set by hand keeps it from being handled again
                // on the next pass.
                iter.remove();

                try {
                    if (key.isAcceptable()) {
                        // Get channel with connection request
                        System.out.println("  <> Key is Acceptable");
                        ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
                        // Accept client connection request
                        SocketChannel socket = ssc.accept();
                        // Set blocking to false to allow
                        // T's Selector to select channel
                        socket.configureBlocking(false);
                        // Add I/O operation to interest set
                        SelectionKey selectionKey = socket.register(selector, SelectionKey.OP_READ);
                        System.out.println("Got connection: " + selectionKey.channel().hashCode() + " = " + socket.hashCode());
                    }
                    if (key.isReadable()) {
                        System.out.println("  <> Key is readable");
                        MessageHandler.processConnection(key);
                    } 
                    // Channels here are registered only for OP_ACCEPT or OP_READ, so this branch
                    // runs only if an interest set is changed to include OP_WRITE.
                    if (key.isWritable()) {
                        System.out.println("  <> Key is writable");
                        MessageHandler.processConnection(key);
                    }
                } catch (CancelledKeyException e) {
                    // When MessageHandler closes a channel after end of stream, its key is
                    // cancelled, and the isWritable check right after throws this exception. It is
                    // logged and the loop moves on to the next key.
                    System.out.println("Cancelled Key, fPrt: " +
                            ((SocketChannel)key.channel()).socket().getPort()
                    );
                }
            }
        }
    }

    public static void main(String[] args) {
        try {
            Server server =  new Server();
            server.startServer();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
