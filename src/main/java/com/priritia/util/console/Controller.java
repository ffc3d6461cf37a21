/*
 * Runs a loop that reads lines from standard input through a KeyConsole and hands each to send
 * until isClosed becomes true, on a thread from the WorkDistributor singleton; subclasses decide
 * what send does and set isClosed in close.
 */
package com.priritia.util.console;

import com.priritia.util.concurrent.WorkDistributor;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

public abstract class Controller {
    protected final KeyConsole console;

    protected final AtomicBoolean isClosed;

    public Controller() {
        console = new KeyConsole();
        isClosed = new AtomicBoolean(false);
    }

    private void readConsole() {
        while (!isClosed.get()) {
            // Blocks until the next typed line; readLine also starts the console's stdin reader,
            // and returns null if interrupted.
            String line = console.readLine();
            send(line);
        }
    }

    public void startWork() {
        Runnable readConsoleWork = new Runnable() {
            public void run() {
                readConsole();
            }
        };

        WorkDistributor.getWorkDistributorSingleton().doWork(2, readConsoleWork);
    }

    public abstract void send(String line);

    public abstract void close();

    public void addCmdInfo(String cmd, String info) {
        console.addCmdInfo(cmd, info);
    }

    public String getCmdInfo() {
        return console.getCmdInfo();
    }

    public Console getConsole() {
        return console;
    }

}
