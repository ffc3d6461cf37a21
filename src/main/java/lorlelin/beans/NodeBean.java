package lorlelin.beans;

import java.util.HashSet;
import java.util.Set;

/**
 * Plain holder. All the long ids, authCode, flags and versionNumber read 0 until set.
 */
public class NodeBean {
	
    private long nodeId;
    private String name;
    private String description;
    private long versionNumber;
    private long connectionId;
    private long authCode;
    private long ownerId;
    private long flags;
    private long connectedUserItemId;
    /**
     * Stored as raw text. Nothing here parses or checks it.
     */
    private String attributesXML;
    /**
     * A raw Set. The element type is not enforced, so callers must agree on what devices holds.
     */
    private Set devices;
    
    /**
     * Starts devices as an empty HashSet, so getDevices on a new bean never returns null. A later
     * setDevices(null) removes that guarantee.
     */
    public NodeBean() {
        this.devices = new HashSet();
    }
    
    /**
     * @return Returns the attributesXML.
     */
    public String getAttributesXML() {
        return this.attributesXML;
    }
    
    /**
     * @param attributesXML The attributesXML to set.
     */
    public void setAttributesXML(String attributesXML) {
        this.attributesXML = attributesXML;
    }
    
    /**
     * @return Returns the connectedUserItemId.
     */
    public long getConnectedUserItemId() {
        return this.connectedUserItemId;
    }
    
    /**
     * @param connectedUserItemId The connectedUserItemId to set.
     */
    public void setConnectedUserItemId(long connectedUserItemId) {
        this.connectedUserItemId = connectedUserItemId;
    }
    
    /**
     * @return Returns the connectionId.
     */
    public long getConnectionId() {
        return this.connectionId;
    }
    
    /**
     * @param connectionId The connectionId to set.
     */
    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }
    
    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * @return Returns the flags.
     */
    public long getFlags() {
        return this.flags;
    }
    
    /**
     * @param flags The flags to set.
     */
    public void setFlags(long flags) {
        this.flags = flags;
    }
    
    /**
     * @return Returns the authCode.
     */
    public long getAuthCode() {
        return this.authCode;
    }
    
    /**
     * @param authCode The authCode to set.
     */
    public void setAuthCode(long authCode) {
        this.authCode = authCode;
    }
    
    /**
     * @return Returns the name.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return Returns the nodeId.
     */
    public long getNodeId() {
        return this.nodeId;
    }
    
    /**
     * @param nodeId The nodeId to set.
     */
    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }
    
    /**
     * @return Returns the ownerId.
     */
    public long getOwnerId() {
        return this.ownerId;
    }
    
    /**
     * @param ownerId The ownerId to set.
     */
    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }
    
    /**
     * @return Returns the versionNumber.
     */
    public long getVersionNumber() {
        return this.versionNumber;
    }
    
    /**
     * @param versionNumber The versionNumber to set.
     */
    public void setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * @return Returns the devices.
     */
    public Set getDevices() {
        // Returns the live set, not a copy. Adding or removing through it changes this node
        // directly.
        return this.devices;
    }
    
    /**
     * @param devices The devices to set.
     */
    public void setDevices(Set devices) {
        // Keeps the caller's set as it is, so later changes the caller makes to that set show up
        // here.
        this.devices = devices;
    }
}
