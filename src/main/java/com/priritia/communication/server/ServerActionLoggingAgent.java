package com.priritia.communication.server;

import com.priritia.communication.Message;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.ActionLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This agent is to update the active log information into the database.
 * 
 * 
 */
public class ServerActionLoggingAgent {

    private static final Log log = LogFactory
            .getLog(ServerActionLoggingAgent.class);

    private static ServerActionLoggingAgent serverActionLoggingAgentSingleton = null;

    private static DatabaseAgent databaseAgent = DatabaseAgentImpl
            .getDatabaseAgentSingleton();

    /**
     * The singleton method for obtaining the server's action logging agent.
     * 
     * @return the shared action logging agent
     */
    public static synchronized ServerActionLoggingAgent getServerActionLoggingAgentSingleton() {
        if (null == serverActionLoggingAgentSingleton) {
            serverActionLoggingAgentSingleton = new ServerActionLoggingAgent();
        }
        return serverActionLoggingAgentSingleton;
    }

    /**
     * This method will insert a record into the ActionLog table. The record
     * describes the information about an action by a client.
     * 
     * @param inputMessage
     */
    public boolean insertintoActionLog(Message inputMessage) {
        ActionLog actionLog = new ActionLog();

        // Fields of the ActionLog
        int userItemID;
        int nodeID;
        int duration;
        int logItemCount;
        int actionType;
        int actionSubType;
        int eventCount;
        long eventSize;

        try {
            // index advances across the header and all items. Item i reads keys 4+4i to 7+4i.
            int index = 0;
            userItemID = inputMessage.getIntegerAttribute(""
                    + (index++));
            nodeID = inputMessage.getIntegerAttribute("" + (index++));
            duration = inputMessage.getIntegerAttribute("" + (index++));
            logItemCount = inputMessage.getIntegerAttribute(""
                    + (index++));

            // A count of zero or less writes nothing and still returns true.
            for (int i = 0; i < logItemCount; i++) {
                actionType = inputMessage.getIntegerAttribute(""
                        + (index++));
                actionSubType = inputMessage.getIntegerAttribute(""
                        + (index++));
                eventCount = inputMessage.getIntegerAttribute("" + (index++));
                eventSize = inputMessage.getLongAttribute("" + (index++));

                // Fill the information into the action log
                actionLog.setUserItemID(userItemID);
                actionLog.setNodeID(nodeID);
                actionLog.setDuration(duration);
                actionLog.setActionType(actionType);
                actionLog.setActionSubType(actionSubType);
                actionLog.setEventCount(eventCount);
                actionLog.setEventSize(eventSize);

                // Persist into the database
                databaseAgent.createActionLog(actionLog);
            }

            return true;

        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }
}
