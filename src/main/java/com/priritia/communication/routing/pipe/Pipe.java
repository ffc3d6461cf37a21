package com.priritia.communication.routing.pipe;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;

import java.io.Serializable;

/**
 * A Pipe represents a channel between two points in a network.
 */
public interface Pipe extends Serializable {
	/**
	 * getPipeType returns one of these four values.
	 */
	public static final int TYPE_TCP_DIRECT = 1;
	public static final int TYPE_UDP_TRAVERSAL = 2;
	public static final int TYPE_TCP_RELAY = 3;
	public static final int TYPE_HTTP_RELAY = 4;
	
	/**
	 * Return pipe type defined in the Pipe class
	 */
	public int getPipeType();
	
    /**
     * Return short description for the pipe
     */
    public String getDescription();
    
	/**
     * Returns the remote routing agent id which is on the other side of the pipe
     */
    public RoutingAgentId getRemoteRoutingAgentId();
    
	/**
     * Add PipeListener to the pipe
     */
    public void addPipeListener(PipeListener pipeListener);
    
    /**
     * Remove PipeListener
     */
    public void removePipeListener(PipeListener pipeListener);
    
    /**
     * Send message to the target pipe destination.
     */
    public void sendMessage(Message message);

    /**
     * Close this pipe.
     */
    public void close();
    
    public int getCloseEvent();
    public void setCloseEvent(int pipeCloseEvent);
}
