/*
 * Console fed from standard input: the first startWork launches one background reader that passes
 * each line to fireListener until end of input, and main shows readLine pulling lines from the
 * same stream.
 */
package com.priritia.util.console;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class KeyConsole extends Console {
    private static transient Logger log = LoggerFactory.getLogger(KeyConsole.class);

    private ConsoleReader reader = null;

    /**
     * Synchronized with the null check so concurrent callers, such as addListener and readLine,
     * start at most one reader per instance; the field is never cleared, so no new reader starts
     * after input ends.
     */
    public synchronized void startWork() {
        if (reader != null) {
            return;
        }

        reader = new ConsoleReader();
        WorkDistributor.getWorkDistributorSingleton().doWork(2, reader);
    }

    private class ConsoleReader implements Runnable {
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(System.in));
                String line;
                // Runs until readLine returns null at end of input; closing the reader afterwards
                // also closes System.in.
                while ((line = reader.readLine()) != null) {
                    fireListener(line);
                }
            } catch (IOException e) {
                log.error("", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.error("", e);
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        final KeyConsole console = new KeyConsole();
        MethodConsoleListener listener = new MethodConsoleListener() {
        };

        console.addListener(listener);

        Runnable readLine = new Runnable() {
            public void run() {
                while (true) {
                    // readLine starts the stdin reader on its first call and then blocks for each
                    // line, which is echoed with a "LINE: " prefix.
                    String line = console.readLine();
                    System.out.println(new StringBuffer().append("LINE: ").append(line).toString());
                }
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, readLine);
        System.out.println("started...");
    }
}
