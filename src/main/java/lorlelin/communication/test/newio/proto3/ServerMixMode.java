/*
 * Variant of the proto3 server that serves each readable client through MixModeHandler. That
 * handler takes the channel out of the selector, talks to it in blocking mode and registers it
 * again. Because the handler cancels the key being processed, every readiness check here tests
 * isValid first. The selector waits at most one second per pass, and the loop never ends on its
 * own because select's count is never negative. Exceptions other than a cancelled key end
 * startServer, and main then exits with -1.
 */
package lorlelin.communication.test.newio.proto3;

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

public class ServerMixMode {
    public Selector selector = null;
    public ServerSocketChannel server = null;
    public static final int PORT = 4900;

    /**
     * Has to be called before startServer registers anything, and startServer calls it itself.
     * Binding fails when port 4900 is taken.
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
        int numChannelReady = -1;

        // A wait that times out returns 0, and the loop just starts another pass with an empty
        // selected set.
        while ((numChannelReady = acceptKey.selector().select(1000)) >= 0) {
            readyKeys = selector.selectedKeys();
            iter = readyKeys.iterator();

            while (iter.hasNext()) {
                key = (SelectionKey) iter.next();
                // Removed by hand so the key is not reported again on the next select.
                iter.remove();

                try {
                    // a key cancelled by processConnection is no longer valid
                    if (key.isValid() && key.isAcceptable()) {
                        System.out.println("  <> Key is Acceptable - MixMode");
                        ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
                        SocketChannel socket = ssc.accept();
                        socket.configureBlocking(false);
                        SelectionKey selectionKey = socket.register(selector, SelectionKey.OP_READ);
                        System.out.println("Got connection: " + selectionKey.channel().hashCode() + " = " +
                            socket.hashCode() + " isReg:" + socket.isRegistered()
                        );
                    }
                    if (key.isValid() && key.isReadable()) {
                        System.out.println("  <> Key is readable - MixMode");
                        // On return, this key is cancelled and the channel, if still open, is
                        // registered under a new key. The writable check below is therefore
                        // skipped by its isValid test.
                        MixModeHandler.processConnection(key, selector);
                    }
                    if (key.isValid() && key.isWritable()) {
                        System.out.println("  <> Key is writable - MixMode");
                        MixModeHandler.processConnection(key, selector);
                    }
                } catch (CancelledKeyException e) {
                    // Logs the client's remote port for a key cancelled during processing, then
                    // the loop goes on with the next key.
                    System.out.println("Cancelled Key, fPrt: " +
                            ((SocketChannel)key.channel()).socket().getPort()
                    );
                }
            }
        }
    }

    public static void main(String[] args) {
        try {
            ServerMixMode server =  new ServerMixMode();
            server.startServer();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
