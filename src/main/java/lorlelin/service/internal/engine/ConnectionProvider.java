package lorlelin.service.internal.engine;

import lorlelin.communication.client.LabClient;

public interface ConnectionProvider {
   /**
    * Returns the LabClient for the given user and connection ID.
    */
   LabClient getConnection(long userID, long connectionID);
}
