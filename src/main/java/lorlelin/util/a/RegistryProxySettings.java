package lorlelin.util.a;

import lorlelin.util.UrlContentsFetcher;

//lorlelin.util.a.RegistryProxySettings

/**
 * This class presents the proxy settings as a ProxySettings object by querying the Windows Registry.
 * Note: This is a Windows specific class.
 */
public class RegistryProxySettings implements ProxySettings
{

    private static String internetSettingsApplicationKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static String proxyServerKeyName = "ProxyServer";
    private static String proxyEnableKeyName = "ProxyEnable";
    private static String proxyConfigUrlKeyName = "AutoConfigURL";

    /**
     * The load time of 0 makes the first call fetch, since the elapsed time then exceeds 10
     * seconds.
     */
    private static String proxyConfigScript = null;
    private static long proxyConfigScriptLoadtime = 0;

    /**
     * Passed as the default to registry reads and compared afterwards, so a missing value and a
     * stored value of exactly this text are both treated as absent.
     */
    private static String badRegistryStr = "XX";

    private static RegistryProxySettings systemProxySettings = null;


    /** == Singleton interface == */


    /**
     * Get the global RegistryProxySettings object.
     */
    public static synchronized RegistryProxySettings getSingleton()
    {
        if ( systemProxySettings == null )
            systemProxySettings = new RegistryProxySettings();
        return systemProxySettings;
    } // end getSingleton


    /** == Implementation of ProxySettings interface == */



    private static boolean isRegistryStaticProxyEnabled()
    {
        // A missing value reads as -1, and only exactly 1 counts as enabled.
        int isProxyEnabledInt = lorlelin.nativeCode.WindowsRegistryNative.getRegistryInt(internetSettingsApplicationKey, proxyEnableKeyName, -1);
        boolean isProxyEnabled = isProxyEnabledInt == 1 ? true : false;
        System.out.println("PROXY system: isEnabled: " + isProxyEnabled);
        return isProxyEnabled;
    } // end isRegistryStaticProxyEnabled


    private static String getRegistryStaticMultiprotocolStr()
    {
        String proxyServer = lorlelin.nativeCode.WindowsRegistryNative.getRegistryString(internetSettingsApplicationKey, proxyServerKeyName, badRegistryStr);
        if ( proxyServer.equals(badRegistryStr) )
            proxyServer = null;
        System.out.println("PROXY system: multiprotocolStr: " + proxyServer);
        return proxyServer;
    } // end getRegistryStaticMultiprotocolStr


    /**
     * This call may itself trigger the script fetch.
     */
    private static boolean isRegistryAutoConfigEnabled()
    {
        return ( getProxyConfigScript() != null );
    } // end isRegistryAutoConfigEnabled


    /**
     * This is a HACK.  The syntax is very specific and easily confused with other syntax.
     * @return Combination string describing a static proxy or null.
     */
    private static String getRegistryAutoConfigCombinationStr()
    {
        String startStr = "PROXY ";
        String script = getProxyConfigScript();
        int serverStartIndex = lorlelin.util.StringFunctions.indexOfIgnoreCase(script, startStr, 0);
        if ( serverStartIndex == -1 )
            return null;
        serverStartIndex += startStr.length();
        // The server text ends at the first double quote after the match (or single quote when no
        // double quote follows), or at an earlier semicolon. Example: a script
        // containing "PROXY host:8080; DIRECT" in quotes gives "host:8080".
        int portEndIndex = script.indexOf('"', serverStartIndex);
        if ( portEndIndex == -1 )
            portEndIndex = script.indexOf('\'', serverStartIndex);
        int portEndIndex2 = script.indexOf(';', serverStartIndex);
        if ( (portEndIndex2 != -1) && ((portEndIndex == -1) || (portEndIndex2 < portEndIndex)) )
            portEndIndex = portEndIndex2;
        if ( portEndIndex == -1 )
            return null;
        return script.substring(serverStartIndex, portEndIndex);
    } // end getRegistryAutoConfigCombinationStr


    /**
     * Re-reads the registry and refetches the script at most once per 10 seconds. A missing
     * AutoConfigURL is also cached for that period, so a newly set URL can take up to 10 seconds
     * to be seen.
     */
    private static String getProxyConfigScript()
    {
        // The script only gets re-fetched after 10 seconds elapse
        if ( (System.currentTimeMillis() - proxyConfigScriptLoadtime) > 10000 )
        {
            String scriptUrl = lorlelin.nativeCode.WindowsRegistryNative.getRegistryString(internetSettingsApplicationKey, proxyConfigUrlKeyName, badRegistryStr);
            System.out.println("Proxy Script URL: " + scriptUrl);
            if ( scriptUrl.equals(badRegistryStr) )
            {
                proxyConfigScript = null;
                proxyConfigScriptLoadtime = System.currentTimeMillis();
                return null;
            }
            else
            {
                // fetch url contents
                UrlContentsFetcher fetcher = new UrlContentsFetcher( scriptUrl, 10000 );
                proxyConfigScript = fetcher.getContentsString();
                System.out.println("Proxy Script: " + proxyConfigScript);
                // Stamped after the fetch, so the 10-second window starts when the content
                // arrived.
                proxyConfigScriptLoadtime = System.currentTimeMillis();
            }
        }
        // use currently cached value
        return proxyConfigScript;
    } // end getProxyConfigScript


    /**
     * Protocol lookups use only the static registry setting, never the auto-config script. While
     * the static proxy is enabled, the parsed result is returned even when it is null, so
     * defaultValue applies only when it is disabled.
     */
    public String getProtocolProxyServername( String protocol, String defaultValue )
    {
        String combinationStr = null;
        if ( isRegistryStaticProxyEnabled() )
        {
            String multiProtocolStr = getRegistryStaticMultiprotocolStr();
            combinationStr = getCombinationStr( multiProtocolStr, protocol );
            System.out.println("combinationStr: " + combinationStr + " from protocol: " + protocol + " and multiStr: " + multiProtocolStr);
            return getServerNameFromCombinationStr( combinationStr );
        }
        return defaultValue;
    } // end getProtocolProxyServername

    public int getProtocolProxyPort( String protocol, int defaultValue )
    {
        String combinationStr = null;
        if ( isRegistryStaticProxyEnabled() )
        {
            String multiProtocolStr = getRegistryStaticMultiprotocolStr();
            combinationStr = getCombinationStr( multiProtocolStr, protocol );
            return getPortFromCombinationStr( combinationStr );
        }
        return defaultValue;
    } // end getProtocolProxyPort

    /**
     * The static proxy takes precedence over auto-config, and defaultValue is returned only when
     * neither is enabled. A list of per-protocol entries yields null rather than the default.
     */
    public String getGeneralProxyServername( String defaultValue )
    {
        String combinationStr = null;
        if ( isRegistryStaticProxyEnabled() )
        {
            String multiProtocolStr = getRegistryStaticMultiprotocolStr();
            combinationStr = getCombinationStr( multiProtocolStr );
        }
        else if ( isRegistryAutoConfigEnabled() )
        {
            combinationStr = getRegistryAutoConfigCombinationStr();
        }
        else
            return defaultValue;
        return getServerNameFromCombinationStr( combinationStr );
    } // end getGeneralProxyServername

    public int getGeneralProxyPort( int defaultValue )
    {
        String combinationStr = null;
        if ( isRegistryStaticProxyEnabled() )
        {
            String multiProtocolStr = getRegistryStaticMultiprotocolStr();
            combinationStr = getCombinationStr( multiProtocolStr );
        }
        else if ( isRegistryAutoConfigEnabled() )
        {
            combinationStr = getRegistryAutoConfigCombinationStr();
        }
        else
            return defaultValue;
        return getPortFromCombinationStr( combinationStr );
    } // end getGeneralProxyPort


    /** == Helper Functions == */




    public static String getServerNameFromCombinationStr( String combinationStr )
    {
        if ( (combinationStr == null) || (combinationStr.length() == 0) )
            return null;
        combinationStr = lorlelin.util.StringFunctions.getStringAfter( combinationStr, "://", combinationStr );
        combinationStr = lorlelin.util.StringFunctions.getStringBefore( combinationStr, ':', combinationStr );
        return combinationStr;
    } // end getServerNameFromCombinationStr


    public static int getPortFromCombinationStr( String combinationStr )
    {
        // Returns -1 for empty input and when there is no colon. A non-numeric port such as "80/"
        // makes Integer.parseInt throw NumberFormatException.
        if ( (combinationStr == null) || (combinationStr.length() == 0) )
            return -1;
        combinationStr = lorlelin.util.StringFunctions.getStringAfter( combinationStr, "://", combinationStr );
        String portStr = lorlelin.util.StringFunctions.getStringAfter( combinationStr, ':', "-1" );
        return Integer.parseInt(portStr);
    } // end getPortFromCombinationStr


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
     * Protocol names compare case-insensitively and the first match wins:
     * "http=h1:80;https=h2:443" with "HTTPS" gives "h2:443".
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


} // end lorlelin.util.a.RegistryProxySettings
