/*
 * Keeps the root node's storage device items in step with the drives the host currently exposes.
 * updateExternalDrives first registers drives that are present but have no device item, then
 * removes device items whose location no longer exists on disk. A daemon thread started by
 * startMonitoringForNotifications runs this for each connection it accepts on its port. Where
 * drives come from depends on the application type: type 20 walks vendor and partition folders
 * under the external root, while types 21 to 24 fetch a pipe-separated share list from a local
 * HTTP page and prefix each name with /shares/. Two static collections guard against double
 * registration: addedPaths for type 20 paths, and registeringDeviceSet for every path with a
 * transaction in flight, which the nested listener clears once the matching device item appears on
 * the root node.
 */
package lorlelin.webTop.device.disksharing.diskDevice.nas;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.nas.NASApp;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The ExternalNASDriveManager scans the external storage device folders
 * for changes, and adds new devices to the users virtualNas as required.
 */
public class ExternalNASDriveManager
{    
    //--------------------------------
    //Final Variables to Application
    //--------------------------------
    private static final int DEFAULT_PARTITION_INDEX = 1;

    //windows
    public static final String PATH_WINDOWS_EXTERNAL = "C:\\TEMP\\VirtualNAS\\external";
    //for normal linux distro.
    public static final String PATH_LINUX_EXTERNAL = "/shares/external";
    //for 4Net client.
    public static final String PATH_LINUX_EXTERNAL_4NC = "/shares";
    // For MagicNG layout.
    public static final String PATH_LINUX_EXTERNAL_NG = "/shares";
    // For 3G.
    public static final String PATH_LINUX_EXTERNAL_3G = "/shares";
    // For HP.
    public static final String PATH_LINUX_EXTERNAL_HP = "/shares";
    
    //windows
    public static final String PATH_WINDOWS_INTERNAL = "C:\\TEMP\\VirtualNAS\\internal";
    //for normal linux distro.
    public static final String PATH_LINUX_INTERNAL = "/shares/internal";
    //for 4Net client.
    public static final String PATH_LINUX_INTERNAL_4NC = "/shares";
    // For MagicNG layout.
    public static final String PATH_LINUX_INTERNAL_NG = "/shares";
    // For 3G.
    public static final String PATH_LINUX_INTERNAL_3G = "/shares";
    // For HP.
    public static final String PATH_LINUX_INTERNAL_HP = "/shares";
    
    // for URL request of drive list   
    public static String username = "";
    // paths already handed to addDriveTransaction
    private static Vector addedPaths = new Vector( 3 );
    
    /**
     * The monitor thread writes this from the root node's owner before each scan.
     * scanOSDrivesForAdditions reads the static field for types 21 to 24, so the value in place
     * when a scan runs is the one sent in the share-list query, whichever thread set it.
     */
    public static void setUsername (String usernameInput)
    {
    	ExternalNASDriveManager.username = usernameInput;
    }
    
    public static String getUsername (){
    	return ExternalNASDriveManager.username;
    }
    
    /**
     * Picks the folder that type 20 scans for vendor subfolders. On a Windows host the Windows
     * path is returned before the application type is read.
     */
    private static String getExternalDriveRoot()
    {
        if ( isWindows() )
            return ExternalNASDriveManager.PATH_WINDOWS_EXTERNAL;
        // The type comes from AppRegistry: 20 gives /shares/external, and 21 to 24 all give
        // /shares.
        switch (AppRegistry.getTheApp().getApplicationType())
        {
            case 20:
            	return ExternalNASDriveManager.PATH_LINUX_EXTERNAL;
            case 21:
                return ExternalNASDriveManager.PATH_LINUX_EXTERNAL_4NC;
            case 22:
            	return ExternalNASDriveManager.PATH_LINUX_EXTERNAL_NG;
           	// 3G case
            case 23:
            	return ExternalNASDriveManager.PATH_LINUX_EXTERNAL_3G;
            	
            	// HP case
            case 24:
            	return ExternalNASDriveManager.PATH_LINUX_EXTERNAL_HP;
            default: 
            	throw new Error( "Bad ApplicationID, No Linux External Path is returned!!" );
        }
    }
    /**
     * Mirrors getExternalDriveRoot, but reads the type through NASApp.getApplicationTypeStatic
     * instead of AppRegistry. getDriveList puts this result first in the type 20 list.
     */
    public static String getInternalDriveRoot()
    {
        if ( isWindows() )
            return ExternalNASDriveManager.PATH_WINDOWS_INTERNAL;

        switch (NASApp.getApplicationTypeStatic())
        {
            case 20:
            	return ExternalNASDriveManager.PATH_LINUX_INTERNAL;
            case 21:
                return ExternalNASDriveManager.PATH_LINUX_INTERNAL_4NC;
            case 22:
            	return ExternalNASDriveManager.PATH_LINUX_INTERNAL_NG;
            	// 3G case
            case 23:
            	return ExternalNASDriveManager.PATH_LINUX_INTERNAL_3G;
            	
            	// HP case
            case 24:
            	return ExternalNASDriveManager.PATH_LINUX_INTERNAL_HP;
                
            default: 
            	throw new Error( "Bad ApplicationID, No Linux Internal Path is returned!!" );
        }
    }
    /**
     * Tests the path against four roots with StringFunctions.isFileContainedIn and returns at the
     * first match. The 3G and HP roots hold the same /shares value as the 4NC root, so that check
     * covers them as well.
     */
    public static boolean isExternalDriveRoot( String fullpath )
    {
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_LINUX_EXTERNAL, fullpath ) )
            return true;
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_LINUX_EXTERNAL_4NC, fullpath ) )
            return true;
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_LINUX_EXTERNAL_NG, fullpath ) )
            return true;
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_WINDOWS_EXTERNAL, fullpath ) )
            return true;
        return false;
    }
    /**
     * Same test against the internal roots. /shares/internal is tried before the shared /shares
     * value, but either match returns true.
     */
    public static boolean isInternalDriveRoot( String fullpath )
    {
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_LINUX_INTERNAL, fullpath ) )
            return true;
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_LINUX_INTERNAL_4NC, fullpath ) )
            return true;
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_LINUX_INTERNAL_NG, fullpath ) )
            return true;
        if ( StringFunctions.isFileContainedIn( ExternalNASDriveManager.PATH_WINDOWS_INTERNAL, fullpath ) )
            return true;
        return false;
    }
    /**
     * Returns the one localized storage-drive label from UIStrings for any path, so every internal
     * drive gets the same display name.
     */
    public static String getInternalDriveName( String fullPath )
    {
        return UIStrings.getString( UIStrings.STRING_ENASDM_STORAGE_DRIVE ).toString();
    }
    /**
     * Splits the path on File.separatorChar and takes entries 2 and 3 of the resulting array as
     * vendor and partition. An array shorter than four entries throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getExternalDriveName( String fullPath )
    {
        fullPath = StringFunctions.replaceFileSeparators( fullPath );
        String[] paths = StringFunctions.separate( fullPath, File.separatorChar );
        String vendor    = paths[ 2 ];
        String partition = paths[ 3 ];
        return getExternalDriveName( vendor, partition );
    }
    //windows.
    private static boolean isWindows()
    {
        // Upper-cases the os.name system property and looks for WIN, so for example Windows 10
        // matches.
        return (System.getProperties().getProperty("os.name").toUpperCase().indexOf("WIN") != -1);
    }
    private static String getExternalDriveName( String vendorStr, String partitionStr )
    {
        // Joins the vendor, an underscore and the partition index: vendor VendorA with partition
        // folder sdb-2 gives VendorA_2, and folder sdb gives VendorA_1.
        return new StringBuffer().append( vendorStr ).append( '_' ).append( getPartitionIndex( partitionStr ) ).toString();
    }
    /**
     * Takes the number after the last hyphen in a partition folder name and falls back to
     * DEFAULT_PARTITION_INDEX, which is 1.
     */
    private static int getPartitionIndex( String name )
    {
        int index = name.lastIndexOf( '-' );
        if ( index == -1 )
            return ExternalNASDriveManager.DEFAULT_PARTITION_INDEX;
        try
        {
            // For sdb-3, the hyphen is at index 3 and parseInt on "3" yields 3.
            return Integer.parseInt( name.substring( index + 1 ) );
        }
        catch ( Exception e )
        {
            // A name that ends in a hyphen, such as sdb-, or has text after it, such as sdb-x,
            // makes parseInt throw and lands here.
            return ExternalNASDriveManager.DEFAULT_PARTITION_INDEX;
        }
    }
    
    //------------------------------------------
    //Functions to Support 4Net Client Operation
    // for new Interaction layer
    //------------------------------------------
    
    public static int getDriveListCountfor4NC( String input )
    {
        // Counts the share names in a pipe-separated list. StringTokenizer skips empty tokens, so
        // a|b and a||b both count 2 and the empty string counts 0. The scan uses this count as the
        // loop bound over the two parser arrays, which split the same string the same way and so
        // have the same length.
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        return tokenString.countTokens();
    }
    
    // MIO for new layout.
    public static int getDriveListCountforNG( String input )
    {
        // Identical to getDriveListCountfor4NC.
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        return tokenString.countTokens();
    }
    
    // 3G.
    public static int getDriveListCountfor3G( String input )
    {
        // Identical to getDriveListCountfor4NC.
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        return tokenString.countTokens();
    }
    
    // HP.
    public static int getDriveListCountforHP( String input )
    {
        // Identical to getDriveListCountfor4NC.
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        return tokenString.countTokens();
    }
    
    /**
     * Turns each share name into a path under /shares/: a|b gives /shares/a and /shares/b.
     */
    public static String[] getDriveListfor4NC( String input )
    {
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        // The array is sized from countTokens before any token is taken. The loop then re-reads
        // countTokens, which drops by one with each nextToken, so it stops exactly when the array
        // is full.
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = new StringBuffer().append( "/shares/" ).append( tokenString.nextToken() ).toString();
            index++;
        }
        return output;
    }   
    
    // MIO for New layout.
    public static String[] getDriveListforNG( String input )
    {
        // Same mapping as getDriveListfor4NC.
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = new StringBuffer().append( "/shares/" ).append( tokenString.nextToken() ).toString();
            index++;
        }
        return output;
    }    
    
    /**
     * Returns the raw share names in list order, so entry i here is the display name for entry i
     * of the matching drive-list array. For example, a|b gives a and b.
     */
    public static String[] getDriveNamefor4NC( String input )
    {
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = tokenString.nextToken();
            index++;
        }
        return output;
    }
    
    // MIO for new layout.
    public static String[] getDriveNameforNG( String input )
    {
        // Same split as getDriveNamefor4NC, plus a log line for each name and a final total.
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = tokenString.nextToken();
            System.out.println ( "ExternalNASDriveManager.getDriveNameforNG.output[" + index + "]: " + output[index] );
            index++;
        }
        System.out.println ( "Total number of DriveName:" + index );
        return output;
    }
    
    // 3G
    public static String[] getDriveNamefor3G( String input )
    {
        // Same split and logging as getDriveNameforNG.
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = tokenString.nextToken();
            System.out.println ( "ExternalNASDriveManager.getDriveNamefor3G.output[" + index + "]: " + output[index] );
            index++;
        }
        System.out.println ( "Total number of DriveName:" + index );
        return output;
    }
    
    // HP
    public static String[] getDriveNameforHP( String input )
    {
        // Same split and logging as getDriveNameforNG.
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = tokenString.nextToken();
            System.out.println ( "ExternalNASDriveManager.getDriveNameforHP.output[" + index + "]: " + output[index] );
            index++;
        }
        System.out.println ( "Total number of DriveName:" + index );
        return output;
    }
    
    // Encodes a value for use as a URL query parameter.
    private static String encodeQueryValue( String value ) throws Exception
    {
        // A null value is returned unchanged. Any other value is UTF-8 form-encoded, so a space
        // becomes + and & becomes %26, which keeps a username from splitting the query string.
        if ( value == null )
            return null;
        return URLEncoder.encode( value, "UTF-8" );
    }
    
    /**
     * Returns only the first line of the share-list page, for example docs|music. When the body is
     * empty, readLine gives null and the method returns the empty string, which the tokenisers
     * treat as zero shares. A connection failure propagates as an exception to the scan.
     */
    public static String readLinefrom4NCURL( String username ) throws Exception
    {
        // Hard-coded URL needs parameterization.
        URL url = new URL( new StringBuffer().append("http://127.0.0.1/priritia/shares_list.php?username=").append(encodeQueryValue(username)).toString());
        URLConnection connection = url.openConnection();
        DataInputStream dis = new DataInputStream( connection.getInputStream() );
        String readString = dis.readLine();
        // The log shows the username as given, not its encoded form.
        System.out.println ( new StringBuffer().append("URL request as sent: http://127.0.0.1/priritia/shares_list.php?username=").append(username).append(" returns: ").append(readString).toString());
        // returning empty to avoid null exception.
        if (readString == null)
        {
            System.out.println ( "PririTia did not get any shares list back from the URL" );
            return "";
        }
        else
            return readString;
    }
    
    // MagicNG support.
    public static String readLinefromNGURL( String username ) throws Exception
    {
        // Hard-coded URL needs parameterization.
        URL url = new URL( new StringBuffer().append("http://127.0.0.1/priritia/shares_list.php?username=").append(encodeQueryValue(username)).toString());
        // Same request, URL and null handling as readLinefrom4NCURL. getDriveList uses this method
        // for type 22, while scanOSDrivesForAdditions calls readLinefrom4NCURL for that type; both
        // reach the same page.
        URLConnection connection = url.openConnection();
        DataInputStream dis = new DataInputStream( connection.getInputStream() );
        String readString = dis.readLine();
        System.out.println ( new StringBuffer().append("URL request as sent: http://127.0.0.1/priritia/shares_list.php?username=").append(username).append(" returns: ").append(readString).toString());
        // returning empty to avoid null exception.
        if (readString == null)
        {
            System.out.println ( "PririTia did not get any shares list back from the URL" );
            return "";
        }
        else
            return readString;
    }
    
    /**
     * Returns every drive path the host exposes for the current application type, without touching
     * any device items. Type 20 lists the filesystem. Types 21 to 24 query the share page for the
     * given username and map each name to a /shares/ path.
     */
    public static String[] getDriveList( String username ) throws Exception
    {
        switch (AppRegistry.getTheApp().getApplicationType())
        {
            case 20:
            	
            	// The StringVector starts with room for 10 entries and puts the internal root
            	// first, so the type 20 array always begins with it.
            	StringVector driveList = new StringVector( 10 );
            	driveList.addElement( getInternalDriveRoot() );
            	File file = new File( getExternalDriveRoot() );
            	// listFiles returns null when the root is missing or unreadable, and the loop
            	// bound treats that as zero vendors.
            	File[] vendorList = file.listFiles();
                        
            	for ( int i = 0; i < ( vendorList == null ? 0 : vendorList.length ); i++ )
                {
                    File vendorFile = vendorList[i];
                    File[] partitionList = vendorFile.listFiles();
                    // Each partition folder's absolute path is added; for example,
                    // /shares/external/VendorA/sdb-1 follows /shares/internal.
                    for ( int j = 0; j < partitionList.length ; j++ )
                    {
                        File partitionFile = partitionList[j];
                        String path = partitionFile.getAbsolutePath();
                        System.out.println ( "getDriveList: adding element: " + path );
                        driveList.addElement( path );
                    }
                }
                return driveList.getArray();
            	            	
            case 21:

                String inputString = readLinefrom4NCURL( username );
                return getDriveListfor4NC( inputString );

            case 22:

                // Types 21 to 24 each pair their own URL reader with their own parser, but the
                // readers and the parsers behave the same.
                String inputStringNG = readLinefromNGURL( username );
                return getDriveListforNG( inputStringNG );

            case 23:

                String inputString3G = readLinefrom3GURL( username );
                return getDriveListfor3G( inputString3G );

            case 24:

                String inputStringHP = readLinefromHPURL( username );
                return getDriveListforHP( inputStringHP );
                
            default: 
            	// An Error is not an Exception, so it passes through the catch clauses in
            	// updateExternalDrives and in the monitor thread.
            	throw new Error( "Bad ApplicationID, No Drive List is generated!!" );                    
        }
    }
    
    // 3G support.
    public static String readLinefrom3GURL( String username ) throws Exception
    {
        // Hard-coded URL needs parameterization.
        URL url = new URL( new StringBuffer().append("http://127.0.0.1/priritia/shares_list.php?username=").append(encodeQueryValue(username)).toString());
        // Same request and null handling as readLinefrom4NCURL.
        URLConnection connection = url.openConnection();
        DataInputStream dis = new DataInputStream( connection.getInputStream() );
        String readString = dis.readLine();
        System.out.println ( new StringBuffer().append("URL request as sent: http://127.0.0.1/priritia/shares_list.php?username=").append(username).append(" returns: ").append(readString).toString());
        // returning empty to avoid null exception.
        if (readString == null)
        {
            System.out.println ( "PririTia did not get any shares list back from the URL" );
            return "";
        }
        else
            return readString;
    }
    
    // HP support
    public static String readLinefromHPURL( String username ) throws Exception
    {
        // Hard-coded URL needs parameterization.
        URL url = new URL( new StringBuffer().append("http://127.0.0.1/priritia/shares_list.php?username=").append(encodeQueryValue(username)).toString());
        // Same request and null handling as readLinefrom4NCURL.
        URLConnection connection = url.openConnection();
        DataInputStream dis = new DataInputStream( connection.getInputStream() );
        String readString = dis.readLine();
        System.out.println ( new StringBuffer().append("URL request as sent: http://127.0.0.1/priritia/shares_list.php?username=").append(username).append(" returns: ").append(readString).toString());
        // returning empty to avoid null exception.
        if (readString == null)
        {
            System.out.println ( "PririTia did not get any shares list back from the URL" );
            return "";
        }
        else
            return readString;
    }
    
    // 3G.
    public static String[] getDriveListfor3G( String input )
    {
        // Same mapping as getDriveListfor4NC.
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = new StringBuffer().append( "/shares/" ).append( tokenString.nextToken() ).toString();
            index++;
        }
        return output;
    }
    
    // HP case.
    public static String[] getDriveListforHP( String input )
    {
        // Same mapping as getDriveListfor4NC.
        int index = 0;
        StringTokenizer tokenString = new StringTokenizer( input, "|" );
        String[] output = new String[tokenString.countTokens()];
        while ( tokenString.countTokens() > 0 )
        {
            output[ index ] = new StringBuffer().append( "/shares/" ).append( tokenString.nextToken() ).toString();
            index++;
        }
        return output;
    }
    
    
    //-------------------------------------
    //Update/Maintain Registered Drive List
    //-------------------------------------
   public static void updateExternalDrives()
    {
        // Additions run before removals. An Exception thrown during the addition step skips the
        // removal step for this call and is reduced to one printed warning.
        try
        {
            //Add Drives that are connected to OS but not registered in VirtualNAS
            scanOSDrivesForAdditions();
            //Remove Drives that are registered in VirtualNAS but no longer connected to OS
            scanRegisteredDrivesForRemovals();
        }
        catch ( Exception e )
        {
            System.out.println( "Warning: ExternalNASDriveManager Unable to scan for changes in external devices." );
        }
    }
    
    /**
     * Synchronized on the class, so concurrent updates cannot interleave their addition passes;
     * the removal pass runs outside this lock. For type 20 the returned count is the number of
     * unregistered, unrecorded partitions handed to addDriveTransaction. For types 21 to 24 it is
     * the number of shares in the list, whether or not they were registered.
     */
    private static synchronized int scanOSDrivesForAdditions() throws Exception
    {
        int addedDriveCount = 0;
        // The type is read on every call, so the branch follows the registry's current value.
        switch ( AppRegistry.getTheApp().getApplicationType() )
        {
            case 20:    
            	// Each folder under the external root is treated as a vendor and each folder
            	// inside it as a partition. Only the second level becomes a drive.
            	File file = new File( getExternalDriveRoot() );
            	File[] vendorList = file.listFiles();
                for ( int i = 0; i < ( vendorList == null ? 0 : vendorList.length ); i++ )
                {
                    File vendorFile = vendorList[i];
                    System.out.println( "scanOSDrivesForAdditions: vendor name="+vendorFile.getName() );
                    File[] partitionList = vendorFile.listFiles();
                    for ( int j = 0; j < partitionList.length ; j++ )
                    {
                        File partitionFile = partitionList[j];
                        System.out.println( "scanOSDrivesForAdditions: partition name="+partitionFile.getName() );
                        
                        // Registration is an exact string match between File.getPath and each
                        // device item's location.
                        if ( isDriveRegistered( partitionFile ) == false )
                        {
                            // Vendor VendorA and partition sdb-2 become the name VendorA_2.
                            String name = getExternalDriveName( vendorFile.getName(), partitionFile.getName() );
                            // addedPaths keeps a type 20 partition from being handed to
                            // addDriveTransaction twice. The path is recorded only when the call
                            // returns true. scanRegisteredDrivesForRemovals drops the
                            // entry, so a drive that goes away and comes back is added again.
                            // Types 21 to 24 don't use addedPaths.
                            if ( addedPaths.indexOf( partitionFile.toString() ) == -1 )
                            {
                                System.out.println ( "scanOSDrivesForAdditions: adding path=" + partitionFile );
                                if ( addDriveTransaction( partitionFile, name ) )
                                    addedPaths.addElement( partitionFile.toString() );
                                // The count rises whether addDriveTransaction returned true or
                                // false.
                                addedDriveCount++;
                            }
                        }
                    }
                }
                break;
            case 21:

                // Paths and names come from parallel arrays built from the same line, so index i
                // in both refers to the same share.
                String resultOfURL = readLinefrom4NCURL( username );
                String[] driveListFromURL = getDriveListfor4NC( resultOfURL );
                String[] driveNameFromURL = getDriveNamefor4NC( resultOfURL );
                // This count is the loop bound and equals both array lengths, because all three
                // helpers split the same string on the same delimiter.
                int addDriveCountFor4NC = getDriveListCountfor4NC( resultOfURL );
                File[] listOfFileFor4NCPath = new File [addDriveCountFor4NC];
                for (int i = 0; i < addDriveCountFor4NC; i++ )
                {
                    listOfFileFor4NCPath[i] = new File ( driveListFromURL[i] );
                    // Registered shares are skipped, and the boolean from addDriveTransaction is
                    // not kept. registeringDeviceSet is what stops a second transaction for a path
                    // that is still pending.
                    if ( isDriveRegistered( listOfFileFor4NCPath[i] ) == false )
                    {
                            addDriveTransaction( listOfFileFor4NCPath[i], driveNameFromURL[i] );
                    }
                }
                // The reported count is the share total, not the number added.
                addedDriveCount = addDriveCountFor4NC;
                break;
            // MagicNG support.
            case 22:

                // Reads through readLinefrom4NCURL, which requests the same page as
                // readLinefromNGURL, then parses with the NG helpers that log each name.
                String resultOfURLNG = readLinefrom4NCURL( username );
                String[] driveListFromURLNG = getDriveListforNG( resultOfURLNG );
                String[] driveNameFromURLNG = getDriveNameforNG( resultOfURLNG );
                int addDriveCountForNG = getDriveListCountforNG( resultOfURLNG );
                File[] listOfFileForNGPath = new File [addDriveCountForNG];
                for (int i = 0; i < addDriveCountForNG; i++ )
                {
                    listOfFileForNGPath[i] = new File ( driveListFromURLNG[i] );
                    if ( isDriveRegistered( listOfFileForNGPath[i] ) == false )
                    {
                        addDriveTransaction( listOfFileForNGPath[i], driveNameFromURLNG[i] );
                    }
                }
                addedDriveCount = addDriveCountForNG;
                break;
            // 3G support.
            case 23:

                // Unlike types 21 and 22, this branch and type 24 also remove device items for
                // shares the page no longer lists.
                String resultOfURL3G = readLinefrom3GURL( username );
                String[] driveListFromURL3G = getDriveListfor3G( resultOfURL3G );
                String[] driveNameFromURL3G = getDriveNamefor3G( resultOfURL3G );
                int addDriveCountFor3G = getDriveListCountfor3G( resultOfURL3G );
                File[] listOfFileFor3GPath = new File [addDriveCountFor3G];
                // Only paths that were already registered go into this list.
                // checkForPriritiaSharesDisabled removes every device item whose location is not in
                // it.
                List filePathListLatest = new ArrayList();
                for (int i = 0; i < addDriveCountFor3G; i++ )
                {
                    listOfFileFor3GPath[i] = new File ( driveListFromURL3G[i] );
                    if ( isDriveRegistered( listOfFileFor3GPath[i] ) == false )
                    {
                        addDriveTransaction( listOfFileFor3GPath[i], driveNameFromURL3G[i] );
                    }
                    // Capture the latest path of disks shares in MioServer from URL.
                    else
                    {
                        filePathListLatest.add( listOfFileFor3GPath[i].getPath() );
                    }
                }
                // As with types 21 and 22, the count is the share total.
                addedDriveCount = addDriveCountFor3G;
                // With an empty list the check returns at once. So when the page returns nothing,
                // or lists only shares added in this pass, no device items are removed.
                checkForPriritiaSharesDisabled( filePathListLatest );
                break;
            // HP support.
            case 24:
                String resultOfURLHP = readLinefromHPURL( username );
                String[] driveListFromURLHP = getDriveListforHP( resultOfURLHP );
                String[] driveNameFromURLHP = getDriveNameforHP( resultOfURLHP );
                int addDriveCountForHP = getDriveListCountforHP( resultOfURLHP );
                File[] listOfFileForHPPath = new File [addDriveCountForHP];
                // Same bookkeeping as type 23: only shares that were already registered are
                // collected, and that list then drives the removal check.
                List filePathListLatestHP = new ArrayList();
                for (int i = 0; i < addDriveCountForHP; i++ )
                {
                    listOfFileForHPPath[i] = new File ( driveListFromURLHP[i] );
                    if ( isDriveRegistered( listOfFileForHPPath[i] ) == false )
                    {
                        addDriveTransaction( listOfFileForHPPath[i], driveNameFromURLHP[i] );
                    }
                    // Capture the latest path of disks shares in MioServer from URL.
                    else
                    {
                        filePathListLatestHP.add( listOfFileForHPPath[i].getPath() );
                    }
                }
                addedDriveCount = addDriveCountForHP;
                checkForPriritiaSharesDisabled( filePathListLatestHP );
                break;
            // Unknown types throw an Error, which passes through the catch for Exception in
            // updateExternalDrives.
            default: 
            	//Bad Application ID
            	throw new Error( "Bad Application ID for NAS" );
        }
        return addedDriveCount;
    }
   
    /**
     * For every application type, removes each root-node device item whose location no longer
     * exists on disk, and returns how many it removed. For types 21 to 24 the locations are
     * /shares/ paths, so the test is whether that path exists on this host.
     */
    private static int scanRegisteredDrivesForRemovals()
    {
        int removedDriveCount = 0;
        // The device list is read from the root node, while each removal is committed on a cloned
        // agent inside removeDriveTransaction.
        NodeItem nodeData = AuthorizationUtil.getRootNode();
        List deviceDatas = nodeData.getDeviceItems();
        for ( int i = 0; i < deviceDatas.size(); i++ )
        {
            DeviceItem deviceData = (DeviceItem)deviceDatas.get( i );
            String filename = deviceData.getLocationStr();
            if ( isDriveOnOS( filename ) == false )
            {
                System.out.println ( "scanRegisteredDrivesForRemovals: removing path=" + deviceData.getLocationStr() );
                // Removing a path that is not in the Vector does nothing, as with any location
                // from types 21 to 24.
                addedPaths.removeElement( deviceData.getLocationStr() );
                removeDriveTransaction( deviceData );
                removedDriveCount++;
            }
        }
        return removedDriveCount;
    }

    // Check the share paths for MioServer and sync the DeviceItems
    // by comparing the paths in DeviceItems with the one in the URL.
    // Remove if the path is not available on the vnas share.
    private static void checkForPriritiaSharesDisabled( List filePathListLatest )
    {
        // Compares the root node's device items with the share paths already registered in this
        // scan, and removes the items that list lacks.
        int count = filePathListLatest.size();

        // All the shares are disabled or no knowledge of any logged in user.
        // Don't need to work further.
        if (count == 0)
            return;

        // Example: with device items for /shares/a, /shares/b and /shares/c, and a list holding
        // /shares/a and /shares/b, the sizes 3 and 2 differ. The loop then runs and removes
        // /shares/c.
        NodeItem nodeData = AuthorizationUtil.getRootNode();
        List deviceDatas = nodeData.getDeviceItems();

        // Nothing to do in case the users shares on MioServer are the same.
        if ( deviceDatas.size() == count )
            return;
        
        // Start iterating over the list.
        for ( int i = 0; i < deviceDatas.size(); i++ )
        {
            DeviceItem deviceData = (DeviceItem)deviceDatas.get( i );
            String filename = deviceData.getLocationStr();
            // contains uses String.equals, so a location must match the getPath text exactly to be
            // kept.
            if ( filePathListLatest.contains( filename ) == false )
            {
                System.out.println ( "scanRegisteredDrivesForRemovals: removing path=" + deviceData.getLocationStr() );
                addedPaths.removeElement( deviceData.getLocationStr() );
                removeDriveTransaction( deviceData );
            }
        }
    }

    /**
     * Linear search over every root-node device item. A File for /shares/docs has getPath
     * /shares/docs and matches an item with that location, but not one stored as /shares/docs/.
     */
    private static boolean isDriveRegistered( File file )
    {
        String filename = file.getPath();
        NodeItem nodeData = AuthorizationUtil.getRootNode();
        List deviceDatas = nodeData.getDeviceItems();
        for ( int i = 0; i < deviceDatas.size(); i++ )
        {
            DeviceItem deviceData = (DeviceItem)deviceDatas.get( i );
            if ( deviceData.getLocationStr().equals( filename ) )
            {
                return true;
            }
        }
        return false;
    }
    private static boolean isDriveOnOS( String filename )
    {
        File file = new File( filename );
        // Existence alone decides: any file or folder at the location keeps its device item.
        // File.exists also returns false when the path cannot be checked.
        return file.exists();
    }
    
    
    //--------------------------------------
    //Add/Remove from DriveList Transactions
    //--------------------------------------
    private static boolean removeDriveTransaction( DeviceItem deviceData2 )
    {
        // Deletes one device item and its folder entries through a clone of the node authorization
        // agent, then commits.
        try
        {
            System.out.println( "Removing Drive: " + deviceData2.getLocationStr() + ", " + deviceData2.getName() );
            AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton().getClone();
            // The item passed in comes from the root node. The deletes are made on the object that
            // getLocalReference returns from the clone.
            ClientDeviceItem deviceData = (ClientDeviceItem)transactionAuthAgent.getLocalReference( deviceData2 );
            //remove dependent devices from ROOT
            deleteDependentFolders( deviceData );
            // Folder entries are deleted first, then the item itself, and then commitTransaction
            // is called once.
            deviceData.delete();
            transactionAuthAgent.commitTransaction();
            System.out.println( "Removal isSuccessful" );
            return true;
        }
        catch ( PririTiaAuthorizationException e )
        {
            //Should not get here.
            e.printStackTrace();
            // Only PririTiaAuthorizationException is caught here, and the method returns false
            // without committing. Other exceptions propagate to the scan.
            return false;
        }
    }
    
    /**
     * Deletes all the folder entries (device type 11) within this folder.
     * @param parentDeviceItem the folder in question.
     */
    public static void deleteDependentFolders ( ClientDeviceItem parentDeviceItem )
    {
        //go through all node devices, if one of them is a folder and is within
        //the folder being deleted, delete it.
        List allDevices = parentDeviceItem.getNode().getDeviceItems();
        // Checks every device item on the parent's node, not only direct children. Only items of
        // type 11 are tested, and DeviceItemUtil.isSubFolder decides whether each one lies within
        // the parent. The parent is not deleted here, and nothing is committed; the caller does
        // both.
        for ( int i = 0; i < allDevices.size(); ++i )
        {
            ClientDeviceItem possibleChildDeviceItem = (ClientDeviceItem)allDevices.get( i );
            if ( possibleChildDeviceItem.getType().intValue() == 11 )
            {
                boolean isFolderWithin = DeviceItemUtil.isSubFolder( parentDeviceItem, possibleChildDeviceItem );
                if ( isFolderWithin )
                {
                    possibleChildDeviceItem.delete();
                }
            }
        }
    }
    
    /**
     * Holds the listener that is added to the node authorization agent singleton when the class
     * loads.
     */
    private static AuthorizationChangeNotifyListener authorizationListener = null;
    static
    {
        authorizationListener = new AuthorizationChangeListener();
        // Runs once at class initialisation, so the first call to any static method here registers
        // the listener with the agent singleton.
        CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton().addDataSetListener( authorizationListener );
    }
    public static class AuthorizationChangeListener implements AuthorizationChangeNotifyListener
    {
        /**
         * Apart from a failed addDriveTransaction, this is the only place in this class that takes
         * a path out of registeringDeviceSet. A committed path therefore stays blocked from
         * re-registration until its device item shows up on the root node.
         */
        public void notifyAuthorizationChanged()
        {
            // Drives that now show up on the root node are no longer being registered.
            synchronized ( registeringDeviceSet )
            {
                // Returns early when no registration is pending, which skips the walk over the
                // device items.
                if ( registeringDeviceSet.isEmpty() )
                {
                    return;
                }
                // The set's lock is held for the whole walk, so a concurrent addDriveTransaction
                // waits at its own check until the walk ends.
                NodeItem nodeData = AuthorizationUtil.getRootNode();
                List deviceDatas = nodeData.getDeviceItems();
                for ( int i = 0; i < deviceDatas.size(); i++ )
                {
                    DeviceItem deviceData = (DeviceItem)deviceDatas.get( i );
                    String fileName = deviceData.getLocationStr();
                    if ( registeringDeviceSet.contains( fileName ) )
                    {
                        // For example, after /shares/a is committed it stays pending until a
                        // notification arrives in which the root node lists /shares/a.
                        registeringDeviceSet.remove( fileName );
                        System.out.println ( "--File [" + fileName + "] has been removed in registering drives." );
                    }
                }
            }
        }
    }
    
    // drives whose registration is in progress
    static private Set registeringDeviceSet = new HashSet();
    /**
     * Registers one path as a new device item. Returns true once the transaction commits, and
     * false if the path is already pending or the authorization layer throws
     * PririTiaAuthorizationException.
     */
    private static boolean addDriveTransaction( File path, String name )
    {
        try
        {
            String fileName = path.getPath();
            synchronized ( registeringDeviceSet )
            {
                // Check and insert happen in one synchronized block, so two callers with the same
                // path cannot both pass; the second one gets false.
                if ( registeringDeviceSet.contains( fileName ) )
                {
                    System.out.println ( "--File [" + fileName + "] is registering, needn't register it again." );
                    return false;
                }
                registeringDeviceSet.add( fileName );
            }
            
            System.out.println( "Adding Drive: " + path + ", " + name );
            // The location is stored as a small XML-style property that wraps the path text, for
            // example <location>/shares/docs</location>.
            String propertyStr = new StringBuffer().append( "<location>" ).append( path ).append( "</location>" ).toString();
            // All changes go through a clone of the agent singleton and are committed from that
            // clone.
            AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton().getClone();
            ClientNodeItem nodeData = (ClientNodeItem)transactionAuthAgent.getRootDataObject();
            
            // Creates the device on the root node with type 14, passing the same string for both
            // name arguments and true for both flags.
            DeviceItemUtil.transactionCreateOwnedDevice( 14,
            nodeData, name, name,
            true, true,
            propertyStr );
            // After a successful commit the path stays in registeringDeviceSet; only the listener
            // takes it out.
            transactionAuthAgent.commitTransaction();
            System.out.println( "Addition isSuccessful" );
            return true;
        }
        catch ( PririTiaAuthorizationException e )
        {
            //should not get here.
            e.printStackTrace();
            synchronized ( registeringDeviceSet )
            {
                // The path is released after a failed transaction, so a later scan can try it
                // again.
                registeringDeviceSet.remove( path.getPath() );
            }
            return false;
        }
        catch ( RuntimeException e )
        {
            synchronized ( registeringDeviceSet )
            {
                registeringDeviceSet.remove( path.getPath() );
            }
            // Runtime exceptions also release the path, then are rethrown to the scan.
            throw e;
        }
    }
    
    /**
     * Non-null once the port is bound; it also serves as the flag that the monitor thread has
     * started.
     */
    private static ServerSocket serverSocket = null;
    private static final int MONITOR_PORT = 5489;
    //Monitor messages from ClientDeamon to trigger updates to the External Drives.
    public static boolean startMonitoringForNotifications()
    {
        // A second call returns true without starting another thread.
        if ( serverSocket != null )
        {
            //Already Created
            return true;
        }
        try
        {
            // Binding fails if, for example, the port is already in use.
            serverSocket = new ServerSocket( MONITOR_PORT );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // serverSocket stays null after a failed bind, so a later call tries again.
            return false;
        }
        // The thread handles one connection at a time in an endless loop. A connection is only a
        // trigger, and nothing is read from it.
        Thread thread = new Thread( "External Drive Change Monitor" )
        {
            public void run()
            {
                while( true )
                {
                    try
                    {
                        // Blocks until a connection arrives. The scan runs on this thread, so
                        // further connections wait in the socket backlog until it finishes.
                        Socket socket = serverSocket.accept();
                        System.out.println( "ExternalNASDriveManager: notification received " );
                        
                        // The username for the share-list query is taken from the root node's
                        // owner at each notification, so the query follows whoever owns the node
                        // now.
                        String username = AuthorizationUtil.getRootNode().getOwner().getUserName();
                        ExternalNASDriveManager.setUsername(username);
                        
                        System.out.println("*******************");
                        System.out.println("username: " + username);
                        System.out.println("*******************");
                        // updateExternalDrives catches its own exceptions, so the catch below
                        // handles failures in accept, the owner lookup and close.
                        updateExternalDrives();
                        socket.close();
                    }
                    catch ( Exception e )
                    {
                        // The loop continues after any Exception, so one failed notification does
                        // not stop monitoring.
                        System.out.println( "Warning: ExternalNASDriveManager Unable to scan for changes in external devices." );
                    }
                }
            }
        };
        // As a daemon, the thread does not keep the JVM running.
        thread.setDaemon( true );
        thread.start();
        return true;
    }

    public static void main( String[] args ) throws Exception
    {
    }
}
