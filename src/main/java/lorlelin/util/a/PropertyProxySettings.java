/*
 * Keeps the proxy host, port, username and password in a key/value property file, serves them
 * through the ProxySettings getters and has a matching setter for each. The shared instance opens
 * the file when it is constructed, and it writes a file with a header line when opening fails.
 * Every setter stores its value and commits the file straight away. Per-protocol entries reuse the
 * general key names with the protocol text appended.
 */
package lorlelin.util.a;

import java.io.File;
import java.io.FileOutputStream;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.apps.FileUtil;

//lorlelin.util.a.PropertyProxySettings

/**
 *  This class contains methods for setting and retrieving the Proxy connection settings.<br />
 *
 *  Notes: This class is a singleton.<br />
 */
public class PropertyProxySettings implements ProxySettings
{


    private static PropertyProxySettings proxyProperties = null;

    private PropertyFile propertyFile;

    /**
     * Read only when the singleton is constructed, so a new name must be set before the first
     * getSingleton call; a relative name resolves against the process working directory.
     */
    public static String propertyFileName = "ProxySettings.txt";

    private static final String PropertyName_Server = "ProxyServer";
    private static final String PropertyName_Port = "ProxyPort";
    private static final String PropertyName_ProxyUsername = "ProxyUsername";
    private static final String PropertyName_ProxyPassword = "ProxyPassword";

   /**
    *  Singleton interface for getting an instance of PropertyProxySettings.
    */
    public static synchronized PropertyProxySettings getSingleton()
    {
        if ( proxyProperties == null )
            proxyProperties = new PropertyProxySettings();
        return proxyProperties;
    } // end getSingleton


    private PropertyProxySettings()
    {
        // Any exception here, whether from clearing the read-only flag or from opening the file,
        // is taken to mean the file is missing.
        try {
            // Make sure the file is writeable.
            FileUtil.setReadOnly( new File(propertyFileName), false);

            propertyFile = new PropertyFile( propertyFileName );
        }
        catch (Exception e)
        {
            // because the file doesn't exist, try creating it.
            createNewPropertyFile();
            // If this second attempt also fails, the settings start empty and the getters give
            // their defaults.
            try {
                propertyFile = new PropertyFile( propertyFileName );
            } catch (Exception exc)
            {
                propertyFile = new PropertyFile( new File( propertyFileName ) );
            }
        }
    } // end constructor


/**
    *  Create a new property file.
 * @return If the operation succeeded.
    */
   private boolean createNewPropertyFile()
   {
       try
       {
           // FileOutputStream truncates an existing file, so this replaces any earlier contents
           // with the header alone; the constructor ignores the boolean result.
           FileOutputStream fos = new FileOutputStream(propertyFileName);
           String headerStr =
               "# Proxy Properties" + "\r\n";
           fos.write( headerStr.getBytes() );
           fos.close();
           return true;
       }
       catch ( Exception e )
       {
           return false;
       }
   } // end createNewPropertyFile


    /** == implementation of ProxySettings interface == */


   public String getProxyUsername( String defaultValue )
   {
       return propertyFile.getStringValue( PropertyName_ProxyUsername, defaultValue );
   }
   public String getProxyPassword( String defaultValue )
   {
       // Read through the decrypting getter, which pairs with the encrypting setter used by
       // setProxyPassword.
       return propertyFile.getDecryptedStringValue( PropertyName_ProxyPassword, defaultValue );
   }

    public String getProtocolProxyServername( String protocol, String defaultValue )
   {
       // The protocol is appended with no separator, so protocol 'http' reads the key
       // 'ProxyServerhttp'.
       String fullKey = PropertyName_Server + protocol;
       return propertyFile.getStringValue( fullKey, defaultValue );
   }
   public int getProtocolProxyPort( String protocol, int defaultValue )
   {
       String fullKey = PropertyName_Port + protocol;
       return propertyFile.getIntValue( fullKey, defaultValue );
   }


    public String getGeneralProxyServername( String defaultValue )
   {
       return propertyFile.getStringValue( PropertyName_Server, defaultValue );
   }
   public int getGeneralProxyPort( int defaultValue )
   {
       return propertyFile.getIntValue( PropertyName_Port, defaultValue );
   }


   // two mutators
   public void setProxyUsername( String value )
   {
       propertyFile.setStringValue( PropertyName_ProxyUsername, value );
       // Each setter commits on its own, so changing several values writes the file once per call.
       propertyFile.commitToFile();
   }
   public void setProxyPassword( String value )
   {
       propertyFile.setEncryptedStringValue( PropertyName_ProxyPassword, value );
       propertyFile.commitToFile();
   }


    public void setProtocolProxyServername( String protocol, String value )
   {
       String fullKey = PropertyName_Server + protocol;
       propertyFile.setStringValue( fullKey, value );
       propertyFile.commitToFile();
   }
   public void setProtocolProxyPort( String protocol, int value )
   {
       String fullKey = PropertyName_Port + protocol;
       propertyFile.setIntValue( fullKey, value );
       propertyFile.commitToFile();
   }


    public void setGeneralProxyServername( String value )
   {
       propertyFile.setStringValue( PropertyName_Server, value );
       propertyFile.commitToFile();
   }
   public void setGeneralProxyPort( int value )
   {
       propertyFile.setIntValue( PropertyName_Port, value );
       propertyFile.commitToFile();
   }



} // end lorlelin.util.a.PropertyProxySettings
