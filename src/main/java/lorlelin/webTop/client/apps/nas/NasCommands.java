/*
 * Holds the numeric codes exchanged with the NAS over UDP and over TCP port 1647, and runs the
 * close handshake on an already open TCP stream pair. Each code travels as one four-byte
 * big-endian int through DataOutputStream.writeInt and DataInputStream.readInt. doClose is the
 * side that starts closing: it sends the request code and then blocks for the reply. waitForClose
 * is the other side: it reads the request and answers through respondToCloseCommand.
 */
package lorlelin.webTop.client.apps.nas;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NasCommands {
    public static final int NAS_TCP_PORT = 1647;

    //UDP commands

    public static final int COMMAND_CODE_UDP_SOCKET_NOTIFY_IP = 20;
    public static final int COMMAND_CODE_UDP_REGISTER = 30;

    //TCP commands
    public static final int COMMAND_CODE_TCP_NOTIFY_IP = 21;  //response to UDP_SOCKET_NOTIFY_IP
    public static final int COMMAND_REQUEST_DIR_LIST = 40;  //request the folder names
    public static final int COMMAND_RESPONSE_DIR_LIST = 41;  //the response with folder names
    public static final int COMMAND_REQUEST_DO_REGISTER = 42;
    public static final int COMMAND_RESPONSE_DO_REGISTER_SUCCESS = 43;  //the NAS registration was successful
    public static final int COMMAND_RESPONSE_DO_REGISTER_FAIL = 44; //the NAS registration failed


    /**
     * The two close codes are private, so other classes reach them only through the close methods
     * and isCloseCommand.
     */
    private static final int COMMAND_CODE_TCP_REQUEST_CLOSE = 10;
    private static final int COMMAND_CODE_TCP_RESPONSE_CLOSE = 11;

    public static final int COMMAND_REQUEST_NAS_STATUS = 50;
    public static final int COMMAND_RESPONSE_NAS_STATUS_READY = 51;
    public static final int COMMAND_RESPONSE_NAS_STATUS_REGISTRATION_IN_PROGRESS = 52;
    public static final int COMMAND_RESPONSE_NAS_STATUS_VERSION_UPDATE_IN_PROGRESS = 53;
    public static final int COMMAND_RESPONSE_NAS_STATUS_WAN_ERROR = 54;

    public static final int COMMAND_REQUEST_APPLICATION_ID = 60;
    public static final int COMMAND_RESPONSE_APPLICATION_ID = 61;


    //////////// Methods ///////////////////////////////////

    public static void doClose(DataInputStream dis, DataOutputStream dos) throws Exception {
        dos.writeInt(COMMAND_CODE_TCP_REQUEST_CLOSE);

        int responseCode = dis.readInt();
        // A mismatched reply is only printed, and doClose returns normally in either case.
        if (responseCode != COMMAND_CODE_TCP_RESPONSE_CLOSE)
            System.out.println("Expected close command but got: " + responseCode);

    }

    public static boolean isCloseCommand(int commandID) {
        return commandID == COMMAND_CODE_TCP_REQUEST_CLOSE;
    }


    public static void waitForClose(DataInputStream dis, DataOutputStream dos) throws Exception {
        int command = dis.readInt();
        // Any other code, for example 40, throws before a reply is written, so nothing is sent
        // back.
        if (!isCloseCommand(command))
            throw new Exception("Bad Command");

        respondToCloseCommand(dos);
    }

    public static void respondToCloseCommand(DataOutputStream dos) throws Exception {
        dos.writeInt(COMMAND_CODE_TCP_RESPONSE_CLOSE);
    }
}
