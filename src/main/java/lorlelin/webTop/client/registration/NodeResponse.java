/*
 * Data holder that XStream fills from the server's XML reply: the node ID, a respond code that
 * callers treat as failure when it is -1, and the notification participants who receive the
 * authorization change.
 */
package lorlelin.webTop.client.registration;

import com.priritia.communication.server.authorization.NotificationParticipant;

import java.util.ArrayList;
import java.util.List;

public class NodeResponse
{
    private int nodeId;

    private int respondCode;

    /**
     * Stays null until a participant is added or a list is set, so getNotificationParticipants can
     * return null.
     */
    private List notificationParticipants;

    public int getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(int nodeId)
    {
        this.nodeId = nodeId;
    }

    public int getRespondCode()
    {
        return respondCode;
    }

    public void setRespondCode(int respondCode)
    {
        this.respondCode = respondCode;
    }

    /**
     * Creates the list on first use and skips any participant already present, as judged by
     * equals.
     */
    public void addNotificationParticipant(NotificationParticipant notificationParticipant)
    {
        if (notificationParticipants == null)
        {
            notificationParticipants = new ArrayList();
        }
        if (!notificationParticipants.contains(notificationParticipant))
        {
            notificationParticipants.add(notificationParticipant);
        }
    }

    public List getNotificationParticipants()
    {
        return notificationParticipants;
    }

    public void setNotificationParticipants(List notificationParticipants)
    {
        this.notificationParticipants = notificationParticipants;
    }
}
