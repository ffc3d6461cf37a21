package lorlelin.util.a;

//lorlelin.util.a.ProxySettings

/**
 * This interface defines the functionality expected from a proxy configuration.
 */
public interface ProxySettings
{

    /**
     * Get the multi-protocol server name setting.
     */
    public String getProtocolProxyServername( String protocol, String defaultValue );

    /**
     * Get the multi-protocol port number setting.
     */
    public int getProtocolProxyPort( String protocol, int defaultValue );

    /**
     * Get the static proxy server name setting.
     */
    public String getGeneralProxyServername( String defaultValue );

    /**
     * Get the static port number setting.
     */
    public int getGeneralProxyPort( int defaultValue );

} // end lorlelin.util.a.ProxySettings
