/*
 * Registers a client machine as a node for a user and answers in a binary int format. The request
 * is authenticated by username and password, with a retry that treats the password as a hash. The
 * drive-letter string and the optional documents and desktop directories become two parallel lists
 * of folder display names and paths. DatabaseAction.insertNode stores the node with these lists.
 * The reply is a single negative int on failure (-1 for authentication, -2 for insertion), or 1
 * followed by the new node ID.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.LocalFolderUtil;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.UserItemQueries;

public class AddNode extends HttpServlet {

    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response)
        throws ServletException, IOException {
        // GET and POST share one handler, so the parameters may come from the query string or the
        // form body.
        doGet(request, response);
    }
    
    /**
     * An error reply carries just the code as one int, and the client tells it from success by the
     * first int being negative rather than 1.
     */
    private void respondError(final int errorCode,
                              final HttpServletResponse response) throws IOException {
        ServletBinaryResponse servletDataStream =
            new ServletBinaryResponse(response);
        DataOutputStream dos = servletDataStream.getDataOutputStream();
        dos.writeInt(errorCode);
        servletDataStream.close();
    }

    public void doGet(final HttpServletRequest request,
                      final HttpServletResponse response)
        throws ServletException, IOException {
        // username, password, nodename and the two directories default to null. Only the
        // directories are null-checked before decoding.
        String username = RequestParams.getParameterString("username", null, request);
        String password = RequestParams.getParameterString("password", null, request);
        String nodename = RequestParams.getParameterString("nodename", null, request);
        // With no drives parameter the node gets one folder, "c Drive" with path "c:".
        String driveLetters = RequestParams.getParameterString("drives", "c", request);
        String myDocsDir = RequestParams.getParameterString("myDocsDir", null, request);
        String deskDir = RequestParams.getParameterString("deskDir", null, request);
        System.out.println("AddNode: myDocsDir=" + myDocsDir);
        System.out.println("AddNode: deskDir  =" + deskDir);

        username = StringFunctions.urlDecode(username);
        password = StringFunctions.urlDecode(password);
        nodename = StringFunctions.urlDecode(nodename);
        if (myDocsDir != null)
            myDocsDir = StringFunctions.urlDecode(myDocsDir);
        if (deskDir != null)
            deskDir = StringFunctions.urlDecode(deskDir);
        
        System.out.println("AddNode: myDocsDir=" + myDocsDir);
        System.out.println("AddNode: deskDir  =" + deskDir);
        
        // A literal "%20" still present after decoding becomes a space, so "My%20PC" ends up as
        // "My PC".
        nodename = StringFunctions.replaceAll(nodename, "%20", " ");
        int userItemID = UserItemQueries.getUserItemID(username, password);
        // on -4, retry treating the given password as a password hash
        if (userItemID == -4) {
            userItemID = UserItemQueries.getUserItemIDWithPWHash(username, password);
        }

        // Any negative ID, from the first lookup or the hash retry, is answered with -1 and no
        // node is created.
        if (userItemID < 0) {
            respondError(-1, response);
            return;
        }
        
        // isDesktop is always true for nodes registered here. Only the camera flag depends on the
        // input.
        boolean isDesktop = true;
        boolean isCamera = false;
        // A '9' anywhere marks the node as a camera, and the code then drops the last character,
        // taking that '9' to be the final one. For example, "cd9" gives isCamera true and drives
        // "cd".
        if (driveLetters.indexOf('9') != -1) {
            isCamera = true;
            driveLetters = driveLetters.substring(0, driveLetters.length() - 1);
        }

        // The two extra slots leave room for the optional documents and desktop folders.
        StringVector folderNames = new StringVector(driveLetters.length() + 2);
        StringVector folderPaths = new StringVector(driveLetters.length() + 2);
        // Each character is one drive. For example, "cd" gives names "c Drive" and "d Drive" and
        // paths "c:" and "d:".
        for (int i = 0 ; i < driveLetters.length(); ++i) {
            char driveLetter = driveLetters.charAt(i);
            folderNames.add(driveLetter + " Drive");
            folderPaths.add(driveLetter + ":");
        }

        // Paths and names are always appended in pairs, so index i in one list matches index i in
        // the other when they reach insertNode.
        if (myDocsDir != null) {
            folderPaths.add(myDocsDir);
            String name = LocalFolderUtil.convertPathToDisplayName(myDocsDir);
            folderNames.add(name);
        }
        
        if (deskDir != null) {
            folderPaths.add(deskDir);
            String name = LocalFolderUtil.convertPathToDisplayName(deskDir);
            folderNames.add(name);
        }
            
        int nodeID =
            DatabaseAction.insertNode(userItemID,
                                 nodename,
                                 "",
                                 isCamera,
                                 isDesktop,
                                 folderNames.getArray(),
                                 folderPaths.getArray());

        // insertNode signals failure with -1, which is reported to the client as -2.
        if (nodeID == -1) {
            respondError(-2, response);
            return;
        }

        ServletBinaryResponse servletDataStream = new ServletBinaryResponse(response);
        DataOutputStream dos = servletDataStream.getDataOutputStream();
        int isOK = 1;   // anything but 0 ...
        // A success reply is exactly two ints: the status, then the new node ID.
        dos.writeInt(isOK);
        dos.writeInt(nodeID);
        servletDataStream.close();

    }
}
