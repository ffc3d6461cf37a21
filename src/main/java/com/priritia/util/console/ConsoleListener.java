/*
 * Callback run with the argument text that followed a matched command word.
 */
package com.priritia.util.console;

public interface ConsoleListener {
    /**
     * 命令执行的回调函数
     * 
     * @param args 命令附属参数
     */
    public void actionPerformed(String args);
}
