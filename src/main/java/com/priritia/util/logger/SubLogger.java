package com.priritia.util.logger;

import com.priritia.util.ResourceUtilities;

/**
 * The NAS debug trace: a separate log category ("subLog." + class name) that callers write to
 * only when the priritia4 setting EnableNasDebugTraceLog is true.
 */
public class SubLogger {

    public static boolean enableNasDebugTraceLog = ResourceUtilities.getResourceBoolean("priritia4",
            "EnableNasDebugTraceLog", false);

    private final org.apache.log4j.Logger logger;

    public SubLogger(Class clazz) {
        logger = org.apache.log4j.Logger.getLogger("subLog." + clazz.getName());
        if (enableNasDebugTraceLog) {
            // the trace is asked for, so it is written whatever the general level
            logger.setLevel(org.apache.log4j.Level.DEBUG);
        }
    }

    /**
     * Writes the message at debug level, tagged with the calling class.
     */
    public void debug(Object message, Class caller) {
        logger.debug("[" + caller.getName() + "] " + message);
    }
}
