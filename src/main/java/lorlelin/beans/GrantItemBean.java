package lorlelin.beans;

/**
 * Unlike most beans here, this one does not extend StrutsObjectBean. All ids and status are
 * primitive longs that read 0 until set, so "missing" and 0 look the same.
 */
public class GrantItemBean {

    private long grantItemId;
    private long userItemId;
    private long deviceItemId;
    /**
     * Stored as raw text. Nothing here parses or checks it, so malformed XML passes through
     * unchanged.
     */
    private String attributesXML;
    private long status;
    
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
     * @return Returns the deviceItemId.
     */
    public long getDeviceItemId() {
        return this.deviceItemId;
    }
    
    /**
     * @param deviceItemId The deviceItemId to set.
     */
    public void setDeviceItemId(long deviceItemId) {
        this.deviceItemId = deviceItemId;
    }
    
    /**
     * @return Returns the grantItemId.
     */
    public long getGrantItemId() {
        return this.grantItemId;
    }
    
    /**
     * @param grantItemId The grantItemId to set.
     */
    public void setGrantItemId(long grantItemId) {
        this.grantItemId = grantItemId;
    }
    
    /**
     * @return Returns the status.
     */
    public long getStatus() {
        return this.status;
    }
    
    /**
     * @param status The status to set.
     */
    public void setStatus(long status) {
        this.status = status;
    }
    
    /**
     * @return Returns the userItemId.
     */
    public long getUserItemId() {
        return this.userItemId;
    }
    
    /**
     * @param userItemId The userItemId to set.
     */
    public void setUserItemId(long userItemId) {
        this.userItemId = userItemId;
    }
}
