/*
 * Builds a list of node descriptions from an XML document. readNodeInfos clears the shared static
 * list, then turns each element child of the root into a RegisteredNodeInfo by reading its nodeID,
 * nodeName, isCurrentlyConnected and isNAS attributes. Instances come only from that path, because
 * the constructor is private.
 */
package lorlelin.webTop.client.registration;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisteredNodeInfo {
    
    public static final String nodeKey = "node";
    public static final String nodeIDAttributeKey = "nodeID";
    public static final String nodeNameAttributeKey = "nodeName";
    public static final String isCuurentlyConnectedAttributeKey = "isCurrentlyConnected";
    public static final String isNASAttributeKey = "isNAS";
    
    private int nodeID = -1;
    private String name = null;
    private boolean isCurrentlyConnected = false;
    private boolean isNAS = false;
    
    public int getNodeID() { return nodeID; }
    public String getName() { return name; }
    public boolean getIsCurrentlyConnected() { return isCurrentlyConnected; }
    public boolean isNAS() { return isNAS; }
    
    /**
     * Shared by all callers and replaced wholesale on every readNodeInfos call; it starts with
     * room for 5 entries and grows by 5.
     */
    private static Vector registeredNodes = new Vector(5,5);
    
    /**
     * Delegates to the Element overload, passing the document's root element.
     */
    public static void readNodeInfos(Document doc) {
        Element rootElement = doc.getDocumentElement();
        readNodeInfos(rootElement);
    }
    
    public static void readNodeInfos(Element rootElement) {
        // Cleared before parsing, so if a later child throws, the list holds only the entries read
        // before it.
        registeredNodes.removeAllElements();
        
        NodeList children = rootElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Only element children are read; text, comments and other child nodes are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Every element child is read this way, whatever its tag name.
            Element element = (Element) node;
            RegisteredNodeInfo registeredNodeInfo = new RegisteredNodeInfo(element);
            registeredNodes.addElement(registeredNodeInfo);
        }
    }
    
    private RegisteredNodeInfo(Element nodeInfoElement) {
        
        String isCurrentlyConnectedStr = nodeInfoElement.getAttribute(isCuurentlyConnectedAttributeKey);
        // parseBoolean gives true only for "true" in any letter case; any other value, or an
        // absent attribute, gives false.
        this.isCurrentlyConnected = Boolean.parseBoolean(isCurrentlyConnectedStr);
        String isNASStr = nodeInfoElement.getAttribute(isNASAttributeKey);
        this.isNAS = Boolean.parseBoolean(isNASStr);
        
        String nodeIDStr = nodeInfoElement.getAttribute(nodeIDAttributeKey);
        // A nodeID that is not a valid int makes parseInt throw NumberFormatException, which
        // propagates out of readNodeInfos.
        this.nodeID = Integer.parseInt(nodeIDStr);
        String nodeNameStr = nodeInfoElement.getAttribute(nodeNameAttributeKey);
        this.name = nodeNameStr;
        System.out.println("Got nodeInfo: " + nodeID + ", " + nodeNameStr + ", " + isCurrentlyConnected);
    }
}
