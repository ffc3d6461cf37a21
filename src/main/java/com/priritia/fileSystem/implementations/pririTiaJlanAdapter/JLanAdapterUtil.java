package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.drabedor.app.XMLServerConfiguration;
import com.drabedor.server.NetworkServer;
import com.drabedor.server.auth.acl.AccessControlList;
import com.drabedor.server.config.InvalidConfigurationException;
import com.drabedor.server.config.ServerConfiguration;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSharedDevice;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.VolumeInfo;
import com.drabedor.smb.server.SMBServer;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.File;
import java.util.Date;

public class JLanAdapterUtil 
{
    private static NetworkServer networkServer;
    private static DiskDriverManager manager; 
	
	public static synchronized void initializeServer(String jlanConfigFileName,
                                                     FileSystemInterface fileSystemSupplier,
                                                     SessionIdentifier sessionIdentifier)
                                                     throws Exception
    {
        // Calls after the first one are ignored, including their arguments. The method is
        // synchronized so only one server can ever be built.
        if ( networkServer != null)
            return;//already initialized
        
        // The statics are set before the configuration is loaded and the server constructed, so
        // they are already in place during that work.
        PririTiaSynchDiskDriver.setStaticSupplier(fileSystemSupplier);
        PririTiaSynchDiskDriver.setStaticSession(sessionIdentifier);
        
        ServerConfiguration srvCfg = new XMLServerConfiguration();
        srvCfg.loadConfiguration( jlanConfigFileName);
        networkServer = new SMBServer( srvCfg);
        
        
        manager = new DiskDriverManager(networkServer, fileSystemSupplier, sessionIdentifier);
        //  by default do not use locking
        DiskDriverManager.enableLock( false);  
    }
        
    public static void startServer()
    {
    	if (networkServer==null)
    		throw new Error("startServer should never be called without having " +
    				"successfully completed initializeServer");
    	
    	networkServer.startServer();
    }
    
    public static void updateSession(SessionIdentifier sessionIdentifier)
    {
        try
        {
            // The share is torn down and rebuilt under the new session. Failures are only printed,
            // so callers get no signal of them.
            manager.unitialize();   
            manager.setSessionID(sessionIdentifier);
            manager.initShare();     
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void stopServer(boolean isImmediate)
    {
    	networkServer.shutdownServer(isImmediate);
    }
    
    
   
    /**
     * converts a File Identifier containing a session and a path name in
     * the pririTia format into a File Identifier with a path name
     * in the jLan format
     *
     *@param fileID the file Identifier with a pririTia path
     *
     *@returns the jLan Adapted file identifier
     */
    static FileIdentifier changeToJLanFilePath( FileIdentifier fileID)
    {
        String jlanFilePath = changeToJLanFilePath( fileID.getPathName());

        SessionIdentifier sessionID = fileID.getSession();
        String transCodingString = fileID.getTransCodingString();

        return new FileIdentifier( sessionID, jlanFilePath, transCodingString);
    }

    
    
    /**
     * Captured once when the class is first initialised, so every reader sees the same value for
     * the life of the JVM.
     */
    static final long GLOBAL_CREATE_DATE;
    static
    {
        GLOBAL_CREATE_DATE =  System.currentTimeMillis();
    }
    /**
     * converts a filepath in the pririTia format to the
     * jLan adapted path syntax that will work properly on
     * this operating system
     *
     *@param pririTiaFilePath the file path as used in pririTia
     *
     *@returns the jLAN file path version
     */
    static String changeToJLanFilePath( String pririTiaFilePath)
    {   
        String jlanFilePath = pririTiaFilePath;

        // Only forward slashes are rewritten. A leading separator is then ensured, so "dir/sub"
        // becomes "\dir\sub" on Windows and "/dir/sub" on Unix. The path must not be null.
        if( jlanFilePath.indexOf( '/') != -1)
        {
            jlanFilePath =jlanFilePath.replace( '/', File.separatorChar);
        }

        if( jlanFilePath.indexOf( '/') != -1)
        {
            jlanFilePath = jlanFilePath.replace( '/', File.separatorChar);
        }

        if( !jlanFilePath.startsWith( File.separator))
        {
            jlanFilePath = File.separator + jlanFilePath;
        }

        return jlanFilePath;
    }

    /**
     * converts a File Identifier containing a session and a path name in
     * the jLan format into a File Identifier with a path name
     * in the pririTia format
     *
     *@param fileID the file Identifier with a jLan path
     *
     *@returns the pririTia adapted file identifier
     */
    static FileIdentifier changeToPririTiaFilePath( FileIdentifier fileID)
    {
        String pririTiaFilePath = changeToPririTiaFilePath( fileID.getPathName());

        SessionIdentifier sessionID = fileID.getSession();
        String transCodingString = fileID.getTransCodingString();

        return new FileIdentifier( sessionID, pririTiaFilePath,
                transCodingString);
    }

    
    /**
     * converts a filepath in the local syntax to the
     * pririTia adapted path syntax that will work properly on
     * the pririTia server
     *
     *@param originalFilePath the file path in the local system format
     *
     *@returns the PririTia adapted file path
     */
    static String changeToPririTiaFilePath( String originalFilePath)
    {
        if( originalFilePath == null )
            return null;

        if(isRootPath( originalFilePath))
        {
            return getPririTiaRootPath();
        }
            
        char pririTiaSeparatorChar = '/';
        String pririTiaSeparator = String.valueOf(pririTiaSeparatorChar);
        StringBuffer pririTiaFilePath = new StringBuffer( originalFilePath);

        
        int i;

        //delete the separators from front of the path
        for( i = 0; pririTiaFilePath.length() > 0 && (
                pririTiaFilePath.charAt( 0) == pririTiaSeparatorChar ||
                pririTiaFilePath.charAt( 0) == File.separatorChar); )
        {

            pririTiaFilePath.deleteCharAt( 0);
        }

        // Input that was only separators, such as "//", maps to the pririTia root.
        if( pririTiaFilePath.length() == 0)
            return String.valueOf( '/');

        // Starts at 1 because index 0 can no longer be a separator after the stripping above, and
        // the duplicate check reads charAt(i - 1). Example with '\' as the platform separator:
        // "\dir\\sub\" is stripped to "dir\\sub\", becomes "dir/sub/" here, then "/dir/sub/" after
        // the insert, and "/dir/sub" once the trailing slash is removed.
        for( i = 1; i < pririTiaFilePath.length(); i++)
        {
            if( pririTiaFilePath.charAt( i) == File.separatorChar )
            {
                pririTiaFilePath.replace( i, i+1, pririTiaSeparator);
            }

            if( pririTiaFilePath.charAt( i) == pririTiaSeparatorChar &&
                    pririTiaFilePath.charAt( i - 1) == pririTiaSeparatorChar)
            {
                // Collapses a pair of separators into one. Stepping i back rechecks the same spot,
                // so a run of any length ends up as a single '/'.
                pririTiaFilePath.replace( i-1, i+1, pririTiaSeparator);
                i--;
            }


        }

        //make sure the pririTia separator is properly inserted
        pririTiaFilePath.insert( 0, '/');


        // Runs have been collapsed already, so at most one trailing separator can remain. The path
        // is never empty here because the empty case returned early.
        if( pririTiaFilePath.charAt( pririTiaFilePath.length() - 1) == '/')
            pririTiaFilePath.deleteCharAt( pririTiaFilePath.length() - 1);

        return pririTiaFilePath.toString();
    }
    
    
    /**
     * Copies the values flagged as set in the jLan file info into the
     * pririTia file info, setting the matching pririTia flags.
     *
     *@param jlanFileInfo the file info providing the information
     *@param pririTiaFileInfo the info that will be modified
     *
     *@return false if either file info is null
     */
    static boolean fillPririTiaFileInfo( FileInfo jlanFileInfo, 
    									  PririTiaFileInfo pririTiaFileInfo)
    {
        if (jlanFileInfo == null || pririTiaFileInfo==null)
            return false;

        // file size
        if( jlanFileInfo.hasSetFlag( 1 ))
        {
            pririTiaFileInfo.addSetFlag( 1);
            pririTiaFileInfo.setSize( jlanFileInfo.getSize());
        }

        // attributes
        if( jlanFileInfo.hasSetFlag( 4))
        {
            pririTiaFileInfo.addSetFlag( 2);
            pririTiaFileInfo.setReadOnly( jlanFileInfo.isReadOnly());
            pririTiaFileInfo.setSystem( jlanFileInfo.isSystem());
            pririTiaFileInfo.setArchive( jlanFileInfo.isArchived());
            pririTiaFileInfo.setHidden( jlanFileInfo.isHidden());
        }

        // modify date
        if( jlanFileInfo.hasSetFlag( 8))
        {
            pririTiaFileInfo.addSetFlag( 4);
            pririTiaFileInfo.setModifiedTime( jlanFileInfo.getModifyDateTime());
        }

        // access date
        if( jlanFileInfo.hasSetFlag( 32))
        {
            pririTiaFileInfo.addSetFlag( 8);
            pririTiaFileInfo.setAccessTime( jlanFileInfo.getAccessDateTime());
        }

        // creation date
        if( jlanFileInfo.hasSetFlag( 16))
        {
            pririTiaFileInfo.addSetFlag( 16);
            pririTiaFileInfo.setCreatedTime( jlanFileInfo.getCreationDateTime());
        }

        return true;
    }

    
    /**
     * Fills the jLan file info from the pririTia file info. Missing
     * times default to the modify time, or to now if that is missing too.
     *
     *@param jlanFileInfo the info that will be modified
     *@param pririTiaFileInfo the file info providing the information
     *@param filePath the path whose hash code is used as file id
     *
     *@return false if any argument is null
     */
    static boolean fillJlanFileInfo( FileInfo jlanFileInfo, 
    									  PririTiaFileInfo pririTiaFileInfo,
                                          String filePath)
    {
        if (jlanFileInfo == null || pririTiaFileInfo == null || filePath==null)
            return false;

        int fattr = 0;
        long flen=0;
        
        if( pririTiaFileInfo.isDirectory())
        {
            // Standard DOS/SMB attribute bits: 16 directory, 1 read-only, 2 hidden, 4 system, 32
            // archive. Each bit is distinct, so adding them works like OR. A read-only hidden file
            // gives 3. A directory keeps size 0.
            fattr = 16; // directory
        }
        else
        {
        	flen = pririTiaFileInfo.getSize();
        }

        if( pririTiaFileInfo.isReadOnly())
        {
            fattr += 1;
        }
        if( pririTiaFileInfo.isSystem())
        {
            fattr += 4;
        }
        if( pririTiaFileInfo.isArchive())
        {
            fattr += 32;
        }
        if( pririTiaFileInfo.isHidden())
        {
            fattr += 2;
        }

        jlanFileInfo.setFileName( pririTiaFileInfo.getFileName());
        jlanFileInfo.setSize( flen);
        jlanFileInfo.setFileAttributes( fattr);
        // The id depends only on the path string, so the same path always yields the same id.
        jlanFileInfo.setFileId( filePath.hashCode());
        long modifyDate = pririTiaFileInfo.getModifiedTime();
        long createTime = pririTiaFileInfo.getCreatedTime();
        long accessTime = pririTiaFileInfo.getAccessTime();

        // A time of 0 means unknown. Modify falls back to now, and create and access fall back to
        // modify, so none of them is reported as 0.
        if( modifyDate == 0)
        {
            modifyDate = System.currentTimeMillis();
        }

        if( createTime == 0)
        {
            createTime = modifyDate;
        }

        if( accessTime == 0)
        {
            accessTime = modifyDate;
        }

        jlanFileInfo.setModifyDateTime( modifyDate);
        // The change time has no pririTia counterpart and mirrors the modify time.
        jlanFileInfo.setChangeDateTime( modifyDate);
        jlanFileInfo.setCreationDateTime( createTime);
        jlanFileInfo.setAccessDateTime( accessTime);

        return true;
    }

    
    /**
     * checks whether the string is a synonym for the root path
     *
     *@param path the path in question
     *@return true if it is a root path synonym
     */
    static boolean isRootPath( String path)
    {
    	
        if( path == null)
        	return false;
        
        // An empty or whitespace-only path counts as root, and so does a lone platform separator
        // after trimming.
        if( "".equals( path.trim()))
            return true;
        return File.separator.equals( path.trim());
    }

    static String getPririTiaRootPath()
    {
        return String.valueOf( '/');
    }
    
    
    /**
     * Add a new share to the server's shared device list.
     *
     * @param shareName String
     * @param driverClassName String
     */
    public static boolean addShareDirectly(String shareName, String driverClassName,
    			String volumeLabel, int volumeSerialNumber, long totalSizeInBytes,
    			long freeSizeInBytes, long blockSize, long blocksPerUnit, 
    			Date creationDateTime, AccessControlList acl,
    			boolean enableChangeNotification, String deviceComment)
    								throws Exception
    {    	
    	if(networkServer==null)
       		throw new Error("addShare() should not be called before initializeServer() has been called");
    	
    	boolean status=false;
     
        /**Check if the share exists*/
        if (networkServer.getConfiguration().getShares().findShare( shareName) != null)
            throw new InvalidConfigurationException("Share " + shareName + " already exists");
        
        /**Create the device volume info*/
        VolumeInfo volInfo = new VolumeInfo();
        if(volumeLabel==null)
        	volumeLabel=new String("");
        volInfo.setVolumeLabel(volumeLabel);
        volInfo.setSerialNumber(volumeSerialNumber);
        volInfo.setCreationDateTime( creationDateTime);
        
        
        // A zero block size defaults to 512 and zero blocks per unit to 64. With these defaults a
        // unit is 32768 bytes, so 1073741824 total bytes gives 32768 units. Any remainder is
        // dropped by the integer division.
        if (blockSize==0)
        	blockSize=512;
        if (blocksPerUnit==0)
        	blocksPerUnit=64;
        
        long unitSize=blockSize*blocksPerUnit;
        long totUnits= totalSizeInBytes/unitSize;
        long freeUnits=freeSizeInBytes/unitSize;
        
        /**Create the device disk info*/
        SrvDiskInfo diskInfo = new SrvDiskInfo(totUnits, blocksPerUnit, 
        		blockSize, freeUnits);
        
        try
        {
        	/**Create the file system driver class*/
        	Object drvObj = Class.forName(driverClassName).newInstance();

        	/**Check that the driver implements the correct interface*/
        	if ( drvObj instanceof DiskInterface == false) 
        		throw new Error("JLanAdapterUtil.addShare(), driver class: " + driverClassName +
        				" does not implement com.drabedor.server.filesys.DiskInterface");
        		
        	/**Create the device driver, context and shared device*/
        	DiskInterface diskDrv = (DiskInterface) drvObj;
        	NameValueList params = new NameValueList();
        	// The share name is passed to the driver as its LocalPath parameter.
        	params.addItem(new NameValue("LocalPath", shareName));
        	DiskDeviceContext devCtx=(DiskDeviceContext) diskDrv.createContext(params);
        	devCtx.setConfigurationParameters(params);
        	devCtx.enableChangeHandler(enableChangeNotification);
        	devCtx.setVolumeInformation(volInfo);
        	devCtx.setDiskInformation(diskInfo);
        	DiskSharedDevice diskDev = new DiskSharedDevice(shareName,diskDrv,devCtx);
        	
        	diskDev.setComment(deviceComment);
        	// A null ACL is replaced with an empty list, so the device always has one.
        	if(acl==null)
        		acl=new AccessControlList();
        	diskDev.setAccessControlList(acl);
        	/**Start the filesystem*/
        	devCtx.startFilesystem(diskDev);
        	
        	/**Add the shared device to the server configuration*/
        	networkServer.getConfiguration().getShares().addShare(diskDev);
        	status=true;
        }
    	catch(ClassNotFoundException classEx)
        {
            throw new Error("JLanAdapterUtil.addShare(), unable to load driver class: " + driverClassName +
            							" check your classpath");
        }
    	catch(Exception ex)
    	{
    		// Checked exceptions from loading, creating or starting the driver are rethrown as
    		// Error. The non-DiskInterface Error thrown above is not an Exception and passes
    		// through unchanged.
    		throw new Error("JLanAdapterUtil.addShare(), Exception while trying to add share: "+ex.getMessage());
    		
    	}
    
    	// Only ever true here; every failure path throws instead.
    	return status;
    }
    
    /**
     * Remove a share from the server
     * 
     * @param shareName String
     */
    public static boolean removeShareDirectly(String shareName) 
    {
    	
    	
        //  Find the required share
        if ( networkServer.getConfiguration().getShares().findShare( shareName) == null)
        	throw new Error("Share "+shareName+"does not exist");
        /*
         * Delete the specified share
         */

        networkServer.getConfiguration().getShares().deleteShare(shareName);

        return true;
    }

    static String buildPath( String deviceName, String path)
    {
    	// Paths are joined with the platform separator, matching the output of
    	// changeToJLanFilePath.
    	return FileName.buildPath( deviceName, path, null, File.separatorChar);
    }
    
    public static void shutdown()
    {
        if (manager!=null)
        	manager.shutdown();
    }

    public static void startup()
    {
    	manager.startup();
    }
    
    public static boolean isAddedShare(String name)
    {
    	// Returns false before initializeServer has created the manager.
    	if(manager!=null)
    		return manager.isAddedShare(name);
    	return false;
    }
}
