/*
 * Authenticates new-account requests and connections. An auth id and password are read from
 * request parameters first and from the session as a fallback. setAuthenticationSessionParameters
 * copies any supplied values into the session, so later requests without them can still validate,
 * and getValidatedNewUserType checks the pair against UserType. Connection auth codes are looked
 * up in a synchronized in-memory table backed by the Connection table. getNewAuthCode issues fresh
 * random codes for new connections.
 */
package lorlelin.appLogic.server;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import lorlelin.db.util.PreparedStatements;
import lorlelin.summit.appLogic.UserType;
import lorlelin.summit.util.SessionInfo;

public class Authentication
{
    /**
     * Created by getNewAuthCode on its first call and then shared by all callers.
     */
    private static Random random = null;
    public static final String KEY_NAME_AUTH_ID = "authID";
    public static final String KEY_NAME_AUTH_PASSWORD = "authPassword";

    public static boolean isNewAccountAuthValid( final HttpServletRequest request )
    {
        // Any positive id counts as valid; the -1 from a missing id, a wrong password or any
        // exception gives false.
        return ( getValidatedNewUserType( request ) > 0 );
    }

    public static int getValidatedNewUserType( final HttpServletRequest request )
    {
        // The id and the password each go through their own request-then-session lookup, so they
        // may come from different sources.
        int userTypeID = getAuthID( request );
        final String userTypePassword = getAuthPassword( request );

        try
        {
            final UserType userType = new UserType( userTypeID );
            if( ! userType.isPasswordValid( userTypePassword ) )
                userTypeID = -1;
        }
        catch( final Exception e )
        {
            // any error is treated as an invalid user type
            userTypeID = -1;
        }

        return ( userTypeID );
    }


    public static int getAuthID( final HttpServletRequest request )
    {
        // -1 means the parameter is absent, and only then is the session consulted; the session
        // lookup also defaults to -1.
        int authID = lorlelin.servlet.util.RequestParams.getValueInt( KEY_NAME_AUTH_ID, -1, request );
        if( authID == -1 )
        {
            final SessionInfo sessionInfo = new SessionInfo( request );
            authID = sessionInfo.getSessionInt( KEY_NAME_AUTH_ID, -1 );
        }
        return ( authID );
    }

    public static void setAuthenticationSessionParameters( final HttpServletRequest request )
    {
        final SessionInfo sessionInfo = new SessionInfo( request );
        int authID = lorlelin.servlet.util.RequestParams.getValueInt( KEY_NAME_AUTH_ID, -1, request );
        // Only values actually supplied are written, so a request without them leaves earlier
        // session values in place.
        if( authID != -1 )
            sessionInfo.setSessionInt( KEY_NAME_AUTH_ID, authID );
        String authPassword = lorlelin.servlet.util.RequestParams.getValueString( KEY_NAME_AUTH_PASSWORD, null, request );
        if( authPassword != null )
            sessionInfo.setSessionString( KEY_NAME_AUTH_PASSWORD, authPassword );
    }

    public static String getAuthPassword( final HttpServletRequest request )
    {
        String authPassword = lorlelin.servlet.util.RequestParams.getValueString( KEY_NAME_AUTH_PASSWORD, null, request );
        if( authPassword == null )
        {
            final SessionInfo sessionInfo = new SessionInfo( request );
            // Unlike getAuthID, the session fallback here defaults to an empty string rather than
            // a sentinel.
            authPassword = sessionInfo.getSessionString( KEY_NAME_AUTH_PASSWORD, "" );
        }
        return ( authPassword );
    }

    public static void replaceAuthFieldsInForm( final lorlelin.servlet.util.HtmlMaker htmlMaker, final HttpServletRequest request )
    {
        // Uses the same request-then-session lookup as validation, so the rendered form carries
        // the values forward to the next request.
        htmlMaker.doReplace( getAuthID( request ) );
        htmlMaker.doReplace( getAuthPassword( request ) );
    }

    public static void setAuthAttributesInRequest( final HttpServletRequest request )
    {
        lorlelin.servlet.util.RequestParams.setAttributeInt( KEY_NAME_AUTH_ID, getAuthID( request ), request );
        lorlelin.servlet.util.RequestParams.setAttributeString( KEY_NAME_AUTH_PASSWORD, getAuthPassword( request ), request );
    }


    /**
     * Maps a connection id to its auth code, both boxed as Integer. An entry is added after the
     * first successful database lookup and nothing here removes it; 8192 is only the initial
     * capacity.
     */
    private static Hashtable authCodeHash = new Hashtable( 8192 );
    private static final int AUTH_CODE_HASH_SIZE = 8192;
    /**
     * Sentinel meaning no code is known; it serves both as the cache-miss result and as the
     * default of the database lookup.
     */
    private static final int UNKNOWN_AUTH_CODE = -10;

    /**
     * Both accessors synchronize on the class, so reads and writes of the shared Hashtable happen
     * under one lock.
     */
    private static synchronized int getAuthCode( final int connectionID )
    {
        final Object object = authCodeHash.get( new Integer( connectionID ) );
        if( object == null )
            return ( UNKNOWN_AUTH_CODE );
        else
            return ( ( ( Integer ) object ).intValue() );
    }

    private static synchronized void setAuthCode( final int connectionID, final int authCode )
    {
        authCodeHash.put( new Integer( connectionID ), new Integer( authCode ) );
    }

    public static boolean isConnectionValid( final int connectionID, final int authCode )
    {
        // A cache hit answers at once. On a miss the stored code is read from the Connection table
        // and cached before the comparison, so later checks for the same connection skip the
        // database; a failed lookup is not cached.
        int validAuthCode = getAuthCode( connectionID );
        if( validAuthCode != UNKNOWN_AUTH_CODE )
            return ( validAuthCode == authCode );
        else
        {
            final String queryString = "select authcode from connection where connectionID=?";
            validAuthCode = PreparedStatements.getInt( queryString, connectionID, UNKNOWN_AUTH_CODE );

            if( validAuthCode == UNKNOWN_AUTH_CODE )
            {
                System.out.println( "Authentication.isConnectionValid error retrieving authcode  " + "connection: " + connectionID + " authCode:" + authCode );
                return ( false );
            }
            else
            {
                setAuthCode( connectionID, validAuthCode );
                return ( validAuthCode == authCode );
            }
        }
    }
    /**
     * A static random generator is used so that every call returns a different value.
     *
     * @return A random number intended as the "password" or authcode for the connection.
     */

    public static int getNewAuthCode()
    {
        // nextInt draws from the whole int range, so codes may be negative.
        if( random == null )
            random = new SecureRandom();
        return ( random.nextInt() );
    }

    /**
     * Checks one fixed connection id and code against the database and prints the result.
     */
    public static void main( final String[] args )
    {
        final int connectionID = 3167;
        final int authCode = 1869991450;

        System.out.println( "The default time that will be used is:" + System.currentTimeMillis() );
        System.out.println( "The result is:" + Authentication.isConnectionValid( connectionID, authCode ) );
    }
}
