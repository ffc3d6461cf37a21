package com.priritia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The console forms of the servers ('x' quits) read commands through ConsoleHandler.
 */
public class ConsoleHandlerTest {

    @Test
    public void commandsGoToTheirListenerOtherLinesToReadLine() throws Exception {
        InputStream savedIn = System.in;
        PipedOutputStream typed = new PipedOutputStream();
        System.setIn(new PipedInputStream(typed));
        final CountDownLatch quit = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        final String[] commandLine = new String[1];
        ConsoleHandler console;
        try {
            console = new ConsoleHandler();
        } finally {
            System.setIn(savedIn);
        }
        console.addListener("x", new ConsoleHandler.ConsoleListener() {
            public void actionPerformed(String line) {
                commandLine[0] = line;
                quit.countDown();
            }

            public void closed() {
                closed.countDown();
            }
        });

        typed.write("joe\nx now\n".getBytes());
        typed.flush();
        assertEquals("joe", console.readLine());
        assertTrue(quit.await(5, TimeUnit.SECONDS));
        assertEquals("x now", commandLine[0]);

        typed.close();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertNull(console.readLine());
    }
}
