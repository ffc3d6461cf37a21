/*
 * Supplies the child lists that NavigatorNode fetches lazily, choosing the list by node type. The
 * root lists the root user's nodes, a node lists its drives and own folders, and a directory lists
 * its subdirectories from the synchronized file system. The single shared instance is reached
 * through getSingleton and keeps no state between calls. Results are gathered in raw lists and
 * copied into NavigatorNode arrays by convertFromNavigatorNodeList.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.selectFolder;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.integration.FileSystemUserStack;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lorlelin.util.StringFunctions;

public class NavigatorNodeProvider
{
	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static NavigatorNodeProvider singleton = new NavigatorNodeProvider();
	
	public synchronized static NavigatorNodeProvider getSingleton()
	{
		return singleton;
	}
	
	private NavigatorNodeProvider()
	{
		
	}
	
	public void reset()
	{
		
	}
	
	public NavigatorNode[] getChildNavigatorNodes(NavigatorNode navigatorNode) throws Exception
	{
		int navigatorNodeType = navigatorNode.getType();
		// Root and node types are dispatched before the online check, so only directory entries
		// can be cut off as offline with an empty array; any other type reaches the exception.
		if(navigatorNodeType == NavigatorNode.TYPE_ROOT) return getChildrenOfRoot();
		if(navigatorNodeType == NavigatorNode.TYPE_NODE) return getChildrenOfNode(navigatorNode);
		if(!navigatorNode.isOnline()) return new NavigatorNode[0];
		if(navigatorNodeType == NavigatorNode.TYPE_DIR) return getChildrenOfDirectory(navigatorNode);
		
		throw new IllegalArgumentException("invalid navigator node type");
	}
	
	private static NavigatorNode[] getLocalFirstLevelDirs()
	{
		NodeItem nodeData = AuthorizationUtil.getRootNode();
		List result = new ArrayList(10);
				
		List devices = nodeData.getDeviceItems();
        for(int i=0; i<devices.size(); ++i)
        {
        	DeviceItem deviceData = (DeviceItem) devices.get(i);
        	NavigatorNode navNode = new NavigatorNode(deviceData);
        	result.add(navNode);
		}
        return convertFromNavigatorNodeList(result);
	}
	
	/**
	 * Null and empty paths come back unchanged, and so does a path already ending in '/' or '\\';
	 * otherwise the platform separator is appended, so "docs" becomes "docs/" where that separator
	 * is '/'.
	 */
	public static String appendPathSeparator(String path)
	{
		if(path == null) return null;
		
		int length = path.length();
		if(length == 0) return path;
		
		char lastChar = path.charAt(length - 1);
		if((lastChar == '/') || (lastChar == '\\'))
		{
			return path;
		}
		else
		{
			path += File.separatorChar;
			return path;
		}
	}
		
	private static NavigatorNode[] convertFromNavigatorNodeList(List navNodes)
	{
		NavigatorNode[] result = new NavigatorNode[navNodes.size()];
		for( int i=0; i<result.length; ++i ) result[i] = (NavigatorNode) navNodes.get(i);
		return result;
	}
	
	private static int getIndexOfLastFileDelimiter(String path)
	{
		int i = path.lastIndexOf('\\');
		int j = path.lastIndexOf('/');
		if(i == -1) return j;
		if(j == -1) return i;
		if(i > j) return i;
		return j;
	}
	
	private NavigatorNode[] getChildrenOfRoot()
	{
		List navigatorNodes = new ArrayList(10);
		
		UserItem userData = AuthorizationUtil.getRootUser();
		// Users at basic service level are limited and see only nodes that hold an upgrade-immune
		// device; other users see every node they own.
		boolean isLimited = !UserItemUtil.getStatus(userData).hasMoreThanBasicServiceLevel();
		
		List nodes = userData.getNodes();		
		for(int i=0; i<nodes.size(); ++i)
		{
			NodeItem nodeData = (NodeItem) nodes.get(i);
			// Nodes not owned by the root user are skipped in both cases.
			if(NodeUtil.isOwnedByRootUser(nodeData))
			{
				if(!isLimited || NodeUtil.containsUpgradeImmuneDevice(nodeData))
				{
					navigatorNodes.add(new NavigatorNode(nodeData));
				}
			}
		}
		return convertFromNavigatorNodeList(navigatorNodes);
	}
	
	private NavigatorNode[] getChildrenOfNode(NavigatorNode navigatorNode)
	{
		List results = new ArrayList(10);
		NodeItem node = navigatorNode.getNode();
        List devices = node.getDeviceItems();
        for(int i=0; i<devices.size(); ++i)
        {
			DeviceItem deviceItem = (DeviceItem) devices.get(i);
        	int deviceType = deviceItem.getType().intValue();
        	// Only devices of type 14, and devices of type 11 that are shown as mine, become
        	// children; every other device item is left out.
        	boolean isDrive = deviceType == 14;
        	boolean isMyFolder = (deviceType == 11) && deviceItem.isDeviceShownAsMine();
        	if(isDrive || isMyFolder)
        	{
        		results.add(new NavigatorNode(deviceItem));
        	}        	
        }
        return convertFromNavigatorNodeList(results);
	}	
	
	private NavigatorNode[] getChildrenOfDirectory(NavigatorNode navigatorNode) throws Exception
	{
		SynchronizedFileSystem synchronizedFileSystem = FileSystemUserStack.getSynchronizedFileSystem();

		DeviceItem rootDeviceItem = navigatorNode.getRootDeviceItem();
		// The device's virtual root path is required; without it the exception reaches
		// NavigatorNode.getChildren, which replaces the children with an error entry.
		String rootVirtualPath = FileSystemUserStack.getPath(rootDeviceItem);
		if(rootVirtualPath == null)
		{
			String deviceStr = rootDeviceItem.getName() + " on " + navigatorNode.getName();
			String errorStr = "Error: failed to obtain local path for " + deviceStr;
			throw new Exception(errorStr);
		}

		String fullPath = rootVirtualPath + navigatorNode.getRelativePath();
		// The relative path is appended and the result is rewritten with '/' separators before the
		// request, so a root of "/dev1" plus "/docs" requests "/dev1/docs".
		fullPath = StringFunctions.replaceFileSeparators(fullPath, '/');
			
		long startTime = System.currentTimeMillis();

		System.out.println("Requesting child list path: '" + fullPath + "'");
		List getFileInfoResponses = synchronizedFileSystem.getChildren(fullPath);
		
		// Elapsed milliseconds of the getChildren call, cast to int and used only in log and error
		// text.
		int dt = (int) (System.currentTimeMillis() - startTime);

		// A null listing is treated as a failure and thrown, while an empty listing simply yields
		// no children.
		if(getFileInfoResponses == null)
		{
			String errorStr = "Error: failed to obtain local path for " + fullPath + " dt: " + dt;
			throw new Exception(errorStr);
		}			
		System.out.println("Got children path: '" + fullPath + "'" + " count: " + getFileInfoResponses.size() + " dt: " + dt);
		
		List results = new ArrayList(getFileInfoResponses.size());

		for(int i=0; i<getFileInfoResponses.size(); i++)
		{
			GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) getFileInfoResponses.get(i);
			String childName = getFileInfoResponse.getFile().getName();
			// Plain files are dropped; each directory becomes a child whose relativePath extends
			// the parent's, with its name used as both the directory and the display name.
			if(getFileInfoResponse.isDirectory())
			{
				results.add(new NavigatorNode(navigatorNode, childName, childName));				
			}			
		}
		return convertFromNavigatorNodeList(results);
	}
}
