/*
 * Fetches the user's nodes from the ServeNodeDataArray servlet, with URL-encoded credentials, and
 * decodes the binary reply into a Vector of NodeSummaryData. The reply is an int count, then for
 * each node an ID int, name and description strings, and a flags int. Returns null if nothing was
 * fetched or if decoding fails partway.
 */
package lorlelin.webTop.client.registration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.AuthenticationInfo;

public class NodeSummaryManager
{
    public static Vector getNodeSummaryVector(String serverUrl)
    {
        String username = AuthenticationInfo.getAuthenticatedUsername();
        String password = AuthenticationInfo.getAuthenticatedPassword();
        Vector nodeVector = new Vector(10, 10);

        String encodedUsername = StringFunctions.urlEncode(username);
        String encodedPassword = StringFunctions.urlEncode(password);

        String url = serverUrl +
                "servlet/lorlelin.webTop.server.registration.ServeNodeDataArray" +
                "?username=" + encodedUsername +
                "&password=" + encodedPassword;
        byte[] authData = UrlContentsFetcher.getContents(url);
        if (authData == null)
        {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(authData);
        DataInputStream dis = new DataInputStream(bis);
        try
        {
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
                NodeSummaryData node = new NodeSummaryData();
                node.setNodeID(dis.readInt());
                node.setName(dis.readUTF());
                node.setDescription(dis.readUTF());
                node.setFlags(dis.readInt());
                // Entries named exactly "Virtual Group Node" are still read, which keeps the
                // stream aligned, but they are left out of the result.
                if (!node.name.equals("Virtual Group Node"))
                {
                    nodeVector.addElement(node);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A read error discards the nodes collected so far rather than returning a partial
            // list.
            nodeVector = null;
        }

        return nodeVector;
    }
}
