/*
 * Starts a separate Java process that runs a given main class, using this JVM's java.home and
 * class path unless they are overridden. Per-instance settings (VM arguments, program arguments,
 * an optional timeout) shape the command line that execute builds and runs through Commons Exec.
 * executeNonblock runs the same execute call through the shared WorkDistributor and only logs the
 * exit status or error. The Java home and class path are static, so setClassPath changes them for
 * every instance.
 */
package com.priritia.communication.util;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;

public class JavaExecutor {
    private static transient Logger log = LoggerFactory.getLogger(com.priritia.communication.util.JavaExecutor.class);
    private static String javaHome;
    private static String classPath;
    private String mainClass;
    private String vmArguments = "";
    private String programArguments = "";
    /**
     * Null means no watchdog, so the child may run indefinitely; when set, it is a limit in
     * milliseconds.
     */
    private Long timeout;
    private DefaultExecutor executor;

    public JavaExecutor(String mainClass) {
        this.mainClass = mainClass;
    }

    public JavaExecutor(Class mainClass) {
        this.mainClass = mainClass.getName();
    }

    /**
     * Returns immediately. The exit status and any exception are only logged by the worker, so the
     * caller cannot observe the outcome.
     */
    public void executeNonblock() {
        Runnable work = new Runnable() {
            public void run() {
                try {
                    int status = JavaExecutor.this.execute();
                    log.info("execute result = " + status);
                }
                catch (ExecuteException e) {
                    log.error("", e);
                }
                catch (IOException e) {
                    log.error("", e);
                }
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
    }

    /**
     * Builds a Windows-style command: quoted "<java.home>\bin\java.exe", the VM arguments, a "-cp"
     * with the shared class path unless the VM arguments already contain "-cp " or "-classpath ",
     * the main class, and then the program arguments. For example, VM arguments "-Xmx64m" and main
     * class "a.B" give "\"...\\bin\\java.exe\" -Xmx64m -cp \"...\" a.B ". The call blocks until
     * the child exits. Commons Exec throws ExecuteException for a non-zero exit, and by default
     * the child's output goes to this process's streams.
     */
    public int execute() throws ExecuteException, IOException
      {
        StringBuffer cmd = new StringBuffer();
        cmd.append('"').append(getJavaHome()).append("\\bin\\java.exe\" ");
        cmd.append(getVmArguments()).append(' ');
        if ((getVmArguments().indexOf("-cp ") < 0) && getVmArguments().indexOf("-classpath ") < 0) {
            cmd.append("-cp \"").append(getClassPath()).append("\" ");
        }
        cmd.append(getMainClass()).append(' ');
        cmd.append(getProgramArguments());
        log.info("cmd = " + cmd.toString());
        CommandLine commandLine = org.apache.commons.exec.CommandLine.parse(cmd.toString());
        executor = new DefaultExecutor();
        if (timeout != null) {
            // The watchdog kills the child once the timeout in milliseconds passes, and execute
            // then reports the resulting failure.
            ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
            executor.setWatchdog(watchdog);
        }
        int exitValue = executor.execute(commandLine);
        return exitValue;
      }

    public String getMainClass() {
        return mainClass;
    }

    public long getTimeout() {
        // Reports 0 when no timeout has been set.
        return timeout == null ? 0 : timeout.longValue();
    }

    public void setTimeout(long timeout) {
        this.timeout = new Long(timeout);
    }

    public static synchronized String getJavaHome() {
        if (javaHome == null) {
            javaHome = System.getProperty("java.home");
        }
        return javaHome;
    }

    /**
     * Read lazily from java.class.path and cached, unless setClassPath has already supplied a
     * value.
     */
    public static String getClassPath() {
        if (classPath == null) {
            classPath = System.getProperty("java.class.path");
        }
        return classPath;
    }

    public String getVmArguments() {
        return vmArguments;
    }

    public void setVmArguments(String vmArguments) {
        this.vmArguments = vmArguments;
    }

    public String getProgramArguments() {
        return programArguments;
    }

    public void setProgramArguments(String programArguments) {
        this.programArguments = programArguments;
    }

    public static void setClassPath(String classPath) {
        JavaExecutor.classPath = classPath;
    }

    public static void main(String[] args) {
        JavaExecutor executor = new JavaExecutor(com.priritia.communication.channel.TestReceiver.class);
        try {
            executor.execute();
        }
        catch (ExecuteException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
