/*
 * Handles one readable client channel for ServerMixMode by taking it out of the selector for a
 * while. processConnection cancels the channel's key, switches the channel to blocking mode, reads
 * a message ending in "*" and writes the reply through the plain socket streams. It then switches
 * the channel back to non-blocking and registers it with the selector again. All of this runs on
 * the selector's thread, so other clients wait until it returns, and a failure while switching
 * modes closes the channel.
 */
package lorlelin.communication.test.newio.proto3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class MixModeHandler {
    public static void processConnection (SelectionKey key, Selector selector) {
        SelectableChannel selectableChannel = key.channel();

        try {
            // Cancels this key before switching the channel to blocking mode
            key.cancel();
            // A channel that still has a valid key cannot be put into blocking mode, which is why
            // the cancel must come first.
            selectableChannel.configureBlocking(true);
        } catch (Throwable t) {
            System.out.println("Error in processConnection a: " + t);

            try {
                selectableChannel.close();
            } catch (Throwable t2) {
                t2.printStackTrace();
            }

            return;
        }

        // With the channel blocking, the socket's streams can be used directly, and each read
        // waits for data instead of returning 0.
        Socket socket = ((SocketChannel) key.channel()).socket();
        String result = readMessage(socket);

        if (result != null && result.length() > 0) {
            writeMessage(socket, result);
        }

        try {
            selectableChannel.configureBlocking(false);
            // A cancelled key stays in the selector until the next selection operation.
            // Registering the channel again before that throws CancelledKeyException, so selectNow
            // clears it first.
            selector.selectNow();
            // Registration creates a new key. The old, cancelled key is the one ServerMixMode
            // still holds, which is why it tests isValid.
            selectableChannel.register(selector, SelectionKey.OP_READ);
        } catch (Throwable t) {
            // Also reached when readMessage has already closed the socket, because changing the
            // blocking mode of a closed channel throws ClosedChannelException.
            System.out.println("Error in processConnection b: " + t);
            try {
                selectableChannel.close();
            } catch (Throwable t2) {
            }
        }
    }

    private static String readMessage (Socket socket) {
        String result = null;

        try {
            DataInputStream din = new DataInputStream(socket.getInputStream());
            byte[] data = new byte[1024];
            int offset = 0;
            int dataRead = 0;

            do {
                // At 1024 bytes without a "*", the read window would be empty and each read would
                // return 0, so the message is rejected instead.
                if (offset == data.length) {
                    throw new IOException("Message exceeds buffer");
                }
                dataRead = din.read(data, offset, data.length - offset);

                if (dataRead == -1) {
                    throw new IOException("No longer connected a");
                }
                offset += dataRead;
                result = new String(data, 0, offset);
            } while (!result.endsWith("*")); // read the complete message

            System.out.println("read nBytes = " + offset + ", fPrt: " +
                    socket.getPort() + ", result: " + result
            );
        } catch (IOException e) {
            System.out.println("Error in readMessage: ");
            System.out.println(e);

            try {
                socket.close();
            } catch (Throwable t) {
            }
        }

        return result;
    }

    private static void writeMessage (Socket socket, String ret) {
        try {
            OutputStream out = socket.getOutputStream();
            byte[] response = (ret + " - response").getBytes();
            out.write(response);
            out.flush();

            System.out.println("write nBytes = " + response.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
