/*
 * Abstract base that turns incoming text lines into command dispatch. A subclass's startWork
 * begins feeding lines into fireListener. fireListener trims each line, splits off the first word,
 * uppercases it and calls every listener registered under that word with the rest as arguments. It
 * also hands the line to a waiting readLine. Listeners are added either one callback at a time or
 * as every single-String method of an object, and each registration calls startWork, so adding a
 * listener is what starts input. Help text is kept separately in a CmdInfo and is not tied to the
 * registered listeners.
 */
package com.priritia.util.console;

import com.priritia.util.concurrent.SimpleBlockingQueue;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Console {
    private static final Logger log = LoggerFactory.getLogger(Console.class);

    /**
     * Read once at class load, so later changes to the log level do not affect this flag.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    private static final char SPACE_KEY = ' ';

    /**
     * Maps an uppercased command word to an ArrayList of ConsoleListener; each list is guarded by
     * its own monitor when changed or iterated.
     */
    protected final ConcurrentMap listenerMap = new ConcurrentHashMap();

    /**
     * Turns true on the first readLine and is never reset here, so from then on every nonempty
     * line is queued for readLine as well as dispatched.
     */
    private AtomicBoolean requestReadLine = new AtomicBoolean(false);

    private final BlockingQueue lineQueue = new SimpleBlockingQueue();

    private final CmdInfo cmdInfo = new CmdInfo();

    public abstract void startWork();

    /**
     * 触发执行的事件
     * 
     * @param line 命令行
     */
    public void fireListener(String line) {
        if (line == null) {
            return;
        }
        line = line.trim();

        if (DEBUG) {
            log.debug(new StringBuffer().append("RECEIVED LINE:").append(line).toString());
        }

        if (line.length() == 0) {
            return;
        }

        if (requestReadLine.get()) {
            lineQueue.offer(line);
        }

        // Trimming means the first space is at index 1 or later, so "help  foo bar" gives command
        // HELP and args " foo bar", trimmed to "foo bar" at dispatch; "stop" has no space and
        // gives STOP with empty args.
        int index = line.indexOf(SPACE_KEY);
        String KEY = "";
        String args = "";

        if (index > 0) {
            KEY = line.substring(0, index).toUpperCase();
            args = "";
            if (index + 1 < line.length()) {
                args = line.substring(index + 1);
            }
        } else {
            KEY = line.toUpperCase();
        }

        List listeners = getListeners(KEY);
        if (listeners == null) {
            return;
        }

        ConsoleListener listener = null;
        // Listeners run on the calling thread while holding the list's lock, so a slow listener
        // delays later lines and addListener for the same command; an unchecked exception skips
        // the remaining listeners and propagates to the caller.
        synchronized (listeners) {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                listener = (ConsoleListener) iterator.next();
                listener.actionPerformed(args.trim());
            }
        }
    }

    /**
     * 获取命令对应的监听器列表
     * 
     * @param key 命令
     * @return 监听器列表
     */
    private List getListeners(String key) {
        return (List) listenerMap.get(key);
    }

    /**
     * 新增 命令监听器
     * 
     * @param key 命令
     * @param listener 命令对应的监听器
     */
    public void addListener(String key, ConsoleListener listener) {
        if (key == null) {
            throw new IllegalArgumentException("The key could not null.");
        }
        // Keys are uppercased here and in fireListener, so command matching ignores case.
        String KEY = key.toUpperCase();

        List listeners = null;
        if (listenerMap.containsKey(KEY)) {
            listeners = (List) listenerMap.get(KEY);
        } else {
            listeners = new ArrayList();
            listenerMap.put(KEY, listeners);
        }

        synchronized (listeners) {
            listeners.add(listener);
        }

        if (DEBUG) {
            log.debug(new StringBuffer().append("add new listener: ").append(key).toString());
        }

        // Registering a listener starts input through the subclass, so no separate start call is
        // needed.
        startWork();
    }

    /**
     * 自动搜索扩展类中 符合 以下命令的方法作为监听器
     * 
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
     * @param listener 监听器
     */
    public void addListener(MethodConsoleListener listener) {
        ConsoleListenerForMethod consoleListener;
        Class clazz = listener.getClass();
        // Only methods declared by the listener's own class are seen, whatever their visibility;
        // inherited methods are not.
        Method[] methods = clazz.getDeclaredMethods();
        Method method;

        for (int i = 0; i < methods.length; i++) {
            method = methods[i];

            if (DEBUG) {
                log.debug(new StringBuffer().append("method = ").append(methods[i].getName()).append(", ")
                        .append(method.getParameterTypes().length).toString());
            }

            Class[] classes = method.getParameterTypes();
            // Accepts one parameter whose type String can be assigned to, so a method help(String)
            // becomes command HELP.
            if (classes.length == 1 && classes[0].isAssignableFrom(String.class)) {
                consoleListener = new ConsoleListenerForMethod(method, listener);
                addListener(method.getName(), consoleListener);
            }
        }
    }

    public String readLine() {
        requestReadLine.set(true);
        startWork();
        try {
            // Blocks until fireListener queues a line; an interrupt yields null instead of
            // propagating.
            return (String) lineQueue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * 增加命令列表
     * 
     * @param cmd 命令
     * @param info 命令说明
     */
    public void addCmdInfo(String cmd, String info) {
        cmdInfo.addCmdInfo(cmd, info);
    }

    /**
     * 获取控制台命令列表
     */
    public String getCmdInfo() {
        return cmdInfo.getCmdInfo();
    }

    private class ConsoleListenerForMethod implements ConsoleListener {

        private final Method method;

        private final MethodConsoleListener listener;

        ConsoleListenerForMethod(Method method, MethodConsoleListener listener) {
            this.method = method;
            this.listener = listener;
        }

        public void actionPerformed(String line) {
            // Made accessible so methods of non-public or anonymous listener classes can be
            // invoked; the previous flag is restored in finally.
            boolean accessible = method.isAccessible();

            try {
                method.setAccessible(true);
                method.invoke(listener, line);
            } catch (IllegalArgumentException e) {
                log.error(method.getName(), e);
            } catch (IllegalAccessException e) {
                log.error(method.getName(), e);
            } catch (InvocationTargetException e) {
                log.error(new StringBuffer().append(method.getDeclaringClass().getName()).append(".")
                        .append(method.getName()).append("(...)").toString(), e);

                log.warn("Cause: ", e.getCause());
                log.warn("TargetException: ", e.getTargetException());
            } finally {
                method.setAccessible(accessible);
            }
        }
    }
}
