/*
 * Authorization checks that each run a count query and treat any count above zero as permission.
 * The four checks on can user types, device permissions, lab use authorizations and enrollment
 * post a report through HackReport.postHackReport when they fail. The three connection checks on
 * time, owner and lab group return false without reporting. Each lookup passes 0 as its default
 * count, and a count of 0 reads as denial.
 */
package lorlelin.appLogic.server;

public class AuthorizationChecks
{

    public final static boolean canCanUserTypesShareCan( final int canUserType1, final int canUserType2 )
    {
        // Two can user types may share a can only when both rows point at the same CanTypeID;
        // passing the same id twice passes whenever that row exists.
        final String queryString = "select count(*) from CanUserType A, CanUserType B where A.CanTypeID=B.CanTypeID AND A.CanUserTypeID=? and B.CanUserTypeID=?";
        final int validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, canUserType1, canUserType2, 0 );
        final boolean isValid = validCount > 0;
        if( isValid == false )
        {
            // No user is known here, so the report is filed under "unknown".
            lorlelin.summit.a.HackReport.postHackReport( "unknown", "canCanUserTypesShareCan", "Security Failure: canUserTypeID1 does not match " + "canUserTypeID2 (" + canUserType1 +
                " <> " + canUserType2 + ")" );
        }
        return ( isValid );
    }

    public final static boolean isUserAuthorizedForDevice( final String username, final int deviceCanUserTypeID, final int deviceID )
    {
        // A devicePermission row with a NULL Username grants the device to every user of that can
        // user type; otherwise the username must match.
        final String queryString = "select count(*) from devicePermission where deviceID=? and canUserTypeID=? and (Username = ? OR Username IS NULL)";
        final int validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, deviceID, deviceCanUserTypeID, username, 0 );
        final boolean isValid = validCount > 0;
        if( isValid == false )
        {
            lorlelin.summit.a.HackReport.postHackReport( username, "isUserAuthorizedForDevice", "Security Failure: devicePermission does not exist for deviceID=" +
                deviceID + " and canUserTypeID=" + deviceCanUserTypeID );
        }
        return ( isValid );
    }

    public final static boolean isCanUserTypeValid( final int verifiedLabUseAuthID, final int requestedCanUserTypeID )
    {
        final String queryString = "select count(*) from canusertypeauth where canUserTypeID=? and labUseAuthID=?";
        // Parameters are bound in query order: the requested can user type first, then the lab use
        // auth id.
        final int validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, requestedCanUserTypeID, verifiedLabUseAuthID, 0 );
        final boolean isValid = validCount > 0;
        if( isValid == false )
        {
            lorlelin.summit.a.HackReport.postHackReport( "unknown", "isUserAuthorizedForDevice", "Security Failure: CUTID=" + requestedCanUserTypeID +
                " does not match labUseAuthID=" + verifiedLabUseAuthID );
        }
        return ( isValid );
    }

    public final static boolean isLabUseAuthOwned( final int labUseAuthID, final String username )
    {
        // Direct enrollment is tried first and returns true without a report. Only when it finds
        // nothing is the indirect path through LabUseAuthView checked, and only a miss there is
        // reported.
        String queryString = "select count(*) from UserTypeEnrollment  UTE, LabUseAuth LUA where UTE.UserTypeID=LUA.UserTypeID and LUA.LabUseAuthID=? AND UTE.Username=?";
        int validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, labUseAuthID, username, 0 );
        if( validCount > 0 )
            return ( true );

        queryString = "select count(*) from UserTypeEnrollment  UTE, LabUseAuthView LUAV where UTE.UserTypeID=LUAV.IndirectUserTypeID and LUAV.LabUseAuthID=? AND UTE.Username=?";
        validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, labUseAuthID, username, 0 );
        final boolean isValid = validCount > 0;
        if( isValid == false )
        {
            lorlelin.summit.a.HackReport.postHackReport( username, "isUserAuthorizedForDevice", "Security Failure: user=" + username +
                " has not is not enrolled correctly to use labUseAuthID=" + labUseAuthID );
        }
        return ( isValid );
    }

    public final static boolean isTimeValidForConnection( final long time, final int connectionID )
    {
        // A connection is open from startTime inclusive up to startTime+Duration exclusive; for
        // example, startTime 1000 and Duration 500 accept times 1000 through 1499. The values are
        // placed into the query text itself.
        final String queryString = "Select Count(*) from Connection WHERE ConnectionID=" + connectionID + " AND " + time + ">=startTime AND " + time + "<startTime+Duration";
        final int validCount = lorlelin.db.util.CommonDBMethods.getInt( queryString, 0 );
        final boolean isValid = validCount > 0;
        return ( isValid );
    }

    public final static boolean isUserValidForConnection( final String username, final int connectionID )
    {
        final String queryString = "Select Count(*) from Connection WHERE ConnectionID=? AND Username=?";
        final int validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, connectionID, username, 0 );
        final boolean isValid = validCount > 0;
        return ( isValid );
    }

    public final static boolean isUserValidForConnectionByGroup( final String username, final int connectionID )
    {
        // Grants access when the user is enrolled in the lab group stored on the connection, even
        // if the connection's Username is someone else.
        final String queryString =
            "select count(*) from Connection, LabGroupEnrollment LGE WHERE ConnectionID=? AND LGE.Username=? AND LGE.LabGroupID=Connection.LabGroupID";
        final int validCount = lorlelin.db.util.PreparedStatements.getInt( queryString, connectionID, username, 0 );
        final boolean isValid = validCount > 0;
        return ( isValid );
    }
}
