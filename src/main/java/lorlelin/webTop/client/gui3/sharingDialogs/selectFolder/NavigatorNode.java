/*
 * Models one entry of the folder-picker tree: the root, a node item, a device folder, a
 * subdirectory below a device, or an error placeholder. Children are fetched lazily from
 * NavigatorNodeProvider on the first getChildren call and cached in childNavigatorNodes. A failed
 * fetch caches a single error child instead. Subdirectory entries inherit the root device item and
 * node from their parent and extend its relativePath. getOrCreateDeviceItem later turns that path
 * into a device-side path, then finds it among the node's device items or creates it as a new
 * owned folder.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.selectFolder;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;

import java.util.List;

import lorlelin.util.StringFunctions;

public class NavigatorNode
{
	public static final int TYPE_ROOT = 0;
	public static final int TYPE_NODE = 16;
	public static final int TYPE_DIR = 48;
	public static final int TYPE_ERROR = 256;
	
	/**
	 * Null until children are first fetched; afterwards it holds the cached array, so later calls
	 * do not reach the provider again.
	 */
	private NavigatorNode[] childNavigatorNodes = null;
	
	private int type;
	private NodeItem nodeData;
	private DeviceItem rootDeviceItem = null;
	private boolean online = false;
	private boolean isDrive = false;
	/**
	 * Path below the root device item, made of '/'-joined child directory names starting from the
	 * empty string; it stays null for root, node and error entries.
	 */
	private String relativePath = null;
	
	private String name = null;
	
	public NavigatorNode()
	{
		this.type = TYPE_ROOT;
	}	

	public NavigatorNode(NavigatorNode parent, String s)
	{
		// Error entries copy the parent's device item and node, count as online, and report no
		// children.
		this.type = TYPE_ERROR;		
		this.rootDeviceItem = parent.rootDeviceItem;
		this.nodeData = parent.nodeData;
		isDrive = false;
		online = true;
		name = s;
	}
	
	public NavigatorNode(NodeItem nodeItem)
	{
		this.type = TYPE_NODE;
		this.nodeData = nodeItem;
		name = nodeItem.getNodeName();
		
		online = true;
	}

	public NavigatorNode(DeviceItem deviceItem)
	{
		type = TYPE_DIR;
		rootDeviceItem = deviceItem;
		nodeData = deviceItem.getNode();
		// A device of type 14 is marked as a drive; an offline device gets an " (offline)" suffix
		// on the name shown in the tree.
		isDrive = deviceItem.getType().intValue() == 14;
		online = DeviceItemUtil.isConnected(deviceItem);
		relativePath = "";				
		name = deviceItem.getName();		
		if(!online) 
		{
			name += " (offline)";
		}
	}
	
	public NavigatorNode(NavigatorNode parent, String childDir, String childName)
	{
		type = TYPE_DIR;
		
		rootDeviceItem = parent.rootDeviceItem;
		this.nodeData = parent.nodeData;
		isDrive = false;
		online = true;
		name = childName;		
		// Example: a parent with relativePath "" and childDir "docs" gives "/docs", and a child
		// "a" below that gives "/docs/a".
		relativePath = parent.relativePath + '/' + childDir; 
	}
	
	public boolean isOnline()
	{
		return online;
	}
	
	public int getType()
	{
		return type;
	}
	
	public NodeItem getNode()
	{
		return nodeData;
	}
	
	public String getRelativePath()
	{
		return relativePath;
	}

	public DeviceItem getOrCreateDeviceItem(AuthorizationAgent transactionAuthAgent)
	{
		// The separator comes from the root device's location string and is used to rewrite the
		// '/'-joined relative path before it is appended; an empty relative path means the device
		// root itself was chosen.
		char separator = StringFunctions.findSeparatorChar(rootDeviceItem.getLocationStr());
		if(relativePath.length() == 0) return rootDeviceItem;
		String deviceSideFullPath = rootDeviceItem.getLocationStr() + StringFunctions.replaceFileSeparators(getRelativePath(), separator);
		return getOrCreateDeviceItem(getNode(), deviceSideFullPath, transactionAuthAgent);
	}

	public static DeviceItem getOrCreateDeviceItem(NodeItem node, String deviceSideFullPath, AuthorizationAgent transactionAuthAgent)
	{
		if(deviceSideFullPath == null)
		{
			throw new IllegalArgumentException("null path not allowed");
		}

		System.out.println("User selected new share: " + deviceSideFullPath);
		// Only device items of type 14 or 11 are compared; the first whose location matches by
		// areFilesEqual is returned as the transaction agent's local reference.
		List deviceItems = node.getDeviceItems();
		for(int i=0; i<deviceItems.size(); ++i)
		{					
			DeviceItem deviceItem = (DeviceItem) deviceItems.get(i);
			int deviceType = deviceItem.getType().intValue();
			if((deviceType == 14) || 
				(deviceType == 11))
			{
				String devicePath = deviceItem.getLocationStr();
				if(StringFunctions.areFilesEqual(devicePath, deviceSideFullPath))
				{
					return (DeviceItem) transactionAuthAgent.getLocalReference(deviceItem);
				}
			}
		}
		
		// if this directory is *not* found create the directory and return the result. 
		String folderName = getDirectoryWithoutPath(deviceSideFullPath);
		// When nothing matches, the folder is created on the node's local reference, with the last
		// path segment passed as both name arguments.
		ClientNodeItem transactionNode = (ClientNodeItem) transactionAuthAgent.getLocalReference(node);
		return DeviceItemUtil.transactionCreateOwnedFolder(transactionNode, deviceSideFullPath, folderName, false, folderName);
	}

	public static String getDirectoryWithoutPath(String fullDirectoryName)
	{
		// Whichever of '/' or '\\' occurs last splits the name, so "C:\\data/share" yields
		// "share"; a name with no separator, such as "share", is returned unchanged.
		int index = fullDirectoryName.lastIndexOf('/');
		int index2 = fullDirectoryName.lastIndexOf('\\');
		if(index2 > index) index = index2;
		if(index == -1)
		{
			return (fullDirectoryName);
		}
		else
		{
			return (fullDirectoryName.substring(index+1, fullDirectoryName.length()));
		}
	}

	public String getName()
	{
		return name;
	}
	
	public synchronized int getChildCount()
	{
		return getChildren().length;
	}
	
	public synchronized boolean areChildrenDefined()
	{
		return childNavigatorNodes != null;
	}
	
	public DeviceItem getRootDeviceItem()
	{
		return rootDeviceItem;
	}

	public NavigatorNode[] getChildren() 
	{
		// Error entries return an empty array at once, without caching anything.
		if (type == TYPE_ERROR) return (new NavigatorNode[0]);

		try
		{
			if (childNavigatorNodes == null) 
			{
				childNavigatorNodes = NavigatorNodeProvider.getSingleton().getChildNavigatorNodes(this);
			}				
			if (null == childNavigatorNodes) throw new Exception("getChildNavigatorNodes returned null");			
			return childNavigatorNodes;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure, including a null result from the provider, is replaced by one cached
			// error child, so later calls do not retry the failed fetch.
			childNavigatorNodes = new NavigatorNode[1];
			childNavigatorNodes[0] = new NavigatorNode(this, "Error - could not retrieve file list");
			return childNavigatorNodes;
		}
		
	}
	
	public String toString()
	{
		return name;
	}
}
