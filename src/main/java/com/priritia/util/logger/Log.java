package com.priritia.util.logger;

/**
 * The logging calls that the LogFactory callers make. Logger implements it.
 */
public interface Log {

    boolean isDebugEnabled();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);
}
