/*
 * Runs the database, disk and memory checks in that order and collects their AlertEvents into an
 * array headed by a summary event. Each returned event's type must equal its verifier's configured
 * type, and the first mismatch stops the run and replaces all results with a single 1003 event.
 * The summary is 3000 when all three success codes are present, otherwise 1000 if any event is an
 * error, otherwise 2000 if any is a warning; if none of these holds, no summary is added.
 */
package lorlelin.communication.systemalert.server.verifier;

import java.util.Vector;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class VerifierUtil
{
    private static Logger logger = LogManager.getLogger(VerifierUtil.class);

    public static lorlelin.communication.systemalert.b.AlertEvent[] verify(DatabaseVerifier databaseVerifier, DiskVerifier diskVerifier,
                                                   MemoryVerifier memoryVerifier)
    {
        // A capacity of 4 with an increment of 4 holds the three check events plus the summary
        // without growing.
        Vector events = new Vector(4, 4);
        lorlelin.communication.systemalert.b.AlertEvent event = null;

        long checkStart = System.currentTimeMillis();

        event = databaseVerifier.verify();

        // Elapsed time is measured for each check and logged only when debug is enabled, so the
        // message string is not built otherwise.
        if(logger.isDebugEnabled()) logger.debug("DB checking elapsed time=" + (System.currentTimeMillis() - checkStart));

        // A null event from a verifier is skipped rather than treated as a failure.
        if(event != null)
        {
            if(event.getEventType() == databaseVerifier.getEventType())
            {
                events.addElement(event);
            }
            else
            {
                // Returning here discards events already collected and skips the remaining checks.
                return getAlertEventNotCompatibleEventType(event.getEventType(), databaseVerifier.getEventType());
            }
        }

        checkStart = System.currentTimeMillis();

        event = diskVerifier.verify();

        if(logger.isDebugEnabled()) logger.debug("Disk checking elapsed time=" + (System.currentTimeMillis() - checkStart));

        if(event != null)
        {
            if(event.getEventType() == diskVerifier.getEventType())
            {
                events.addElement(event);
            }
            else
            {
                return getAlertEventNotCompatibleEventType(event.getEventType(), diskVerifier.getEventType());
            }
        }

        checkStart = System.currentTimeMillis();

        event = memoryVerifier.verify();

        if(logger.isDebugEnabled()) logger.debug("Memory checking elapsed time=" + (System.currentTimeMillis() - checkStart));

        if(event != null)
        {
            if(event.getEventType() == memoryVerifier.getEventType())
            {
                events.addElement(event);
            }
            else
            {
                return getAlertEventNotCompatibleEventType(event.getEventType(), memoryVerifier.getEventType());
            }
        }

        // Returns null when all three verifiers returned null.
        if(events.size() > 0)
        {
            addSystemMessage(events);

            return lorlelin.communication.systemalert.b.AlertEvent.getArray(events);
        }

        return null;
    }

    /**
     * Wraps a type mismatch in a one-element array, the same form verify returns; the message
     * shows the event's type first and then the verifier's.
     */
    private static lorlelin.communication.systemalert.b.AlertEvent[] getAlertEventNotCompatibleEventType(int eventType1, int eventType2)
    {
        lorlelin.communication.systemalert.b.AlertEvent events[] = new lorlelin.communication.systemalert.b.AlertEvent[1];
        events[0] = new lorlelin.communication.systemalert.b.AlertEvent(1003,
                                            System.currentTimeMillis(),
                                            "The event type is not compatible: " + eventType1 + "!=" + eventType2);
        return events;
    }

    public static boolean isAllSystemOK(Vector events)
    {
        if(events == null) return false;

        // True only when the success codes of all three verifiers, 3101, 3202 and 3303, are
        // present; their order and any extra events do not matter.
        if(isEventCodeExist(events,3101)
           && isEventCodeExist(events,3202)
           && isEventCodeExist(events,3303))
        return true;

        return false;
    }

    public static void addSystemMessage(Vector events)
    {
        // The summary is inserted at index 0 so that it leads the array, and the checks run in
        // precedence order, so an error outranks a warning. events must not be null: for null,
        // isErrorExist returns true and the add throws NullPointerException.
        if(isAllSystemOK(events))
        {
            events.add(0, new lorlelin.communication.systemalert.b.AlertEvent(3000,
                                                System.currentTimeMillis(), "The Server is OK."));
        }
        else if(isErrorExist(events))
        {
            events.add(0, new lorlelin.communication.systemalert.b.AlertEvent(1000,
                                                System.currentTimeMillis(), "Error exists in subsystem(s)."));
        }
        else if(isWarningExist(events))
        {
            events.add(0, new lorlelin.communication.systemalert.b.AlertEvent(2000,
                                                System.currentTimeMillis(), "Warning exist in subsystem(s)."));
        }
    }

    public static boolean isErrorExist(Vector events)
    {
        // A null list counts as containing an error, unlike in isWarningExist and
        // isEventCodeExist, which return false for null.
        if(events == null) return true;

        for(int i = 0;i < events.size();++i)
        {
            // Every element must be an AlertEvent, or this cast throws ClassCastException.
            lorlelin.communication.systemalert.b.AlertEvent event = (lorlelin.communication.systemalert.b.AlertEvent)events.elementAt(i);
            if(lorlelin.communication.systemalert.b.AlertEvent.isEventCodeError(event.getEventCode()))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isWarningExist(Vector events)
    {
        if(events == null) return false;

        for(int i = 0;i < events.size();++i)
        {
            lorlelin.communication.systemalert.b.AlertEvent event = (lorlelin.communication.systemalert.b.AlertEvent)events.elementAt(i);
            if(lorlelin.communication.systemalert.b.AlertEvent.isEventCodeWarning(event.getEventCode()))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isEventCodeExist(Vector events, int eventCode)
    {
        if(events == null) return false;

        for(int i = 0;i < events.size();++i)
        {
            // Compares event codes only, ignoring types and times, and returns on the first match.
            if(((lorlelin.communication.systemalert.b.AlertEvent)events.elementAt(i)).getEventCode() == eventCode)
            {
                return true;
            }
        }

        return false;
    }
}
