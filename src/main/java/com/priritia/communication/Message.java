/*
 * Declares a packable message with a priority, a source and one or more destination ids, a message
 * id, named serializable attributes with typed helpers, a compression switch, a size, a received
 * time and a debug switch.
 */
package com.priritia.communication;

import com.priritia.util.performance.Packable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Message extends Packable {
	
    /**
     * A short priority level: high is 10, normal is 0 and low is -10.
     */
    public static final short PRIORITY_NORMAL = 0;
    public static final short PRIORITY_HIGH = 10;
    public static final short PRIORITY_LOW = -10;
    
    short getPriority ();
    
    void setPriority (short flag);
    
    public abstract void setDestinations (List destination);
    
    /**
     * A single-destination setter next to the list setter; the destinations are ParticipantId
     * values either way.
     */
    public abstract void setDestination (ParticipantId destination);
    
    public abstract ParticipantId getSource ();
    
    public abstract void setSource (ParticipantId source);
    /**
     * Returns a list of ParticipantId instances as destination`s
     */
    public abstract List getDestinations ();
    
    String getMessageId ();
    
    void setMessageId (String messageId);
    
    String debug ();
    
    void addAttribute (String name, Serializable val);
    
    void removeAttribute (String name);
    
    void removeAllAttributes ();
    
    Serializable getAttribute (String name);
    
    Set getAttributeNames ();
    
    Map getAttributes ();
    
    boolean attributeExists (String name);
    
    /**
     * Typed overloads for primitive values, paired with the typed getters below that read
     * attributes back by name.
     */
    void addAttribute (String name, int val);
    
    void addAttribute (String name, boolean val);
    
    void addAttribute (String name, long val);
    
    int getIntegerAttribute (String name);
    
    boolean getBooleanAttribute (String name);
    
    long getLongAttribute (String name);
    
    public String getStringAttribute (String name);
    
    /**
     * A one-way switch in this interface: there is a query for it but no call to enable
     * compression again.
     */
    public void disableCompression ();
    
    public boolean isCompressionDisabled ();
    
    public int getMessageSize ();
    
	public long getReceivedTime ();
	
	public void setReceivedTime (long time);
	
	void setDebug (boolean value);
	
}
