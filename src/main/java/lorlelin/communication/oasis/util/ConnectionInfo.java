/*
 * Holds what a node needs to reach a peer: an address, a port, a symmetric flag, and an
 * incremental flag with its step size. Unless a constructor or setter supplies them, the fields
 * keep their defaults of an empty address, port -1, both flags false and step size -1. encode and
 * decode move all five fields through Data streams in one fixed order, so the two methods must be
 * changed together.
 */
package lorlelin.communication.oasis.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores information necessary for connection to other nodes.
 * 
 *
 */
public class ConnectionInfo
{
    private String address = "";

    private int port = -1;
    
    private boolean symmetric = false;
    
    /**
     * Incremental flag.
     */
    private boolean incremental = false;
    
    /**
     * Incremental step size.
     */
    private int incSize = -1;

    public ConnectionInfo()
    {
    	
    }
    
    /**
     * Sets only the address and port, so symmetric, incremental and incSize keep their defaults of
     * false, false and -1.
     */
    public ConnectionInfo(String address, int port)
    {
	this.address = address;
	this.port = port; 
    }
    
    public ConnectionInfo(String address, int port, boolean symmetric, boolean incremental, int incSize)
    {
	this.address = address;
	this.port = port;
	this.symmetric = symmetric;
	this.incremental = incremental;
	this.incSize = incSize;
    }
    
    public String getAddress()
    {
	return address;
    }
    
    public boolean isIncremental()
    {
        return incremental;
    }

    public int getIncSize()
    {
        return incSize;
    }

    public int getPort()
    {
	return port;
    }

    public boolean isSymmetric()
    {
        return symmetric;
    }

    public void setAddress(String address)
    {
	this.address = address;
    }

    public void setIncremental(boolean incremental)
    {
        this.incremental = incremental;
    }

    public void setIncSize(int incSize)
    {
        this.incSize = incSize;
    }

    public void setPort(int port)
    {
	this.port = port;
    }

    public void setSymmetric(boolean symmetric)
    {
        this.symmetric = symmetric;
    }

    public void encode(DataOutputStream dout)  throws Exception {
	
	dout.writeUTF(getAddress());
	
	dout.writeInt(getPort());
	
	dout.writeBoolean(isSymmetric());
	
	dout.writeBoolean(isIncremental());
	
	dout.writeInt(getIncSize());		

    }
    
    /**
     * Reads each field in the exact order encode writes it. A truncated stream throws
     * EOFException, and any fields read before that point stay overwritten.
     */
    public void decode(DataInputStream din)  throws Exception {
	
	setAddress(din.readUTF());
	
	setPort(din.readInt());
	
	setSymmetric(din.readBoolean());
	
	setIncremental(din.readBoolean());
	
	setIncSize(din.readInt());		

    }
    
}
