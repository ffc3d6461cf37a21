package lorlelin.webTop.client.apps.nas;

import java.util.Hashtable;

import lorlelin.webTop.client.PropertyInterface;

/**
 * Encapsulates update priorities and intervals for checking if new updates are available
 */

public class UpdatePriority {
    public static final long DO_NOT_UPDATE = -1;  //update time value meaning no automatic update
    /**
     * Intervals are in milliseconds: HOUR is 3600000 and MINUTE is 60000.
     */
    private static final int HOUR = 60 * 60 * 1000;
    private static final int MINUTE = 60 * 1000;
    public static final String PROPERTY_KEY_UPDATE_PRIORITY = "updatePriority";  //the key in the configuration file that holds the update priority name
    /**
     * Maps to ID 100 with an hourly check, the same values used as fallbacks for unknown names.
     */
    public static final String DEFAULT_UPDATE_PRIORITY_NAME = "external_user";
    private static final int DEFAULT_UPDATE_PRIORITY_ID = 100;
    private static final int DEFAULT_UPDATE_INTERVAL = HOUR;
    private static Hashtable priorityMap;

    static {
        if (priorityMap == null) {
            priorityMap = new Hashtable(10);
            addPriority("internal_qa", 10, MINUTE);
            addPriority("internal_all", 20, MINUTE);
            addPriority("beta", 25, HOUR);
            addPriority("beta2", 30, HOUR);
            addPriority("partner", 50, HOUR);
            addPriority("beta3", 60, HOUR);
            addPriority("external_user", 100, HOUR);
        }
    }


    private String name;
    private int updatePriorityID;
    private int updateInterval;

    private UpdatePriority(String name, int updatePriorityID, int updateInterval) {
        this.name = name;
        this.updatePriorityID = updatePriorityID;
        this.updateInterval = updateInterval;
    }

    /**
     * Read the update priority tag from the supplied properties object
     */
    public static String getUpdatePriorityName(PropertyInterface properties) {
        return properties.getStringValue(PROPERTY_KEY_UPDATE_PRIORITY, DEFAULT_UPDATE_PRIORITY_NAME);
    }

    /**
     * Get the priority ID to send to the server from a textual form of the update priority
     */
    public static int getUpdatePriorityID(String priorityName) {
        // An unknown name falls back to ID 100 rather than failing; a null name throws from
        // toUpperCase.
        UpdatePriority updatePriority = getUpdatePriority(priorityName);
        if (updatePriority == null)
            return DEFAULT_UPDATE_PRIORITY_ID;
        else
            return updatePriority.updatePriorityID;
    }

    /**
     * Get the update interval to check the server for updates given the given update priority
     */
    public static int getUpdateInterval(String priorityName) {
        // An unknown name falls back to one hour.
        UpdatePriority updatePriority = getUpdatePriority(priorityName);
        if (updatePriority == null)
            return DEFAULT_UPDATE_INTERVAL;
        else
            return updatePriority.updateInterval;
    }


    private static void addPriority(String priorityName, int priorityID, int updateInterval) {
        // Keyed by the upper-cased name, so "Beta" and "BETA" both find "beta". Adding a name
        // again replaces the earlier entry.
        priorityMap.put(priorityName.toUpperCase(), new UpdatePriority(priorityName, priorityID, updateInterval));
    }

    private static UpdatePriority getUpdatePriority(String priorityName) {
        UpdatePriority updatePriority = (UpdatePriority)priorityMap.get(priorityName.toUpperCase());

        return updatePriority;
    }

}
