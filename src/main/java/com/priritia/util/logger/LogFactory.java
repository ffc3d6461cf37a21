package com.priritia.util.logger;

/**
 * The commons-logging style entry point; it hands out the same loggers as LoggerFactory.
 */
public class LogFactory {

    public static Logger getLog(Class clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
