package com.priritia.util.console;

/**
 * <pre>
 * <pre>
 * public class ConsoleListenerEx implements MethodConsoleListener {
 *     public void help(String args) {
 *     }
 * 
 *     public void start(String args) {
 *     }
 * }
 * 
 * // ConsoleListenerEx ex = new ConsoleListenerEx();
 * // consoleController.addListener(ex);
 * </pre>
 * 
 * </pre>
 * 
 */
public interface MethodConsoleListener {

}
