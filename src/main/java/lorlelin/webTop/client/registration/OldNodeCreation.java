/*
 * Creates a node with a single query-string request to a separate add-node servlet. The request
 * carries the encoded credentials, the node name, the fixed drive letters and, when found, the
 * desktop and documents folders. It parses the XML reply into a NodeResponse, queues an
 * authorization change to the reply's participants on the work distributor, and returns the node
 * ID from the reply. It returns -1 only when no reply arrives.
 */
package lorlelin.webTop.client.registration;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.authorization.AuthorizationChange;
import com.priritia.util.XStreamUtil;
import com.priritia.util.concurrent.WorkDistributor;

import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.LocalFolderUtil;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.video.VideoDevice;

/**
 * Node creation for Priritia 4 servers
 */

public class OldNodeCreation
{
    public static int createNode(String nodeName, String serverURL)
    {
        String username = AuthenticationInfo.getAuthenticatedUsername();
        String password = AuthenticationInfo.getAuthenticatedPassword();
        return createNode(username, password, nodeName, serverURL);
    }

    public static int createNode(String username, String password, String nodename, String serverUrl)
    {
        // The drive letters are sent unencoded; they are single letters B to Z, plus a trailing
        // "9" when a video source exists. Example: fixed C: and D: with a camera give "CD9".
        String driveLetters = NodeCreation.getDriveLetters();
        if (VideoDevice.doesVideoSourceExist())
        {
            driveLetters += "9";
        }

        String encodedUsername = StringFunctions.urlEncode(username);
        String encodedPassword = StringFunctions.urlEncode(password);

        String encodedNodename = StringFunctions.urlEncode(nodename);

        String url = serverUrl +
                "servlet/lorlelin.webTop.server.registration.Priritia4AddNode" +
                "?username=" + encodedUsername +
                "&password=" + encodedPassword +
                "&nodename=" + encodedNodename +
                "&drives=" + driveLetters;


        String desktopPath = LocalFolderUtil.getDesktopDirectory();
        String myDocs = LocalFolderUtil.getMyDocumentsDirectory();

        // Each folder parameter is added only when LocalFolderUtil returned that folder.
        if (desktopPath != null)
        {
            url += "&deskDir=" + StringFunctions.urlEncode(desktopPath);
        }

        if (myDocs != null)
        {
            url += "&myDocsDir=" + StringFunctions.urlEncode(myDocs);
        }

        // log the URL without the password part
        int start = url.indexOf("&password=");
        // Cuts from "&password=" up to "&nodename=", so the log keeps the username, node name,
        // drives and folders but not the password. If either marker is missing, nothing is logged.
        int start2 = url.indexOf("&nodename=");
        if (start != -1 && start2 != -1)
        {
            System.out.println("Creating Node: " + url.substring(0, start) + url.substring(start2, url.length()));
        }

        byte[] authData = UrlContentsFetcher.getContents(url);
        if (authData == null)
        {
            return -1;
        }
        System.out.println("Data Length: " + (authData == null ? -1 : authData.length));
        // The respond code is not examined on this path; the change is queued and getNodeId is
        // returned, whatever the reply holds.
        final NodeResponse nodeResponse = (NodeResponse) XStreamUtil.fromXML(new String(authData));
        final String description = "New node added.";
        final AuthorizationChange change = new AuthorizationChange(1, description);
        Runnable work = new Runnable()
        {
            public void run()
            {
                AuthorizationUtil.sendAuthorizationChange(change, nodeResponse.getNotificationParticipants());
            }
        };
        // Queued for background delivery, so the node ID is returned without waiting for the
        // notification.
        WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
        return (nodeResponse.getNodeId());
    }
}
