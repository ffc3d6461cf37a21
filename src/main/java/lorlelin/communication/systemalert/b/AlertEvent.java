package lorlelin.communication.systemalert.b;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Vector;

/**
 * A serializable alert with a numeric code, a timestamp and a description. Severity and category
 * are derived from the code value alone.
 */
public class AlertEvent
    implements Serializable
{
    // Event code. "*000-*99 are for system,"
    // "*100-*199 are for database,"
    // "*200-*299 are for disk,"
    // "*300-*399 are for memory."
    // * = 1, 2, 3
    // (1: error, 2: warning, 3: acknowlegment)

    // Error EventType
    // 1000-1999 are error ExistsInSubsystems.
    public static final int EVENT_CODE_ERROR_EXISTS_IN_SUBSYSTEM = 1000;
    /**
     * New codes must keep the thousands digit as severity and the last three digits within a
     * category's hundred range. getEventType and the isEventCode methods read both from the number
     * alone.
     */
    public static final int EVENT_CODE_ERROR_IN_CALLING_SERVLET = 1001;
    public static final int EVENT_CODE_ERROR_SERVLET_MONITOR_FAIL = 1002;
    public static final int EVENT_CODE_ERROR_NOT_COMPATIBLE_EVENT_TYPE = 1003;
    public static final int EVENT_CODE_ERROR_VERIFIER_AGENT_RETURNS_NULL =
        1004;
    public static final int EVENT_CODE_ERROR_VERIFIER_AGENT_NOT_LOCAL_ADDRESS =
        1005;
    public static final int EVENT_CODE_ERROR_VERIFIER_AGENT_EXCEPTION = 1006;

    // Warning EventType.
    // 2000-2999 are warning ExistsInSubsystems.
    public static final int EVENT_CODE_WARNING_EXISTS_IN_SUBSYSTEM = 2000;

    // Informing EventType.
    // 3000-3999 are informing ExistsInSubsystems.
    public static final int EVENT_CODE_ACKNOWLEGMENT_SYSTEM_OK = 3000;

    // Database
    // Error
    public static final int EVENT_CODE_ERROR_DATABASE = 1100;

    // Warning
    public static final int EVENT_CODE_WARNING_DATABASE = 2100;

    // Informing
    public static final int EVENT_CODE_ACKNOWLEGMENT_DATABASE_ACCESS_OK =
        3101;

    // DISK
    // Error
    public static final int EVENT_CODE_ERROR_DISK = 1200;
    public static final int EVENT_CODE_ERROR_CAN_NOT_CREATE_DIRECTORY = 1201;
    public static final int EVENT_CODE_ERROR_CAN_NOT_CREATE_FILE = 1202;
    public static final int EVENT_CODE_ERROR_CAN_NOT_WRITE = 1203;
    public static final int EVENT_CODE_ERROR_CAN_NOT_READ = 1204;

    // Warning
    public static final int EVENT_CODE_WARNING_DISK_WARNING = 2200;

    // Informing
    public static final int EVENT_CODE_ACKNOWLEGMENT_DISK_ACCESS_OK = 3202;

    // MEMORY
    // Error
    public static final int EVENT_CODE_ERROR_MEMORY = 1300;
    public static final int EVENT_CODE_ERROR_EXTREMELY_HIGH_TOTAL_MEMORY = 1301;

    // Warning
    public static final int EVENT_CODE_WARNING_HIGH_TOTAL_MEMORY = 2300;
    public static final int EVENT_CODE_WARNING_LOW_FREE_MEMORY_RATIO = 2301;

    // Informing
    public static final int EVENT_CODE_ACKNOWLEGMENT_MEMORY_ACCESS_OK = 3303;

    // EventType of AlertEvent.
    // -1 - UNDEFINED, 0 - SYSTEM, 1 - DATABASE, 2 - DISK, 3 - MEMORY.
    public static final int EVENT_TYPE_UNDEFINED = -1;

    /**
     * These are the values getEventType returns. They are not the event codes themselves.
     */
    public static final int EVENT_TYPE_SYSTEM = 0;

    public static final int EVENT_TYPE_DATABASE = 1;

    public static final int EVENT_TYPE_DISK = 2;

    public static final int EVENT_TYPE_MEMORY = 3;

    /**
     * Fixed so instances serialized earlier can still be read. Changing it breaks deserialization
     * of the existing serialized form.
     */
    static final long serialVersionUID = 6141055215168338329L;

    private int eventCode = -1;

    private long timeStamp = 0;

    private String description = null;

    /**
     * The constructor.
     * 
     * @param eventCodeL
     *            The event code. It is static final integer of certain value.
     * @param timeStampL
     *            The time of the event occurs
     * @param descriptionL
     *            The description of the event
     */
    public AlertEvent(int eventCodeL, long timeStampL, String descriptionL)
    {
        // Every event constructed is printed to standard output.
        System.out.println("eventCode=" + eventCodeL + ", timeStamp="
            + timeStampL + ", description=" + descriptionL);

        eventCode = eventCodeL;
        timeStamp = timeStampL;
        // A null description is stored as "", so getDescription never returns null.
        if (descriptionL == null)
        {
            description = "";
        }
        else
        {
            description = descriptionL;
        }
    }

    /**
     * Gets the event code type.
     * 
     * @return event code type.
     */
    public static int getEventType(int eventCodeL)
    {
        // Codes below 1000 or above 9999 have no category. Note that 4000-9999 pass this check
        // although no severity test accepts them.
        if (eventCodeL < 1000)
        {
            return EVENT_TYPE_UNDEFINED;
        }
        else if (eventCodeL > 9999)
        {
            return EVENT_TYPE_UNDEFINED;
        }

        // The category comes from the last three digits: 2301 % 1000 = 301 gives MEMORY, 1204
        // gives 204 and DISK, 3000 gives 0 and SYSTEM, and 1500 gives 500 and UNDEFINED.
        int remainder = eventCodeL % 1000;

        if (remainder >= 0 && remainder < 100)
        {
            return EVENT_TYPE_SYSTEM;
        }
        else if (remainder >= 100 && remainder < 200)
        {
            return EVENT_TYPE_DATABASE;
        }
        else if (remainder >= 200 && remainder < 300)
        {
            return EVENT_TYPE_DISK;
        }
        else if (remainder >= 300 && remainder < 400)
        {
            return EVENT_TYPE_MEMORY;
        }
        else
        {
            return EVENT_TYPE_UNDEFINED;
        }
    }

    /**
     * Gets the event code type.
     * 
     * @return event code type.
     */
    public int getEventType()
    {
        return getEventType(eventCode);
    }

    /**
     * Gets event code. Reference the 'public final int' of the existing class.
     * 
     * @return event code.
     */
    public int getEventCode()
    {
        return eventCode;
    }

    /**
     * @return the timeStamp
     */
    public long getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Gets whether the event code is error or not.
     * 
     * @return true if the event code is error; otherwise, false.
     */
    public static boolean isEventCodeError(int eventCodeL)
    {
        // Severity is the thousands range only: 1000-1999 is error, whatever the category digits.
        if (eventCodeL >= 1000 && eventCodeL < 2000)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets whether the event code is warning or not.
     * 
     * @return true if the event code is warning; otherwise, false.
     */
    public static boolean isEventCodeWarning(int eventCodeL)
    {
        if (eventCodeL >= 2000 && eventCodeL < 3000)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets whether the event code is acknowlegment or not.
     * 
     * @return true if the event code is acknowlegment; otherwise, false.
     */
    public static boolean isEventCodeAcknowlegment(int eventCodeL)
    {
        if (eventCodeL >= 3000 && eventCodeL < 4000)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets Vector's primitive array. If the parameter events is null,
     * it returns AlertEvent[0]. If there exists at least one element in
     * the Vector, it must be AlertEvent.
     * @return array
     */
    public static AlertEvent[] getArray(Vector events)
    {
        // A null Vector gives an empty array. An element that is not an AlertEvent throws
        // ClassCastException.
        if (events == null)
        {
            return new AlertEvent[0];
        }

        AlertEvent[] result = new AlertEvent[events.size()];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = (AlertEvent)events.elementAt(i);
        }

        return result;
    }

    /**
     * Reads an AlertEvent[] written with ObjectOutputStream, as the alert agent and the alert
     * monitor send it. Only AlertEvent, java.lang classes and arrays of them or of primitives are
     * resolved; any other class in the data throws InvalidClassException.
     */
    public static AlertEvent[] readArray(byte[] data) throws IOException, ClassNotFoundException
    {
        ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(data))
        {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!isAllowedClass(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in alert data");
                }
                return super.resolveClass(desc);
            }
        };
        try
        {
            return (AlertEvent[])oin.readObject();
        }
        finally
        {
            oin.close();
        }
    }

    private static boolean isAllowedClass(String name)
    {
        String base = name.replaceFirst("^\\[+", "");
        if (base.length() != name.length())
        {
            if (base.length() == 1) return true;
            base = base.substring(1, base.length() - 1);
        }
        return base.equals(AlertEvent.class.getName())
            || (base.startsWith("java.lang.") && base.indexOf('.', 10) < 0);
    }
}
