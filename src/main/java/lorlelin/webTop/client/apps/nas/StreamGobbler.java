package lorlelin.webTop.client.apps.nas;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * StreamGobbler reads from an InputStream in a separate thread, so that if
 * the stream hangs because we don't read data quick enough, our main
 * application is not affected.
 */

public class StreamGobbler implements Runnable {
    private String name;
    private InputStream inputStream;
    private String result = null;

    public StreamGobbler(String name, InputStream inputStream) {
        this.name = name;
        this.inputStream = inputStream;
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }


    /**
     * Drains the stream line by line until end of stream, and every line ends in "\n" whatever the
     * source used. If reading fails, result stays null, so isDone never becomes true.
     */
    public void run() {
        StringBuffer buffer = new StringBuffer(1024);

        try {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);

            while (true) {
                String lineStr = br.readLine();
                if (lineStr == null)
                    break;

                buffer.append(lineStr);
                buffer.append("\n");
            }

            inputStream.close();
            // Set only after the whole stream is read, so a non-null result always holds the full
            // output.
            result = buffer.toString();
        } catch (Exception e) {
            System.out.println("StreamGobber: Error " + name + "... :" + e);
        }
    }

    /**
     * queries whether the stream gobbler has completed
     */
    public boolean isDone() {
        return result != null;
    }

    /**
     *
     * @param timeout The blocking timeout in milliseconds
     * @return The data read or null if the timeout was reached or an error occurred
     */
    public String getResult(int timeout) {
        if (result != null) {
            return result; //return data
        } else {
            long startTime = System.currentTimeMillis();
            try {
                //wait for timeout, or until the data is read, whichever happens first
                while (((System.currentTimeMillis() - startTime) < timeout) && (result == null)) {
                    // Polls every 10 ms. An interrupt ends the wait early and returns whatever
                    // result holds; a timeout of zero or less returns at once.
                    Thread.sleep(10);
                }
            } catch (Exception e) {

            }

            //this value may or may not be null - returns null if timeout was reached before data was obtained
            return result;
        }

    }
}
