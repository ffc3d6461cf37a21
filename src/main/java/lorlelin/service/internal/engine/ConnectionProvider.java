/*
 * Supplies a connection object for a given user ID and connection ID.
 */
package lorlelin.service.internal.engine;

import lorlelin.communication.client.p;

public interface ConnectionProvider {
   p getConnection(long userID, long connectionID);
}
