/*
 * Registers this client node with a server and stores the returned connection settings locally.
 * registerNode sends the user's credentials and node ID to a registration servlet and decodes the
 * binary reply into the fields below. The save methods then copy those fields into the alliance
 * registry, the user properties, the user app communicator, the webtop properties or a NAS file,
 * so they should run only after registerNode has returned true. Messages are Java-serialized, and
 * are read back through a stream that only accepts a limited set of classes.
 */
package lorlelin.webTop.client.registration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import com.priritia.communication.routing.pipe.MessageObjectInputStream;

import lorlelin.service.b.Message;
import lorlelin.service.internal.InternalMessage;
import lorlelin.util.b.IntVector;
import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.ClientPropertyFile;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.apps.main.UserAppCommunicator;
import lorlelin.webTop.client.apps.nas.NASApp;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui3.registrationWizard.UserCreatePanel;
import lorlelin.webTop.client.AuthenticationInfo;

public class NodeRegistration
{
    /**
     * The servlet path is appended straight after this value, so it needs its own trailing
     * separator.
     */
    String serverURL;

    // information needed to register this user node: IDs, code, service entities
    long nodeID;
    long userItemID;
    int connectionID;
    int canID;
    int canUserTypeID;
    int authCode;
    int keyID;
    String serverName;
    int serverPort;
    String allianceID;  // an empty string indicates no alliance
    /**
     * Each version number and its message are filled only when the reply carries a non-empty
     * message block; otherwise they keep their earlier values.
     */
    int nodeMessageVersionNumber;
    Message nodeMessage;
    int userMessageVersionNumber;
    Message userMessage;

    public NodeRegistration(String serverURL)
    {
        this.serverURL = serverURL;
    }

    public boolean registerNode(int nodeID)
    {
        // Credentials come from the already authenticated session, so this overload relies on a
        // prior login.
        long userItemID = AuthenticationInfo.getAuthenticatedUserItemID();
        String username = AuthenticationInfo.getAuthenticatedUsername();
        String password = AuthenticationInfo.getAuthenticatedPassword();

        return registerNode(nodeID, userItemID, username, password);
    }

    public boolean registerNode(long nodeID, long userItemID, String username, String password)
    {
        this.nodeID = nodeID;
        this.userItemID = userItemID;
        String encodedUsername = StringFunctions.urlEncode(username);
        String encodedPassword = StringFunctions.urlEncode(password);

        // Username and password are URL-encoded so that characters such as '&' or '=' cannot break
        // the query string.
        String url = serverURL +
                "servlet/lorlelin.webTop.server.registration.RegisterSingleNode" +
                "?username=" + encodedUsername +
                "&password=" + encodedPassword +
                "&nodeID=" + nodeID;
        byte[] authData = UrlContentsFetcher.getContents(url);
        System.out.println("Data Length: " + (authData == null ? -1 : authData.length));
        // A missing or empty reply is a failure, and no field is changed.
        if (authData == null || authData.length == 0)
        {
            return false;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(authData));
        try
        {
            // The reply is read strictly in the order the servlet writes it: success flag, five
            // ints, server name, port, two message blocks, alliance ID. Any change to that order
            // must be made on both sides.
            boolean isSuccessful = dis.readBoolean();
            if (!isSuccessful)
            {
                return false;
            }
            // Fields are set as they are read, so a failure further on leaves earlier fields
            // updated while the method returns false.
            connectionID = dis.readInt();
            canID = dis.readInt();
            canUserTypeID = dis.readInt();
            authCode = dis.readInt();
            keyID = dis.readInt();
            serverName = dis.readUTF();
            serverPort = dis.readInt();

            int messageSize = dis.readInt();
            System.out.println("Processing registration node message of size " + messageSize);
            // A version int follows only when the size is positive. For example, a size of 0 means
            // the next int read is already the user message size.
            if (messageSize > 0)
            {
                nodeMessageVersionNumber = dis.readInt();
                byte[] binaryMessage = new byte[messageSize];
                dis.read(binaryMessage, 0, messageSize);
                // A message that cannot be decoded becomes null here without failing the
                // registration.
                nodeMessage = getMessageFromBinary(binaryMessage);
            }

            messageSize = dis.readInt();
            System.out.println("Processing registration user message of size " + messageSize);
            if (messageSize > 0)
            {
                userMessageVersionNumber = dis.readInt();
                byte[] binaryMessage = new byte[messageSize];
                dis.read(binaryMessage, 0, messageSize);
                userMessage = getMessageFromBinary(binaryMessage);
            }

            // The alliance ID is read even when it is empty; an empty string means no alliance.
            allianceID = dis.readUTF();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveAllResults()
    {
                                        boolean result = true;
        // '&=' does not short-circuit, so every save step runs even after an earlier one fails,
        // and the result is true only if all three succeed.
        result &= saveAllianceInRegistry();
                                        result &= saveWebtopProperties();
        result &= saveUserMessage();
        return result;
    }

    public boolean saveAllianceInRegistry()
    {
        // With no alliance there is nothing to store, which counts as success.
        if (allianceID == null || allianceID.length() == 0)
        {
            return true;
        }

        UserCreatePanel.setAllianceIDInRegistry(allianceID);
        return true;
    }
                                    
    public boolean saveNodeMessageForNAS()
    {
        File file = new File(NASApp.systemRootDir);
        if (!file.exists())
        {
            file.mkdirs();
        }

        try
        {
            String fileName = NASApp.nodeMessageFileStr;
            FileOutputStream fos = new FileOutputStream(fileName);
            ObjectOutputStream dos = new ObjectOutputStream(fos);
            // Narrowing keeps only the low 32 bits, e.g. node ID 4294967297 is written as 1.
            dos.writeInt((int)nodeID);
            dos.writeInt(nodeMessageVersionNumber);
            // The file layout is node ID, version, then the serialized message; whoever reads it
            // must follow the same order.
            dos.writeObject(nodeMessage);
            dos.close();
            fos.close();
            return true;
        }
        catch (IOException e)
        {
            System.out.println("SaveMessage: ERROR: Exception thrown " + e);
            e.printStackTrace();
            return false;
        }
    }

    public boolean saveUserMessage()
    {
        // Only the application directory is prepared; the user message itself is not written.
        createMessageDirectoryIfNeeded();
        System.out.println("   User Message is no longer saved during registration"); // no longer necessary to save the user message now
        return true;
    }

    public static void createMessageDirectoryIfNeeded()
    {
        File file = new File(AppRegistry.getApplicationDirectoryStr());
        if (!file.exists())
        {
            file.mkdirs();
        }
    }

    public boolean saveWebtopPropertiesDirectly()
    {
        WebtopProperties webtopProperties = WebtopProperties.getWebtopProperties();
        // Unlike saveWebtopProperties, this writes the values straight into the shared
        // WebtopProperties instance rather than going through the user app communicator.
        webtopProperties.setNodeID((int)nodeID); // todo: cast from long to int
        webtopProperties.setConnectionServerName(serverName);
        webtopProperties.setConnectionServerPort(serverPort);
        webtopProperties.setAuthCode(authCode);
        webtopProperties.setConnectionID(connectionID);
        webtopProperties.setKeyID(keyID);
        webtopProperties.setCanUserTypeID(canUserTypeID);
        webtopProperties.setCanID(canID);
        // An empty alliance leaves any alliance already stored in the properties unchanged.
        if (allianceID != null && allianceID.length() > 0)
        {
            webtopProperties.setAlliance(allianceID);

        }
        // Only the result of writing the file is returned; the setters above report nothing.
        return webtopProperties.commitToFile();
    }

    public boolean saveWebtopProperties()
    {
                    // SAVE the user item id
                    ClientPropertyFile userProperties = MainUserApp.getSingleton().getUserProperties();
                    // The result of committing the user properties is ignored, so only the
                    // communicator call decides what this method returns.
                    userProperties.setUserItemID((int) userItemID);
                    userProperties.commitToFile();
        
        // The node message is passed in serialized form; if serialization fails, null is passed in
        // its place.
        return UserAppCommunicator.getSingleton().doRegistration(
                    (int)nodeID, // todo: potential problem here with casting from long to int
                        connectionID,
                        canID,
                        canUserTypeID,
                        authCode,
                        keyID,
                        serverName,
                        serverPort,
                        allianceID,
                                            nodeMessageVersionNumber,
                                            getMessageData(nodeMessage)
                                            );
    }

    public static byte[] getMessageData(Message message)
    {
        byte [] data = null;
        try
        {
            // 20480 is only the starting buffer capacity; ByteArrayOutputStream grows past it as
            // needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(20480);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(message);
            // Flushing pushes buffered object data into the byte stream before it is copied.
            oos.flush();
            data = bos.toByteArray();
            oos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returns null if serialization threw. A null message still serializes, as a null
        // reference.
        return data;
    }

    /**
     * Public counterpart of getMessageFromBinary with the same restricted class resolution, but it
     * catches every exception and returns null on any failure.
     */
    public static Message getMessage(byte [] messageData)
    {
        Message message = null;
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(messageData);
            ObjectInputStream ois = new RegistrationMessageInputStream(bis);
            message = (Message) ois.readObject();
            ois.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return message;
    }

    private static Message getMessageFromBinary(byte[] messageData)
    {
        Message message = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(messageData);
            ObjectInputStream ois = new RegistrationMessageInputStream(in) ;
            // A class refused by resolveClass ends up in the ClassNotFoundException branch, and
            // null is returned.
            message = (Message) ois.readObject() ;
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return message;

    }

    /**
     * Reads a message as the registration servlet writes it: an InternalMessage with its IntVector,
     * and what MessageObjectInputStream lets through (java and com.priritia classes, arrays of them
     * or of primitives). Any other class is refused with ClassNotFoundException.
     */
    private static class RegistrationMessageInputStream extends MessageObjectInputStream
    {
        RegistrationMessageInputStream(InputStream in) throws IOException
        {
            super(in);
        }

        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
            // Names are matched exactly and resolved to the classes loaded with this code; every
            // other name is left to the parent stream's checks.
            if (desc.getName().equals(InternalMessage.class.getName()))
                return InternalMessage.class;
            if (desc.getName().equals(IntVector.class.getName()))
                return IntVector.class;
            return super.resolveClass(desc);
        }
    }
}
