package com.priritia.util.logger;

/**
 * The project's logger: a named log4j category. Levels and appenders come from log4j's
 * configuration (log4j.properties on the class path); PriritiaLogger changes the level at run time.
 */
public class Logger implements Log {

    private final org.apache.log4j.Logger logger;

    Logger(String name) {
        this.logger = org.apache.log4j.Logger.getLogger(name);
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void fatal(Object message) {
        logger.fatal(message);
    }

    public void fatal(Object message, Throwable t) {
        logger.fatal(message, t);
    }

    /**
     * Writes the message to standard output whatever the level (test and console output).
     */
    public void print(Object message) {
        System.out.println(message);
    }
}
