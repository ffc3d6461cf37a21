/*
 * Swing window that acts as a test peer on its own named IPC channel. The constructor creates the
 * channel, listens on it, and shows the window. Every message read is printed as an HTML-style
 * summary. Clicking the window reads an image file, encodes its pixels as text, and posts them as
 * a byte-blob message addressed to "JavaFred" on the client's own channel.
 */
package lorlelin.webTop.client.interProcessCommManager;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import lorlelin.nativeCode.WindowsUtil2005;

public class IPCTestClient extends JFrame implements MouseListener,IPCChannelListener {
    String channelName;
    long channelAddress;
    /**
     * Static, so all instances share one counter and alternate destinations together.
     */
    static int sendCount = 0;

    BufferedImage myImage;
    public IPCTestClient(String channelNameIn) {
        super(channelNameIn);
        channelName = channelNameIn;
        addMouseListener(this);

        channelAddress = WindowsUtil2005.ipcChannelCreateNew(channelName, 1, 10000);

        WindowsUtil2005.ipcChannelAddListener(channelAddress, this);
        System.out.println(channelName + " listening to channel " + channelAddress);

        pack();
        setSize(500,300);
        setVisible(true);
    }

    /**
     * Synchronized so that messages delivered at the same time print whole. TRUE_OR_FALSE is shown
     * only when present, and any text other than "true" (in any letter case) prints as false.
     */
    public synchronized void dataReadFromChannel(IPCXMLMessage message) {
        String sourceID = message.
            getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID);

        String destinationID = message.
            getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID);

        String request = message.
            getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_ACTION);

        String trueFalse = message.
            getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_TRUE_FALSE);

        String misc = "";
        if(trueFalse != null) {
            misc = "<BR> " + Boolean.valueOf(trueFalse).booleanValue();
        }

        //debugging msg
        System.out.println("<HTML>" +
            "TO: " + destinationID +
            "<BR>" +
            "FROM: " + sourceID +
            "<BR>" +
            "MESSAGE: " + request +
            misc +
            "</HTML>");

    }

    /**
     * Writes each value as index, colon, lowercase hex and a comma, including a trailing comma;
     * {0xFF0000, 0x1} gives "0:ff0000,1:1,".
     */
    private String convertIntsToString(int[] ints) {
        StringBuffer string = new StringBuffer();
        for(int i = 0; i < ints.length; i++) {
            string.append(i + ":");
            string.append(Integer.toHexString(ints[i]));
            string.append(',');
        }
        return string.toString();
    }

    /**
     * The counter picks the destination: odd counts give "JavaPete" and even counts give
     * "JavaFred". The test message is then replaced by a channel query about "JavaPete", and
     * neither message is posted.
     */
    public void sendTestMessage() {
        sendCount++;
        String destination = "";
        if(sendCount%2 == 1) {
            destination = "JavaPete";
        } else {
            destination = "JavaFred";
        }
        //build a test message for the other test client
        IPCXMLMessage infoRequest = new IPCXMLMessage(
            channelName,
            destination,
            "TEST FROM CLIENT"
        );
        //build a channel query addressed to PririTiaService
        infoRequest = new IPCXMLMessage(
            channelName,
            "PririTiaService",
            IPCXMLMessage.XML_IPC_REQUEST_HAS_THIS_CHANNEL_CONNECTED
        );
        //add a xml piece specifically for what channel we're querying
        infoRequest.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_CHANNEL_ID,"JavaPete");
    }

    /**
     * Sends the pixels of one image to "JavaFred" as text in a BYTE_BLOB piece. If the file cannot
     * be read, the IOException is printed and nothing is sent.
     */
    public void sendMediumTestMessage() {
        try {
            BufferedImage image = ImageIO.read(new File("C:\\JavaFred.png"));

            IPCXMLMessage blobMessage = new IPCXMLMessage(
                channelName,
                "JavaFred",
                IPCXMLMessage.XML_IPC_SEND_GENERIC_BYTE_BLOB
            );
            // Passing null makes getRGB allocate width times height ints, read row by row; a
            // 100x50 image gives 5000 ARGB values.
            int[] imageBytes = image.getRGB(0,0,image.getWidth(),image.getHeight(),null,0,image.getWidth());

            String asText = convertIntsToString(imageBytes);

            blobMessage.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_BYTE_BLOB, asText);

            String wholeShebang = blobMessage.toString();
            int length = wholeShebang.length();

            WindowsUtil2005.ipcChannelPostData(
                channelAddress,
                blobMessage
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as sendMediumTestMessage, but reads a different image file.
     */
    public void sendBigTestMessage() {
    	try {
	        BufferedImage image = ImageIO.read(new File("C:\\JavaPete.png"));

	        IPCXMLMessage blobMessage = new IPCXMLMessage(
	            channelName,
	            "JavaFred",
	            IPCXMLMessage.XML_IPC_SEND_GENERIC_BYTE_BLOB
	        );
	        int[] imageBytes = image.getRGB(0,0,image.getWidth(),image.getHeight(),null,0,image.getWidth());

	        String asText = convertIntsToString(imageBytes);

	        blobMessage.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_BYTE_BLOB, asText);

	        String wholeShebang = blobMessage.toString();
	        int length = wholeShebang.length();

	        WindowsUtil2005.ipcChannelPostData(
	            channelAddress,
	            blobMessage
	        );
	    } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Button 1 sends the big message; any other button, including the middle one, sends the medium
	 * one.
	 */
	public void mouseClicked(MouseEvent e) {
        if(e.getButton() == MouseEvent.BUTTON1) {
        	sendBigTestMessage();
        } else {
            sendMediumTestMessage();
        }

	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
}
