/*
 * Holds a device's display state as an int of bit flags on a Swing tree node, with a test and a
 * setter for each of the offline, connecting, pending and failed-mount flags, where STATE_NORMAL
 * (0) means no flag is set. setState replaces the whole value with what DeviceStateManager reports
 * for a DeviceItem on the sharing tab, while the setters change one bit and keep the rest. The
 * static doDetermineState works out a single state from a device's connection, grant acceptance,
 * disk mount status, node locality and ownership. hashCode returns the public hash field, which
 * stays HASH_UNDEFINED until a subclass or caller assigns it.
 */
package lorlelin.webTop.client.gui3.e;

import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;

import javax.swing.tree.DefaultMutableTreeNode;

import lorlelin.webTop.client.gui3.DeviceStateManager;
import lorlelin.webTop.device.disksharing.DiskNameTracker;

//-------------------------------------------------------------------------------------------------
// tree node that tracks the state of a device as a set of bit flags.
//-------------------------------------------------------------------------------------------------


public class StateTreeNode extends DefaultMutableTreeNode
{
	public static final int HASH_UNDEFINED = -1;
	
	// states
	public static final int STATE_NORMAL				= 0;
	/**
	 * Each state below is a distinct power of two, so the states can be combined in one int; for
	 * example, offline plus pending is 2 + 4 = 6.
	 */
	public static final int STATE_CONNECTING			= 1;
	public static final int STATE_OFFLINE				= 2;
	public static final int STATE_PENDING				= 4;
	public static final int STATE_FAILED_MOUNT			= 8;
	public static final int STATE_UNAVAILABLE_UNTIL_UPGRADE = 16;
	
	// basic properties
	public int hash = HASH_UNDEFINED;
	/**
	 * A sum of the STATE_ flags; the setters keep each flag either fully present or absent, so
	 * adding and subtracting here acts like setting and clearing bits.
	 */
	protected int state;
	
	private boolean isTreeRoot;
	public boolean isTreeRoot() { return isTreeRoot; };		
	public void setTreeRoot(boolean isRoot) { isTreeRoot=isRoot;};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public StateTreeNode()
	{
	    state = STATE_NORMAL;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////

	// accessors
	public int hashCode()
	{
		// Identity used by hash-based collections is whatever was stored in hash, so two nodes
		// given the same hash share a hash code.
		return hash;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	protected synchronized void setState(DeviceItem deviceData)
	{
		// Replaces every flag at once, so bits set earlier through setOffline, setPending and the
		// others are lost; it is synchronized, but the single-flag setters are not.
		state = DeviceStateManager.getSingleton().getDeviceState(deviceData,DeviceStateManager.TAB_TYPE_SHARING);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static int doDetermineState(DeviceItem deviceData)
	{
	    // Starts at STATE_NORMAL, so a device with no grant for the root user comes back as 0.
	    int state = STATE_NORMAL;
        boolean isConnected = DeviceItemUtil.isConnected(deviceData);
        NodeItem node = deviceData.getNode();
        int deviceType = deviceData.getType();
        
        // The branches below run only when the root user has a grant on this device; the grant's
        // acceptance decides the pending override at the end.
        GrantItem aGrantItem = GrantItemUtil.findGrantForRootUser(deviceData);
        
        if (aGrantItem!=null)
        {
            boolean isAccepted = aGrantItem.isAccepted();

    		
    		if (isConnected)
    		{
    		    // This detailed branch applies only in the user app and only for device types 14
    		    // and 11; any other connected device is checked only for a needed upgrade.
    		    if (lorlelin.webTop.client.apps.AppRegistry.isUserApp() && 
    		    		(deviceType==14 || deviceType==11))
    		    {
    		        if (NodeUtil.isNodeLocal(node))
    		        {
                        if (DeviceItemUtil.isUpgradeNeededNow(deviceData))
                            state = STATE_UNAVAILABLE_UNTIL_UPGRADE;
                        else
                            state = STATE_NORMAL;
    		        }
    		        else
    		        {
	    		        // A mount status of 1 to 4 goes to the final else branch. Every other value
	    		        // falls through to the LAN and ownership checks.
	    		        int stateOflDisk = DiskNameTracker.getDiskNameTracker().getMountStatus(deviceData);
		                // Mount status 0, negative values or values above 4 lead to the LAN, local
		                // and ownership checks; for example, status 0 on a remote node owned by
		                // the root user and on the LAN gives STATE_CONNECTING.
		                if (stateOflDisk<1 || stateOflDisk>4)
		                {
		                    if (NodeUtil.isPririTiaDisabledNasOnLAN(node))
		                    {
		                        // the NAS is on the LAN but PririTia is disabled on it
		                        state = STATE_NORMAL;
		                    }
		                    else if (NodeUtil.isNodeLocal(node))
		                    {
		                        state = STATE_NORMAL;
		                    }
		                    else
		                    {
				                // determine whether we are the owner, whether the owner is limited,
				                // and whether the node is on the LAN
				                
				                boolean iAmTheOwner = NodeUtil.isOwnedByRootUser(node);
				                // The owner counts as limited when its status reports no more than
				                // the basic service level; this matters only when the root user is
				                // not the owner.
				                boolean ownerIsLimited = !UserItemUtil.getStatus(node.getOwner()).hasMoreThanBasicServiceLevel();
				                boolean isWithinLAN = NodeUtil.isNodeOnLAN(node);
				                    
				                if (iAmTheOwner)
				                { 
				                    if (isWithinLAN)
				                        state = STATE_CONNECTING;
				                    else
				                        {
				                        if (DeviceItemUtil.isUpgradeNeededNow(deviceData))
				                            state = STATE_UNAVAILABLE_UNTIL_UPGRADE;
				                        else
				                            state = STATE_CONNECTING;
				                        }
				                }
				                else
				                    if (ownerIsLimited)
				                    	state = STATE_UNAVAILABLE_UNTIL_UPGRADE;
				                    else
				                    	state = STATE_CONNECTING;
		                    }
		                }
		                else // stateOflDisk is 1 to 4
		                {
                            // A needed upgrade wins over the mount status; otherwise status 2
                            // gives STATE_NORMAL, 4 gives STATE_CONNECTING, and 1 or 3 give
                            // STATE_FAILED_MOUNT.
                            if (DeviceItemUtil.isUpgradeNeededNow(deviceData))
                                state = STATE_UNAVAILABLE_UNTIL_UPGRADE;
		                    else if (stateOflDisk==2)
		                        state = STATE_NORMAL;
		                    else if (stateOflDisk==4)
		                        state = STATE_CONNECTING;
		                    else if (stateOflDisk==1 || stateOflDisk==3)
		                        state = STATE_FAILED_MOUNT;
		                }
	                }
	            }
    		    else
    		    {
                    if (DeviceItemUtil.isUpgradeNeededNow(deviceData))
                        state = STATE_UNAVAILABLE_UNTIL_UPGRADE;
    		    }
            }
    		else
    		{
    			// A disconnected device is offline no matter its type or mount status, unless the
    			// pending check below replaces it.
    			state = STATE_OFFLINE;
    		}
    	
            // Pending takes precedence over every earlier result, offline included, and replaces
            // it rather than adding a flag, so an unaccepted grant always gives exactly 4.
            if (!isAccepted)
            {
                state = STATE_PENDING;
            }
        }
        return state;
    }
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public int getState()
	{
	    return state;
	}
    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isOnline()
    {
        // Tests only the offline bit, so a node that is pending or connecting still counts as
        // online; for example, state 5 (pending plus connecting) gives true.
        return ((state&STATE_OFFLINE)==0);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isPending()
    {
        return ((state&STATE_PENDING)==STATE_PENDING);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isConnecting()
    {
        return ((state&STATE_CONNECTING)==STATE_CONNECTING);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isFailedMount()
    {
        return ((state&STATE_FAILED_MOUNT)==STATE_FAILED_MOUNT);
    }
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void setOffline(boolean offline)
	{
	    // Adds the bit only when it is absent and subtracts it only when it is present, so
	    // repeated calls never carry into a neighbouring flag; for example, 0 becomes 2 and stays
	    // 2 on a second call.
	    if (offline)
	    {
	        if ((state&STATE_OFFLINE)==0)
	            state += STATE_OFFLINE;
	    }
	    else
	    {
	        if ((state&STATE_OFFLINE)==STATE_OFFLINE)
	            state -= STATE_OFFLINE;
	    }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void setConnecting(boolean connecting)
	{
	    // Uses ++ and -- because STATE_CONNECTING is 1; the guards keep the value from moving past
	    // the single connecting bit, so for example 6 becomes 7 and back to 6.
	    if (connecting)
	    {
	        if ((state&STATE_CONNECTING)==0)
	            state++;
	    }
	    else
	    {
	        if ((state&STATE_CONNECTING)==STATE_CONNECTING)
	            state--;
	    }	    
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void setPending(boolean pending)
	{
	    // Same guarded add and subtract as the other setters; for example, state 2 becomes 6, and
	    // clearing it again returns 2 with the offline bit untouched.
	    if (pending)
	    {
	        if ((state&STATE_PENDING)==0)
	            state += STATE_PENDING;
	    }
	    else
	    {
	        if ((state&STATE_PENDING)==STATE_PENDING)
	            state -= STATE_PENDING;
	    }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void setFailedMount(boolean failedMount)
	{
	    // Failed mount uses bit 8; for example, setting it on state 1 gives 9, and isConnecting
	    // still reports true afterwards.
	    if (failedMount)
	    {
	        if ((state&STATE_FAILED_MOUNT)==0)
	            state += STATE_FAILED_MOUNT;
	    }
	    else
	    {
	        if ((state&STATE_FAILED_MOUNT)==STATE_FAILED_MOUNT)
	            state -= STATE_FAILED_MOUNT;
	    }
	}
	
}
