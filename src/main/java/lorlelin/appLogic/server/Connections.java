/*
 * Creates cans and connections for web-top sessions and reads per-can settings. A can is placed on
 * a server chosen by Balancing, gets a new key of its can type's key type, and is inserted with an
 * id from UniqueIds. A connection row then ties a can, a can user type and a user to a fresh auth
 * code from Authentication.getNewAuthCode and a time window. Overloads that take a Connection
 * leave the commit to the caller; the others open a pooled connection, commit on success and roll
 * back when the insert returns -1.
 */
package lorlelin.appLogic.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Connections
{

    /**
     * Both name lookups join the can to its can type, so the value comes from the type rather than
     * the can; null is the result passed as the default.
     */
    public static String getInternalServerClassName( final int canID )
    {
        final String errorResult = null;
        return lorlelin.db.util.PreparedStatements.getString( "select InternalServerClassName from can, cantype where can.canID=? and cantype.cantypeid=can.cantypeid", canID, errorResult );
    }

    public static String getASMName( final int canID )
    {
        final String errorResult = null;
        return lorlelin.db.util.PreparedStatements.getString( "select ASMNAME from can, cantype where can.canID=? and cantype.cantypeid=can.cantypeid", canID, errorResult );
    }

    public static int getKeyID( final int canID )
    {
        final int errorResult = -1;
        // -1 is passed as the default for a can that cannot be read.
        return lorlelin.db.util.PreparedStatements.getInt( "select KeyID from can where can.canID=?", canID, errorResult );
    }

    public static long getEndTime( final int connectionID )
    {
        final long errorResult = -1;
        // Always returns Long.MAX_VALUE whatever the connection id, so every connection reads as
        // never ending.
        return Long.MAX_VALUE;
    }

    public static int createWebTopCan( final long startTime, final long duration, final int canUserTypeID, final Connection con )
    {
        // Adds only logging on top of createCan; -1 means no server was found or the insert
        // failed.
        final int canID = createCan( canUserTypeID, startTime, duration, con );
        if( canID == -1 )
            return ( -1 );
        System.out.println( "Created Can: " + canID );
        return ( canID );
    }

    public static int createWebTopConnection( final int canID, final int canUserTypeID, final long startTime, final long duration, final String username, final Connection con,
        final int index, final int isOnline )
    {
        // Each connection gets its own random auth code, which Authentication.isConnectionValid
        // later compares against this stored value.
        final int authCode = Authentication.getNewAuthCode();
        int newConnectionID = -1;
        // LabUseAuthID is always stored as -1 for connections made here.
        final int labUseAuthID = -1;

        newConnectionID = lorlelin.db.util.UniqueIds.getUniqueId( con );

        final String insertString = "INSERT INTO Connection (ConnectionID, AuthCode, CanID, CanUserTypeID, LabUseAuthID, Username, StartTime, Duration, ConnectionIndex, isOnline) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement ps = null;

        try
        {
            ps = con.prepareStatement( insertString );

            ps.setLong( 1, newConnectionID );
            ps.setInt( 2, authCode );
            ps.setInt( 3, canID );
            ps.setInt( 4, canUserTypeID );
            ps.setInt( 5, labUseAuthID );
            ps.setString( 6, username );
            ps.setLong( 7, startTime );
            ps.setLong( 8, duration );
            ps.setInt( 9, index );
            ps.setInt( 10, isOnline );
            ps.execute();

            ps.close();
            ps = null;
        }
        catch( final SQLException e )
        {
            e.printStackTrace();
            // Any SQL failure yields -1, which the wrapping overloads turn into a rollback.
            newConnectionID = -1;
        }
        return ( newConnectionID );
    }

    public static int createWebTopConnection( final int canID, final int canUserTypeID, final long startTime, final long duration, final String username, final int connectionIndex )
    {
        Connection con = null;
        int connectionID = -1;

        try
        {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            // This overload always stores isOnline as 0; createWebTopUserConnection takes it as an
            // argument instead.
            connectionID = createWebTopConnection( canID, canUserTypeID, startTime, duration, username, con, connectionIndex, 0 );
            if( connectionID == -1 )
                con.rollback();
            else
                con.commit();

            lorlelin.db.connection.ConnectionPools.closeConnection( con );
        }
        catch( final Exception e )
        {
            // On an exception the connection is closed without a commit and the result is forced
            // to -1.
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions( con );
            connectionID = -1;
        }
        return ( connectionID );
    }

    public static int createWebTopUserConnection( final int canID, final int canUserTypeID, final long startTime, final long duration, final String username, final int index,
        final int isOnline )
    {
        Connection con = null;
        int connectionID = -1;

        try
        {
            con = lorlelin.db.connection.ConnectionPools.getConnection();
            connectionID = createWebTopConnection( canID, canUserTypeID, startTime, duration, username, con, index, isOnline );

            if( connectionID == -1 )
                con.rollback();
            else
                con.commit();

            lorlelin.db.connection.ConnectionPools.closeConnection( con );
        }
        catch( final Exception e )
        {
            lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions( con );
            connectionID = -1;
        }
        return ( connectionID );
    }

    private static int createCan( final int canUserTypeID, final long startTime, final long duration, final Connection con )
    {
        // The window passed to Balancing ends at startTime + duration; for example, 1000 and 500
        // give 1500.
        final int connectionServerID = Balancing.getServerIDFromCanUserType( canUserTypeID, startTime, startTime + duration );
        if( connectionServerID == -1 )
            return ( -1 );
        return ( createCan( canUserTypeID, connectionServerID, con ) );
    }

    private static int createCan( final int canUserTypeID, final int connectionServerID, final Connection con )
    {
        int newCanID = -1;
        // The key is created and saved before the can row is inserted; a key type lookup that
        // falls back to -1 still passes that value on to getNewKeyID.
        final int keyID = getNewKeyIDFromCanUserType( canUserTypeID );
        try
        {
            newCanID = lorlelin.db.util.UniqueIds.getUniqueId( con );
            // INSERT ... SELECT copies canTypeID from the CanUserType row, so an unknown
            // canUserTypeID inserts nothing; the new id and server id are placed into the
            // statement text.
            final String insertString = "INSERT INTO Can (CanID, CanTypeID, ConnectionServerID, KeyID) " + "(SELECT " + newCanID + ", canTypeID, " + connectionServerID + ", " +
                keyID + " FROM CanUserType WHERE CanUserTypeID=" + canUserTypeID + ')';
            if( !lorlelin.db.util.CommonDBMethods.submitStatement( insertString, false, con ) )
                newCanID = -1;
        }
        catch( final Exception e )
        {
            e.printStackTrace();
        }
        return ( newCanID );
    }

    private static int getNewKeyIDFromCanUserType( final int canUserType )
    {
        final String queryString = "select keyTypeID from CanType, CanUserType where CanUserType.canTypeID=CanType.CanTypeID " + "AND CanUserTypeID=" + canUserType;
        // -1 is the default when no key type is found for this can user type.
        final int keyTypeID = lorlelin.db.util.CommonDBMethods.getInt( queryString, -1 );
        return ( getNewKeyID( keyTypeID ) );
    }

    private static int getNewKeyID( final int keyTypeID )
    {
        int keyID = -1;
        try
        {
            // The key is built from its KeyType and saved before its id is returned; any exception
            // along the way yields -1.
            final lorlelin.db.entity.Key key = new lorlelin.db.entity.Key( new lorlelin.db.entity.KeyType( keyTypeID ) );
            keyID = key.getKeyID();
            key.save();
        }
        catch( final Exception e )
        {
            e.printStackTrace();
            keyID = -1;
        }
        return ( keyID );
    }
}
