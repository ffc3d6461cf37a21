/*
 * Maps between participant names, sessions, device items and file ids. A session takes the
 * participant's name plus its user item id as a decimal string. A device participant is "D"
 * followed by the device item id. The first path component of a file id is read as a participant,
 * which fits logical paths such as "/D42".
 */
package com.priritia.fileSystem.integration;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.implementations.singleDestination.Common;

public class ParticipantSessions {

    public static SessionIdentifier getSessionIdentifier(ParticipantId participantId) {
        return new SessionIdentifier(
                participantId.getName(),
                Long.toString(CommunicationUtility.getUserItemId(participantId))
        );
    }

    /**
     * Reverses getSessionIdentifier for the name part only.
     */
    public static String getParticipant(SessionIdentifier sessionIdentifier) {
        return sessionIdentifier.getSessionName();
    }

    public static String getParticipant(DeviceItem deviceItem) {
        return "D" + deviceItem.getDeviceItemId();
    }

    public static String getParticipant(FileIdentifier fileIdentifier) {
        return Common.getPathComponentFromFileId(fileIdentifier, 0);
    }

    /**
     * Drops the first character without checking it, so "D42" gives 42. A non-numeric rest throws
     * NumberFormatException, and an empty string throws StringIndexOutOfBoundsException.
     */
    public static long getDeviceItemID(String participant) {
        return Long.parseLong(participant.substring(1));
    }
}
