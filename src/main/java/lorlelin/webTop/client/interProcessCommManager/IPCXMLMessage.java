/*
 * Builds, reads and serializes the XML messages that the router and test clients exchange. A
 * message starts from an empty root, from source, destination and action pieces, or from a parsed
 * string. addMessagePiece appends pieces, getMessagePiece reads the first element with a given
 * name, and typed overloads convert values to and from text. toString serializes the document
 * without an XML declaration, and two static helpers map bytes to chars and back.
 */
package lorlelin.webTop.client.interProcessCommManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps a DOM document whose root is PRIRITIA_IPC_MESSAGE. Each piece is a child element with an
 * attribute of the same name that holds the value.
 */
public class IPCXMLMessage {

    /**
     * Null when document creation or parsing failed; every method that reads or adds pieces then
     * throws NullPointerException.
     */
    private Document message;

    //document element
    public static final String XML_IPC_MESSAGE_TAG_NAME_DOCUMENT_ELEMENT = "PRIRITIA_IPC_MESSAGE";

    //message tags
    public static final String XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID = "SOURCE_ID";
    public static final String XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID = "DESTINATION_ID";
    public static final String XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_ACTION = "ACTION";
    public static final String XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_CHANNEL_ID = "CHANNEL_ID";
    public static final String XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_TRUE_FALSE = "TRUE_OR_FALSE";
    public static final String XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_BYTE_BLOB = "BYTE_BLOB";

    //message request and response identifiers
    public static final String XML_IPC_REQUEST_SHUTDOWN_IMMEDIATELY = "ShutdownImmediately";
    public static final String XML_IPC_REQUEST_CONNECTION_WITH_ROUTER = "MayIConnectWithTheRouterPlease";
    public static final String XML_IPC_REQUEST_DISCONNECTION_FROM_ROUTER = "PleaseDisconnectMeFromTheRouter";
    public static final String XML_IPC_RESPONSE_CONNECTION_WITH_ROUTER = "YouMayNowConnect";
    public static final String XML_IPC_REQUEST_HAS_THIS_CHANNEL_CONNECTED = "INeedThe411OnThisChannel";
    public static final String XML_IPC_RESPONSE_HAS_THIS_CHANNEL_CONNECTED = "HereIsThe411OnThatChannel";
    public static final String XML_IPC_SEND_GENERIC_BYTE_BLOB = "HereIsAGenericByteBlob";

    //a tag name/value pair
    public class MessagePiece {
        public String TagName;
        public String TagValue;
    }

    public IPCXMLMessage() {
        message = createXMLMessage();
    }

    public IPCXMLMessage(String sourceID, String destinationID, String action) {
        message = createXMLMessage();
        addMessagePiece(XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID,sourceID);
        addMessagePiece(XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID,destinationID);
        addMessagePiece(XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_ACTION,action);
    }

    /**
     * If the text does not parse, the message is left null.
     */
    public IPCXMLMessage(String messageIn) {
        message = stringToXMLIPCMessage(messageIn);
        
    }

    /**
     * Builds an empty message first, then replaces it with the parsed document, or with null on
     * any exception. The string is encoded as UTF-8 bytes before parsing, so the parser decodes it
     * as UTF-8.
     */
    public Document stringToXMLIPCMessage(String messageString) {
        Document messageDocument = createXMLMessage();
        DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
        //refuse DOCTYPE declarations so no external entities get resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
        }
        factory.setExpandEntityReferences(false);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(messageString
                    .getBytes("UTF-8"));

            DocumentBuilder builder = factory.newDocumentBuilder();

            BufferedInputStream bis = new BufferedInputStream(bais);

            messageDocument = builder.parse(bis);

        } catch (Exception e) {
        	System.out.println("IPCXMLMessage: unable to parse message string into a document");
        	messageDocument = null;
        }

        return messageDocument;
    }


    /**
     * Returns a document holding only the empty PRIRITIA_IPC_MESSAGE root, or null if the factory
     * or builder fails. insertBefore with a null reference appends the root as the only child.
     */
    public Document createXMLMessage() {
        //build XML message
        DocumentBuilderFactory factory = null;
        try {
            factory = DocumentBuilderFactory.
                newInstance();
        } catch(Throwable t) {
            System.out.println("IPCXMLMessage.createXMLMessage ERROR in creating factory (called up from native thread)");
            return null;
        }
        Document doc = null;
        try {
            DocumentBuilder builder =
                factory.newDocumentBuilder();

            doc =
                builder.newDocument();

            Element documentElement = doc.createElement(XML_IPC_MESSAGE_TAG_NAME_DOCUMENT_ELEMENT);
            doc.insertBefore(documentElement, null);
        } catch(Exception e) {
        	System.out.println("IPCXMLMessage: failed to create XML IPC message");
            doc = null;
        }

        return doc;
    }

    /**
     * The int and long overloads store decimal text, and the boolean overload stores "true" or
     * "false".
     */
    public void addMessagePiece(String pieceName, int pieceValue) {
        addMessagePiece(pieceName, Integer.toString(pieceValue));
    }

    public void addMessagePiece(String pieceName, long pieceValue) {
        addMessagePiece(pieceName, Long.toString(pieceValue));
    }

    public void addMessagePiece(String pieceName, boolean pieceValue) {
        addMessagePiece(pieceName, Boolean.toString(pieceValue));
    }


    /**
     * Each call appends a new element, so repeated names are kept. Reads return the first one, so
     * adding ACTION twice leaves the first value visible.
     */
    public void addMessagePiece(String pieceName, String pieceValue) {
        Element documentElement = message.getDocumentElement();

        Element sourceIDElement =
            message.createElement(pieceName);

        sourceIDElement.setAttribute(pieceName, pieceValue);

        documentElement.appendChild(sourceIDElement);
    }
    
    /**
     * Returns the default when the piece is missing or is not a decimal int; "12" gives 12 and
     * "abc" gives the default.
     */
    public int getMessagePiece(String pieceName, int defaultValue) {
    	String result = getMessagePiece(pieceName);
    	if(result == null) {
    		return defaultValue;
    	}
    	
    	try {
	    	return Integer.parseInt(result);
    	} catch(Exception e) {
    		return defaultValue;
    	}
    }

    /**
     * Boolean.valueOf does not throw, so the default applies only to a missing piece; any text
     * other than "true" gives false.
     */
    public boolean getMessagePiece(String pieceName, boolean defaultValue) {
    	String resultStr = getMessagePiece(pieceName);
    	if(resultStr == null) {
    		return defaultValue;
    	}
    	
    	try {
    		return Boolean.valueOf(resultStr).booleanValue();
    	} catch(Exception e) {
    		return defaultValue;
    	}
    }
    
    public String getAction() {
    	return getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_ACTION);
    }
    
    public String getSourceID() {
    	return getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID);
    }

    public String getDestinationID() {
    	return getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_DESTINATION_ID);
    }

    /**
     * getElementsByTagName searches the whole document in document order, so the first element
     * with that name wins. Returns null when no element has the name.
     */
    public String getMessagePiece(String pieceName) {
        String returnValue = null;

        NodeList elements = message.getElementsByTagName(pieceName);

        if (elements.getLength() < 1) {
            returnValue = null;
        } else {
            Element element = (Element) elements.item(0);

            NamedNodeMap attributeMap = element.getAttributes();
            Node attribute = attributeMap.getNamedItem(pieceName);
            returnValue = attribute.getNodeValue();
        }

        return returnValue;
    }

    /**
     * Runs an identity transform into a string. Errors from the transformer are printed rather
     * than thrown.
     */
    public String toString() {
        StringWriter  sw = new StringWriter();
        DOMSource     domSource = new DOMSource(message);
        StreamResult  streamResult = new StreamResult( sw );
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer  serializer = null;

        try {
            serializer = tf.newTransformer();
        }catch(Exception e) {
            e.printStackTrace();
        }
        serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        try {
            serializer.transform(domSource, streamResult);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return new String(sw.getBuffer());
    }

    /**
     * Treats each byte as unsigned 0 to 255 and adds 0x2A00, so byte -1 becomes 255 and then char
     * 0x2AFF. The output is the same length as the input, and null gives null.
     */
    public static String convertToString(byte[] data){
        if (data == null)
            return null;

        int size = data.length;
        StringBuffer result = new StringBuffer(size);
        int offset = 0x2A00;
        for (int i = 0; i < size; i++) {
            int val = data[i];
            if (val < 0)
                val += 256;
            result.append((char)(val + offset));
        }
        return result.toString();
    }

    /**
     * Convert the specified String into a byte array
     */
    public static byte[] convertToByteArray(String str){
        if (str == null)
            return null;

        int size = str.length();
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            int val = str.charAt(i) & 0xFF;
            result[i] = (byte)val;
        }
        return result;
    }


    /**
     * Manual check that adds a source ID, reads it back, and serializes the message.
     */
    public static void main(String[] args) {
        IPCXMLMessage xmlIPCMessage = new IPCXMLMessage();

            xmlIPCMessage.addMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID,"F\ufffd\ufffd\ufffdRE\u8a9eD");

        String test1 = xmlIPCMessage.getMessagePiece(IPCXMLMessage.XML_IPC_MESSAGE_TAG_AND_PROPERTY_NAME_SOURCE_ID);


        String test3 = xmlIPCMessage.toString();
        int unusedValue = 1;
    }
}
