/*
 * Keeps a Samba share config file in step with the authorization tree and tells Samba when it
 * changes. The class-level initialize builds one listener instance, on NAS installs only. Each
 * authorization change runs writePermissions on the caller's thread. When the generated text
 * differs from the file on disk, a background thread runs notifySambaWithRetry, which calls
 * notifySamba until it succeeds and folds overlapping requests into one extra run. The static
 * timeout is shared: writePermissions sets it from the number of share entries it wrote, and
 * notifySamba reads it for its HTTP call.
 */
package lorlelin.webTop.device.disksharing.diskDevice.nas;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import lorlelin.util.ThreadUtil;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.nas.CommonSMB;
import lorlelin.webTop.client.apps.nas.NASApp;

public class SMBPermissionWriter implements AuthorizationChangeNotifyListener
{
    /**
     * Local script URL that notifySamba fetches, used only when the application type is 20.
     */
    private static final String notificationURL = "http://127.0.0.1/mio_update_share.pl";

    /**
     * Matched case-insensitively anywhere in the response, so a body such as "ok" or "status: Ok
     * done" counts as success.
     */
    public static final String responseSuccess = "OK";

    /**
     * Pause in milliseconds (5000) after a notification attempt that returned false.
     */
    public static final int NOTIFY_RETRY_INTERVAL = 1000 * 5;

    /**
     * HTTP timeout in ms for notifySamba. It starts at 25000, then each writePermissions run that
     * finishes the temp file sets it to 8 s plus 8 s per entry written, e.g. 3 entries give 32000.
     */
    private static int timeout = 1000 * 25;

    /**
     * Relative name, which writePermissions places under NASApp.getRootDir() for application type
     * 20.
     */
    public static final String outputFileName = "lorlelin_smb.conf";
    /**
     * writePermissions joins these paths after NASApp.getRootDir() and a separator, the same way
     * it joins the relative names.
     */
    public static final String outputFileNameFor4NC = "/etc/priritia/lorlelin_smb.conf"; 
    public static final String outputFileNameForNG = "/etc/priritia/lorlelin_smb.conf";
    public static final String outputFileNameFor3G = "/etc/priritia/lorlelin_smb.conf";
    public static final String outputFileNameForHP = "/etc/priritia/lorlelin_smb.conf";

    /**
     * Generated text goes here first and is compared with the output file before it replaces it.
     */
    public static final String tempFileName = "lorlelin_smb.tmp";
    public static final String tempFileNameFor4NC = "/etc/priritia/lorlelin_smb.tmp"; 
    public static final String tempFileNameForNG = "/etc/priritia/lorlelin_smb.tmp";
    public static final String tempFileNameFor3G = "/etc/priritia/lorlelin_smb.tmp";
    public static final String tempFileNameForHP = "/etc/priritia/lorlelin_smb.tmp";

    // These are values returned by writePermissions()
    public static final int RESULT_CODE_FAILED = -1;
    public static final int RESULT_CODE_CHANGED = 1;
    /**
     * notifyAuthorizationChanged notifies Samba only on RESULT_CODE_CHANGED, so both unchanged and
     * failed results skip it.
     */
    public static final int RESULT_CODE_UNCHANGED = 0;

    /**
     * Set at most once by initialize, under the class lock.
     */
    private static SMBPermissionWriter singleton = null;

    /**
     * Returns without doing anything on non-NAS installs. Repeated calls keep the first instance.
     */
    public static synchronized void initialize()
    {
        if(!AppRegistry.isNAS())
            return;

        if(singleton==null)
            singleton = new SMBPermissionWriter();
    }

    /**
     * Registers for change events first, then writes the config once, so the file matches the
     * startup state even if no event ever arrives.
     */
    private SMBPermissionWriter()
    {
        System.out.println("SMBPermissionWriter.<init> started");

        CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton().addDataSetListener(this);

        notifyAuthorizationChanged();
        System.out.println("SMBPermissionWriter.<init> done");
    }

    /**
     * Listener callback. The file is written on the calling thread, but the retrying notification
     * runs on its own thread so the caller is not held up by 5 s retries.
     */
    public void notifyAuthorizationChanged()
    {
        int resultCode = writePermissions();
        if(resultCode==RESULT_CODE_CHANGED)
        {
            // Only call pl script if we actually changed something
            System.out.println("SMBPermissionWriter.respondToTableSetUpdate notifying samba on separate thread");
            notifySambaOnSeparateThread();
        }
        else
        {
            System.out.println("SMBPermissionWriter.respondToTableSetUpdate no changes => no notification");
        }
    }

    /**
     * Starts a new thread on each call. Concurrent threads are merged by the active/pending flags
     * in notifySambaWithRetry.
     */
    public static void notifySambaOnSeparateThread()
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                notifySambaWithRetry();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * True while one thread owns the retry loop. Read and written only under notifyLocker.
     */
    private static boolean isNotifySambaActive=false;

    // Set when a notification arrives while another is in progress, so the script runs once more
    private static boolean isNotifyPending=false;

    /**
     * Guards both flags. It is not held during the network call, so new requests can queue while a
     * send is in flight.
     */
    private static final Object notifyLocker = new Object();

    /**
     * Returns at once on Windows. Only one thread runs the loop, and later callers just mark a
     * request as pending. Example: thread A is sending, and B arrives, sets pending and returns. A
     * succeeds, sees pending, clears it and sends again. After that second success it clears
     * active and exits.
     */
    public static void notifySambaWithRetry()
    {
    	if(AppRegistry.isWindows()){
    		return;
    	}
        // Keep retrying until samba accepts the notification
        synchronized(notifyLocker)
        {
            if (isNotifySambaActive) {
                isNotifyPending=true;
                System.out.println("SMBPermissionWriter.notifySambaWithRetry queuing notification (already in progress)");
                return;
            }
            isNotifySambaActive=true;
            // This run covers any request queued before it, so the pending flag starts cleared.
            isNotifyPending=false;
        }
        while(true)
        {
            try
            {
                System.out.println("SMBPermissionWriter.notifySambaWithRetry sending notification");
                boolean result = notifySamba();
                System.out.println("SMBPermissionWriter.notifySambaWithRetry got result="+result);
                if(result==true)
                {
                    synchronized(notifyLocker)
                    {
                        // The flag check and the release of active happen under the same lock, so
                        // a caller either queues before this point or starts its own loop
                        // afterwards.
                        if(!isNotifyPending)
                        {
                            // success => quit
                            System.out.println("SMBPermissionWriter.notifySambaWithRetry success");
                            isNotifySambaActive=false;
                            return;
                        }
                        isNotifyPending=false;
                    }
                    // another change arrived meanwhile => notify again
                    continue;
                }
                // Wait before the next attempt after a false result.
                ThreadUtil.snore(NOTIFY_RETRY_INTERVAL);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the class, so it shares a lock with initialize. Type 20 fetches the local
     * URL. Types 21–24 report success without contacting anything. Any other type throws an Error,
     * which is not an Exception and so escapes the retry loop's catch.
     */
    public static synchronized boolean notifySamba()
    {
        String urlStr = null;
        switch (AppRegistry.getTheApp().getApplicationType())
        {
            case 20:
                urlStr = notificationURL;
                try
                {
                    System.out.println("Samba being notified by calling URL: "+urlStr);
                    UrlContentsFetcher urlContentsFetcher = new UrlContentsFetcher(urlStr, timeout);
                    String responseStr = urlContentsFetcher.getContentsString();
                    // A null or non-matching response returns false, so the retry loop waits and
                    // tries again.
                    if (responseStr == null)
                    {
                        System.out.println("notifySamba: failed due to null response");
                        return false;
                    }
                    if (responseStr.toUpperCase().indexOf(responseSuccess.toUpperCase()) == -1)
                    {
                        System.out.println("notifySamba: failed due to wrong response: " + responseStr);
                        return false;
                    }
                    System.out.println("notifySamba: successful response=" + responseStr);
                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            case 21:
                return true;
            case 22:
                return true;
            case 23:
                return true;
            case 24:
                return true;
            default:
                throw new Error("Bad ApplicationID");
        }
    }

    // Lock this around whenever writing the conf file
    private static Object tempFileLocker = new Object();

    /**
     * Types 21–24 return UNCHANGED before touching any file. Otherwise the method writes every
     * share entry to the temp file, compares its hash with the current output file, and either
     * discards the temp file or renames it over the output.
     */
    public static int writePermissions()
    {
        System.out.println("writePermissions 1"+AppRegistry.getTheApp());
        if(AppRegistry.getTheApp().getApplicationType() == 21 ||
                AppRegistry.getTheApp().getApplicationType() == 22 ||
                AppRegistry.getTheApp().getApplicationType() == 23 ||
                AppRegistry.getTheApp().getApplicationType() == 24){
    		return RESULT_CODE_UNCHANGED;
    	}
        System.out.println("writePermissions 2");

        // Serializes runs so that two change events cannot write the shared temp file at the same
        // time.
        synchronized(tempFileLocker)
        {
            String firstShareName = null;

            NodeItem nodeData = AuthorizationUtil.getRootNode();

            File outputFile;
            File tempFile;
            switch (AppRegistry.getTheApp().getApplicationType())
            {
                case 20:
                    outputFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(outputFileName).toString());
                    tempFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(tempFileName).toString());
                    break;
                case 21:
                    outputFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(outputFileNameFor4NC).toString());
                    tempFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(tempFileNameFor4NC).toString());
                    break;
                case 22:
                    outputFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(outputFileNameForHP).toString());
                    tempFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(tempFileNameForHP).toString());
                    break;
                case 23:
                    outputFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(outputFileNameForNG).toString());
                    tempFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(tempFileNameForNG).toString());
                    break;
                case 24:
                    outputFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(outputFileNameFor3G).toString());
                    tempFile = new File((new StringBuffer()).append(NASApp.getRootDir()).append(File.separatorChar).append(tempFileNameFor3G).toString());
                    break;
                default:
                    throw new Error("Bad ApplicationID, outputFile and tempFile are NULL!!");
            }

            try
            {
                Vector userList = new Vector(10);
                // Hash of the current file, or -1 if it does not exist yet, taken before the temp
                // file is rewritten.
                int oldHash = getFileHashCode(outputFile);
                tempFile.delete();
                // Autoflush is on, and UTF-8 is set explicitly so non-ASCII share names and paths
                // are encoded the same way on every run.
                PrintStream out = new PrintStream(new FileOutputStream(tempFile),true,"UTF-8");
                List deviceDatas = nodeData.getDeviceItems();
                // Entries follow list order, and the order changes the hash, so a reordered list
                // alone can count as a change.
                for(int deviceIndex=0; deviceIndex<deviceDatas.size(); deviceIndex++)
                {
                    DeviceItem deviceData = (DeviceItem)deviceDatas.get(deviceIndex);

                    int deviceType = deviceData.getType();
                    // only folders (11) and disk drives (14) are shared
                    if(deviceType==11 || deviceType==14)

                    {
                        List grants = deviceData.getGrantItems();
                        // One section per grant, so a device granted to two users yields two
                        // sections, each named by CommonSMB from its own grant.
                        for(int grantIndex=0; grantIndex<grants.size(); grantIndex++)
                        {
                            GrantItem grantData = (GrantItem)grants.get(grantIndex);

                            UserItem userData = grantData.getUserItem();

                            // Drops a folder grant whose owner permission would compete with the
                            // owner of the drive that contains it.
                            if(ignoreDueToParentalOwnership(grantData))
                            {
                                // ignore this one
                                continue;
                            }

                            String shareName = CommonSMB.getSMBShareName(grantData);
                            String path = deviceData.getLocationStr();
                            String user = CommonSMB.getSMBUsername(userData.getUserName());
                            String password = CommonSMB.getSMBPassword(userData);
                            boolean isReadOnly = isReadOnly(grantData);

                            // Kept only for the log lines below.
                            if(firstShareName==null)
                                firstShareName=shareName;

                            // Each entry has the form "[name]", then "path = …", "user = …",
                            // "password = …" and "read only = Yes/No", followed by a blank line.
                            out.println((new StringBuffer()).append("[").append(configValue(shareName)).append("]").toString());
                            out.println((new StringBuffer()).append("path = ").append(configValue(path)).toString());
                            out.println((new StringBuffer()).append("user = ").append(configValue(user)).toString());
                            out.println((new StringBuffer()).append("password = ").append(configValue(password)).toString());
                            out.println((new StringBuffer()).append("read only = ").append(isReadOnly ? "Yes" : "No").toString());
                            out.println();

                            // Only the count of this list is used, to size the timeout.
                            userList.addElement(user);
                        }
                    }
                }
                out.flush();
                out.close();

                // Example: 0 entries give 8000 ms, and 2 entries give 24000 ms.
                timeout = 1000*(8+(8*userList.size()));

                int newHash = getFileHashCode(tempFile);

                // Equal hashes are taken to mean identical content, so the temp file is removed
                // and Samba is not notified.
                if(newHash==oldHash)
                {
                    // file unchanged
                    tempFile.delete();
                    System.out.println("SMBPermissionWriter.writePermissions unchanged shareName="+firstShareName);
                    return RESULT_CODE_UNCHANGED;
                }

                // Write over existing file
                outputFile.delete();
                tempFile.renameTo(outputFile);

                System.out.println("SMBPermissionWriter.writePermissions wrote new file shareName="+firstShareName);
                return RESULT_CODE_CHANGED;
            }
            catch(Exception e)
            {
                // Any exception, including failure to open the temp file, gives FAILED, and the
                // caller then sends no notification.
                e.printStackTrace();
                return RESULT_CODE_FAILED;
            }
        }
    }

    // Each conf entry occupies a single line, so line breaks cannot be part of a value
    private static String configValue(String value)
    {
        // Null is returned as is, and StringBuffer.append then writes it as the text "null".
        if (value == null)
            return null;
        // Strips CR and LF anywhere in the value, e.g. "a\r\nb" becomes "ab".
        return value.replaceAll("[\\r\\n]", "");
    }

    /**
     * Returns null for anything that is not type 11. Otherwise it returns the first type-14 device
     * on the same node whose location string is a leading prefix of the folder's location, e.g.
     * "/mnt/d1" for "/mnt/d1/photos".
     */
    private static DeviceItem getParentDrive(DeviceItem childFolder)
    {
        // only consider folders
        if(childFolder.getType().intValue()!=11)
            return null;

        String childLocation = childFolder.getLocationStr();
        NodeItem parentNode = childFolder.getNode();

        List allDevices = parentNode.getDeviceItems();

        for(int i=0;i<allDevices.size(); i++)
        {
            DeviceItem deviceData = (DeviceItem)allDevices.get(i);
            if(deviceData.getType().intValue() != 14)
            {
                // only consider disk drives
                continue;
            }
            if(deviceData.getNode() != parentNode)
            {
                // does not belong to the folder's node
                continue;
            }
            String possibleParentLocation = deviceData.getLocationStr();
            // A shorter location cannot contain the drive's full location, and the check also
            // keeps the substring call below within range.
            if(childLocation.length() < possibleParentLocation.length())
            {
                // too short to be a parent
                continue;
            }
            String truncatedChildStr = childLocation.substring(0, possibleParentLocation.length());
            if (possibleParentLocation.equals(truncatedChildStr))
            {
                // matches => parent found
                return deviceData;
            }
        }
        return null;
    }

    /**
     * Returns true, meaning skip the grant, only when all three hold: the folder has a parent
     * drive, the grant has direct permission 0, and the grant's user is not the owner of the
     * drive's node. Example: user U owns folder F on a drive whose node owner is V, so U's grant
     * is skipped. If U were V, the grant would be kept.
     */
    private static boolean ignoreDueToParentalOwnership(GrantItem folderGrantData)
    {
        DeviceItem driveDeviceData = getParentDrive(folderGrantData.getDeviceItem());
        if(driveDeviceData==null)
            return false;
        // has no parent drive

        if(!isOwner(folderGrantData))
            return false;
        // only owner gets ownership-override

        if(driveDeviceData.getNode().getOwner().equals(folderGrantData.getUserItem()))
            return false;
        // owner of drive overrides owner of folder

        return true;
    }

    /**
     * Asks AuthorizationUtil whether the user has the general owner permission on the device.
     */
    private static boolean isOwner(DeviceItem deviceData, UserItem userData)
    {
        return AuthorizationUtil.isPermissionEnabled(userData, deviceData, AuthorizationUtil.PERMISSION_INDEX_GENERAL_OWNER);
    }


    private static boolean isOwner(GrantItem grantData)
    {
        // Checks permission index 0 on the grant itself through isPermissionDirectlyEnabled, and
        // ignoreDueToParentalOwnership treats it as ownership.
        return AuthorizationUtil.isPermissionDirectlyEnabled(grantData, 0);
    }

    /**
     * Read-only unless the folder read-and-write permission is enabled for the grant.
     */
    private static boolean isReadOnly(GrantItem grantData)
    {
        boolean isWriteEnabled = AuthorizationUtil.isPermissionEnabled(grantData, AuthorizationUtil.PERMISSION_INDEX_FOLDER_READ_AND_WRITE);
        return isWriteEnabled==false;
    }

    /**
     * Returns -1 for a missing file. Otherwise the hash is the int sum of each signed byte times
     * its index, e.g. bytes {65, 66} give 0·65 + 1·66 = 66. Sums beyond the int range wrap around.
     */
    private static int getFileHashCode(File file) throws Exception
    {
        if (!file.exists())
            return -1;
        FileInputStream fis = new FileInputStream(file);
        // The whole file is read into one array sized from its reported length.
        int len = (int)file.length();
        byte data[] = new byte[len];
        int index = 0;
        try
        {
            while(true)
            {
                // Loops because a single read may return fewer bytes than asked for. It stops at
                // end of stream or once the array is full.
                int count = fis.read(data, index, len-index);
                if(count==-1)
                    break;
                index+=count;
                if(index==len)
                    break;
            }
        }
        finally
        {
            fis.close();
        }
        // A short read throws here, and writePermissions turns the exception into
        // RESULT_CODE_FAILED.
        if(index!=len)
            throw new Exception("Could not read data");

        int hash=0;
        for(int i=0; i<data.length; i++)
        {
            byte dataByte = data[i];
            hash+=dataByte*i;
        }
        return hash;
    }
}
