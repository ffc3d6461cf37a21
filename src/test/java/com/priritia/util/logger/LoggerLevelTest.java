package com.priritia.util.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The level set through PriritiaLogger (the JMX console's log level) decides what every class's
 * logger writes.
 */
public class LoggerLevelTest {

    private final List events = new ArrayList();

    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            events.add(event.getLevel() + " " + event.getLoggerName() + " " + event.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    };

    private Level saved;

    @Before
    public void attach() {
        saved = org.apache.log4j.Logger.getRootLogger().getLevel();
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void detach() {
        org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
        org.apache.log4j.Logger.getRootLogger().setLevel(saved);
    }

    @Test
    public void rootLevelFiltersEveryLogger() {
        Logger log = LoggerFactory.getLogger(LoggerLevelTest.class);
        PriritiaLogger.setLevel("WARN");
        assertEquals("WARN", PriritiaLogger.getLevel());
        assertFalse(log.isDebugEnabled());
        log.debug("d");
        log.info("i");
        log.warn("w");
        log.error("e", new IllegalStateException());
        assertEquals(2, events.size());
        assertEquals("WARN " + LoggerLevelTest.class.getName() + " w", events.get(0));
        assertEquals("ERROR " + LoggerLevelTest.class.getName() + " e", events.get(1));

        PriritiaLogger.setLevel("DEBUG");
        Log commonsStyle = LogFactory.getLog(LoggerLevelTest.class);
        assertTrue(commonsStyle.isDebugEnabled());
        commonsStyle.debug("d2");
        assertEquals("DEBUG " + LoggerLevelTest.class.getName() + " d2", events.get(2));

        PriritiaLogger.setLevel("NOT-A-LEVEL");
        assertEquals("DEBUG", PriritiaLogger.getLevel());
    }
}
