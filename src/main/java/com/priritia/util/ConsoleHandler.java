package com.priritia.util;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the lines typed on standard input in a background thread. A line whose first word is a
 * command given to addListener goes to that command's listener; readLine returns the other lines.
 * When the input ends, every listener's closed() is called and readLine returns null.
 */
public class ConsoleHandler implements Runnable {

    private static Logger log = LoggerFactory.getLogger(ConsoleHandler.class);

    /**
     * Called with a command's whole line, and once when the input ends.
     */
    public interface ConsoleListener {

        void actionPerformed(String line);

        void closed();
    }

    private final Map listeners = new HashMap();

    private final LinkedList lines = new LinkedList();

    private boolean closed = false;

    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    public ConsoleHandler() {
        Thread reader = new Thread(this, "ConsoleHandler");
        reader.setDaemon(true);
        reader.start();
    }

    public void addListener(String command, ConsoleListener listener) {
        synchronized (listeners) {
            listeners.put(command, listener);
        }
    }

    /**
     * Waits for the next typed line that is not a command.
     *
     * @return the line, or null once the input has ended
     */
    public String readLine() {
        synchronized (lines) {
            while (lines.isEmpty() && !closed) {
                try {
                    lines.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return lines.isEmpty() ? null : (String) lines.removeFirst();
        }
    }

    public void run() {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                int space = command.indexOf(' ');
                if (space > 0) {
                    command = command.substring(0, space);
                }
                ConsoleListener listener;
                synchronized (listeners) {
                    listener = (ConsoleListener) listeners.get(command);
                }
                if (listener != null) {
                    try {
                        listener.actionPerformed(line);
                    } catch (Exception e) {
                        log.error(line, e);
                    }
                } else {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            log.warn("console input failed", e);
        }
        synchronized (lines) {
            closed = true;
            lines.notifyAll();
        }
        List all;
        synchronized (listeners) {
            all = new ArrayList(listeners.values());
        }
        for (Iterator iter = all.iterator(); iter.hasNext();) {
            ((ConsoleListener) iter.next()).closed();
        }
    }
}
