/*
 * Chooses a connection server for a new can. An operational server that hosts no cans is
 * preferred. Otherwise the operational server with the lowest ratio of hosted cans to
 * MAXPOWERUNITS is picked. The overloads resolve their arguments and all end in the first
 * getServerID, which returns SERVER_ID_NONE (-1) when no server qualifies.
 */
package lorlelin.appLogic.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lorlelin.db.connection.ConnectionPools;

public class Balancing
{
    /**
     * Returned when no server is found; Connections.createCan tests for -1.
     */
    static final int SERVER_ID_NONE = -1;

    public static int getServerID( final int canTypeID, final long startTime, final long endTime )
    {
        int serverID = SERVER_ID_NONE;
        // Servers with no row in Can never appear in the grouped subquery below, so this separate
        // query finds them first.
        final String idleServerQuery =
            "SELECT CONNECTIONSERVERID FROM CONNECTIONSERVER " + " WHERE ISOPERATIONAL = 1 " + " AND CONNECTIONSERVERID NOT IN" + " (SELECT DISTINCT(CONNECTIONSERVERID) FROM CAN)";

        // Ranks servers by load. For example, 3 cans against MAXPOWERUNITS 6 ranks ahead of 4 cans
        // against 6. Ordering is ascending, and only the first row is read.
        final String queryString = "SELECT cs.CONNECTIONSERVERID, CONNECTIONCOUNT/MAXPOWERUNITS UsageRatio " + " FROM ConnectionServer cs, " +
            // This subquery "csSum", represents usage of each connection server
            // For a server not in which Can instance is running, it is not included in this
            // subquery.
            // Instead idleServerQuery(above) is used to check availability of a server in
            // which no Can instace is running.
            "(SELECT COUNT(CONNECTIONSERVERID) ConnectionCount, CONNECTIONSERVERID FROM Can " +
            "GROUP BY CONNECTIONSERVERID) csSum " + " WHERE cs.CONNECTIONSERVERID = csSum.CONNECTIONSERVERID " + " AND cs.ISOPERATIONAL = 1 " + " ORDER BY UsageRatio";

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement( idleServerQuery );
            rs = ps.executeQuery();
            // Only the first idle server is taken; the query has no ORDER BY, so which one comes
            // first is up to the database.
            if( rs.next() )
            { // 1. Server is not being used even for one connection
                serverID = rs.getInt( 1 );
                rs.close();
                rs = null;
                ps.close();
                ps = null;
            }
            else
            {
                // The idle query's result set and statement are closed before the same variables
                // are reused for the usage query.
                rs.close();
                ps.close();
                ps = con.prepareStatement( queryString );
                rs = ps.executeQuery();
                // 2. All existing servers has at least one connection
                // That is, get the minimum usage percentage for Connection Servers.
                if( rs.next() )
                    serverID = rs.getInt( 1 ); //get the min usage ratio
                rs.close();
                rs = null;
                ps.close();
                ps = null;
            }//else
            // The connection goes back to the pool here only on success. On a SQLException,
            // closeAndCatch releases whatever is still open, and serverID keeps whatever value it
            // had reached.
            ConnectionPools.closeConnection( con );
            con = null;
        }
        catch( final SQLException e )
        {
            ConnectionPools.closeAndCatch( rs, ps, con );
        }
        return serverID;
    }

    public static int getServerID( final int canTypeID, final int duration )
    {
        long startTime = System.currentTimeMillis();
        final long endTime = startTime = duration;
        return getServerID( canTypeID, startTime, endTime );
    }

    public static int getServerIDFromCanUserType( final int canUserTypeID, final long startTime, final long endTime )
    {
        //retrieve cantypeid from canusertype
        final String queryString = "select cantypeid from canusertype where canusertypeid=" + canUserTypeID;
        // The lookup's default is -1, and that value is passed on unchanged.
        final int canTypeID = lorlelin.db.util.CommonDBMethods.getInt( queryString, -1 );
        return getServerID( canTypeID, startTime, endTime );
    }

    public static void main( final String args[] )
    {
        int serverID = 0;
        final long now = System.currentTimeMillis();
        final long then = now + 1000; //after 1 secs
        // Runs one selection over a one-second window starting now and prints the chosen id.
        serverID = getServerID( 70, now, then );
        System.out.println( "Got the server: " + serverID );
    }
}
