package com.priritia.util.logger;

import org.apache.log4j.Level;

/**
 * Reads and sets the level of all the project's loggers (the log4j root level), e.g. from the JMX
 * console. Level names are log4j's: DEBUG, INFO, WARN, ERROR, FATAL, OFF, ALL.
 */
public class PriritiaLogger {

    public static String getLevel() {
        Level level = org.apache.log4j.Logger.getRootLogger().getLevel();
        return level == null ? null : level.toString();
    }

    /**
     * An unknown name leaves the level as it is.
     */
    public static void setLevel(String level) {
        Level newLevel = Level.toLevel(level, null);
        if (newLevel != null) {
            org.apache.log4j.Logger.getRootLogger().setLevel(newLevel);
        }
    }
}
