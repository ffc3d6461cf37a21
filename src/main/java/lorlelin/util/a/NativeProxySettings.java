/*
 * Reads the operating system's proxy configuration through native calls as one string and answers
 * ProxySettings queries by parsing it. getSingleton creates the shared instance once and refreshes
 * the stored string on every call, so the getters report whatever the latest getSingleton call
 * fetched. The string has one of two shapes: a plain host:port, which the general getters use, or
 * semicolon-separated protocol=host:port entries, which the protocol getters use. Each getter
 * picks an entry with a getCombinationStr overload and then takes the host or the port from it;
 * when nothing was fetched, the caller's default is returned.
 */
package lorlelin.util.a;

//lorlelin.util.a.NativeProxySettings


/**
 * This class presents the proxy settings as a ProxySettings object by querying native methods in the OS.
 */
public class NativeProxySettings implements ProxySettings
{

    private static NativeProxySettings systemProxySettings = null;

    /**
     * Null when the native query threw, returned null or returned an empty string, so the getters
     * need only this test to choose between parsing and the caller's default.
     */
    String globalMultiprotocolStr = null;

    /** == Singleton interface == */


    /**
     * Get the global NativeProxySettings object.
     */
    public static synchronized NativeProxySettings getSingleton()
    {
        if ( systemProxySettings == null )
            systemProxySettings = new NativeProxySettings();
        // Always Refresh the settings before returning them to an application.
        systemProxySettings.refreshStatusFromNative();
        return systemProxySettings;
    } // end getSingleton

    private void refreshStatusFromNative()
    {
        // init runs outside the try, so an error it throws leaves getSingleton, while any
        // Throwable from getProxyInfo, linkage errors included, is printed and treated as no
        // setting.
        lorlelin.nativeCode.ProxySettingsNative.init();
        String result = null;
        try
        {
            result = lorlelin.nativeCode.ProxySettingsNative.getProxyInfo();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        System.out.println("SystemProxySettings got multi-protocol proxy string: '" + result + "'");
        if ( (result == null) || (result.length() == 0) )
            globalMultiprotocolStr = null;
        else
            globalMultiprotocolStr = result;
    } // end refreshStatusFromNative

    /** == Implementation of ProxySettings interface == */


    public String getProtocolProxyServername( String protocol, String defaultValue )
    {
        String combinationStr = null;
        if ( globalMultiprotocolStr != null )
        {
            // Null when the string has no '=' or no entry names this protocol; the extractor then
            // returns null instead of defaultValue.
            combinationStr = getCombinationStr( globalMultiprotocolStr, protocol );
            System.out.println("combinationStr: " + combinationStr + " from protocol: " + protocol + " and multiStr: " + globalMultiprotocolStr);
            return getServerNameFromCombinationStr( combinationStr );
        }
        return defaultValue;
    } // end getProtocolProxyServername

    public int getProtocolProxyPort( String protocol, int defaultValue )
    {
        String combinationStr = null;
        if ( globalMultiprotocolStr != null )
        {
            combinationStr = getCombinationStr( globalMultiprotocolStr, protocol );
            // Selection works as for the server name; with no matching entry the result is -1, not
            // defaultValue.
            return getPortFromCombinationStr( combinationStr );
        }
        return defaultValue;
    } // end getProtocolProxyPort

    public String getGeneralProxyServername( String defaultValue )
    {
        String combinationStr = null;
        if ( globalMultiprotocolStr != null )
        {
            // A multi-protocol string (one containing '=') selects nothing here, so the result is
            // null, not defaultValue, even though a string was fetched.
            combinationStr = getCombinationStr( globalMultiprotocolStr );
            return getServerNameFromCombinationStr( combinationStr );
        }
        return defaultValue;
    } // end getGeneralProxyServername

    public int getGeneralProxyPort( int defaultValue )
    {
        String combinationStr = null;
        if ( globalMultiprotocolStr != null )
        {
            combinationStr = getCombinationStr( globalMultiprotocolStr );
            return getPortFromCombinationStr( combinationStr );
        }
        return defaultValue;
    } // end getGeneralProxyPort


    /** == Helper Functions == */




    public static String getServerNameFromCombinationStr( String combinationStr )
    {
        if ( (combinationStr == null) || (combinationStr.length() == 0) )
            return null;
        combinationStr = lorlelin.util.StringFunctions.getStringBefore( combinationStr, ";", combinationStr );
        combinationStr = lorlelin.util.StringFunctions.getStringAfter( combinationStr, "://", combinationStr );
        combinationStr = lorlelin.util.StringFunctions.getStringBefore( combinationStr, ':', combinationStr );
        combinationStr = combinationStr.trim();
        return combinationStr;
    } // end getServerNameFromCombinationStr


    public static int getPortFromCombinationStr( String combinationStr )
    {
        if ( (combinationStr == null) || (combinationStr.length() == 0) )
            return -1;
        combinationStr = lorlelin.util.StringFunctions.getStringBefore( combinationStr, ";", combinationStr );
        combinationStr = lorlelin.util.StringFunctions.getStringAfter( combinationStr, "://", combinationStr );
        // When no ':' follows the host, the '-1' fallback makes the port -1; port text that is not
        // numeric makes Integer.parseInt throw NumberFormatException.
        String portStr = lorlelin.util.StringFunctions.getStringAfter( combinationStr, ':', "-1" );
        portStr = portStr.trim();
        return Integer.parseInt(portStr);
    } // end getPortFromCombinationStr


    /**
     * Only the plain host:port form is returned whole; any '=' marks the string as multi-protocol,
     * and the result is null.
     */
    private static String getCombinationStr( String multiProtocolStr )
    {
        // If there is an equal sign, there is no single-servername static proxy specification.
        if ( multiProtocolStr.indexOf('=') != -1 )
        {
            return null;
        // Otherwise, Just return the whole string.
        }
        else
        {
            return multiProtocolStr;
        }
    } // end getCombinationStr


    /**
     * Splits on ';' and returns the text after '=' in the first entry whose name before '=' equals
     * protocol, ignoring case. For example, 'http=a:80;ftp=b:21' with 'FTP' gives 'b:21'.
     */
    private static String getCombinationStr( String multiProtocolStr, String protocol )
    {
        // If there is no equal sign, there is no multi-protocol setup.
        if ( multiProtocolStr.indexOf('=') == -1 )
        {
            return null;
        }
        // Otherwise, need to retrieve the appropriate string.
        else
        {
            String[] subStrings = lorlelin.util.StringFunctions.separate( multiProtocolStr, ';' );
            // For each sub-string
            int size = subStrings.length;
            for ( int i = 0; i < size; i++ )
            {
                String subString = subStrings[i];
                String protocolStr = lorlelin.util.StringFunctions.getStringBefore( subString, '=', "" );
                // return combination for requested protocol.
                if ( protocolStr.equalsIgnoreCase(protocol) )
                {
                    return lorlelin.util.StringFunctions.getStringAfter( subString, '=', "" );
                }
            }
            return null;
        }
    } // end getCombinationStr


} // end lorlelin.util.a.NativeProxySettings
