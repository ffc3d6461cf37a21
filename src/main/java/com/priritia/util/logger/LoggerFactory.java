package com.priritia.util.logger;

/**
 * Hands out the Logger of a class, named by the class's full name.
 */
public class LoggerFactory {

    public static Logger getLogger(Class clazz) {
        return new Logger(clazz.getName());
    }

    public static Logger getLog(Class clazz) {
        return getLogger(clazz);
    }
}
