/*
 * Keeps a table for each session from virtual directory paths to either a logical path string or a
 * shared sentinel that marks a purely virtual directory. Each session also has a table of virtual
 * paths marked offline, with their device. Session tables are created on first lookup, so any
 * query for a new session registers an empty one, and removeVirtualDirectoryList drops them.
 * addVirtualDirectory accepts a child only directly under the root or under an existing purely
 * virtual parent, and removeVirtualDirectory refuses a path that still has keys beneath it. A
 * separate Integer-keyed cache holds response maps, and a task queued through WorkDistributor with
 * a 3000 ms value removes a key if it is still present.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.exception.PririTiaVirtualDirectoryException;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class VirtualDirectoryMappingManager
{
    private static final Logger log=LoggerFactory.getLogger(VirtualDirectoryMappingManager.class);
    
    /**
     * Maps each SessionIdentifier to its VirtualDirectoryMappingObject. It is a concurrent map, so
     * session lookups need no lock. Entries are added lazily by getVirtualDirMappingObjectMap and
     * dropped by removeVirtualDirectoryList.
     */
    private final Map virtualDirMappingObjectMap=new ConcurrentHashMap(5);

    /** caching the virtual directory responses*/
    private final Map virtualResponseMap = new HashMap(10);
    
    private static VirtualDirectoryMappingManager instance = null;
    
    private final long virtualResponseTimeout = 3000L;  // milliseconds; three seconds.
    
    /**
     * Sentinel value stored for a purely virtual directory. It is compared by identity, so a
     * logical path string can never be mistaken for it.
     */
    private final Object dummyObject=new Object();
    
    private VirtualDirectoryMappingManager()
    {	
    }
    
    /**
     * Lazy singleton: the method lock keeps two first callers from creating two instances.
     */
    public synchronized static VirtualDirectoryMappingManager getInstance()
    {
    	if(instance ==null)
    	{
    		instance = new VirtualDirectoryMappingManager();
    	}
    	return instance;
    }
    
    private Map getVirtualLogicalMap(SessionIdentifier session)
    {
    	VirtualDirectoryMappingObject virtualDirMappingObject=getVirtualDirMappingObjectMap(session);
    	return virtualDirMappingObject.getVirtualLogicalMap();
    }

    private Map getOfflineMap(SessionIdentifier session)
    {
    	VirtualDirectoryMappingObject virtualDirMappingObject=getVirtualDirMappingObjectMap(session);
    	return virtualDirMappingObject.getOfflineMap();
    }
    
    public boolean isOffline(String virtualPathName,SessionIdentifier session)
    {
        Map offlineMap=getOfflineMap(session);
        // The offline table is a plain HashMap, so each access locks on the map itself, unlike the
        // concurrent path table.
        synchronized(offlineMap)
        {
        	return offlineMap.containsKey(virtualPathName);
        }
    }

    public void addOffline(String virtualPathName,String device,SessionIdentifier session)
    {
        Map offlineMap=getOfflineMap(session);
        synchronized(offlineMap)
        {
        	offlineMap.put(virtualPathName,device);
        }
    }

    public void removeOffline(String virtualPathName,SessionIdentifier session)
    {
        Map offlineMap=getOfflineMap(session);
        synchronized(offlineMap)
        {
        	offlineMap.remove(virtualPathName);
        }
    }
    
    public boolean isPureVirtualDirectory(FileIdentifier fileIdentifier)
    {
    	Map virtualLogicalMap=getVirtualLogicalMap(fileIdentifier.getSession());	
    	String pathName=fileIdentifier.getPathName();
    	// A path is purely virtual only when its stored value is the sentinel; an unknown path or
    	// one mapped to a logical path gives false.
    	return virtualLogicalMap.containsKey(pathName)&&dummyObject==virtualLogicalMap.get(pathName);
    }
    
    public String getAssociatedDevice(FileIdentifier fileIdentifier)
    {
    	return getAssociatedDevice(fileIdentifier.getPathName(),fileIdentifier.getSession());    	
    }
    
    public String getAssociatedDevice(String filePathName,SessionIdentifier session)
    {
    	// 判断virtualDirectory下是否有关联的设备
    	Map virtualLogicalMap=getVirtualLogicalMap(session);
    	Object obj=virtualLogicalMap.get(filePathName);
    	// Returns null both for an unknown path and for a purely virtual one, so callers cannot
    	// tell these two apart from the result.
    	if (obj!=null&&(obj!=dummyObject))
    	{
    		return (String)obj;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * Adds a virtual child directory, optionally mapped to a logical directory.
     * @param virtualParentDirectory
     * @param virtualChildDirectory
     * @param logicalDirectory null for a pure virtual directory
     */
    public void addVirtualDirectory(FileIdentifier virtualParentDirectory
                                    ,FileIdentifier virtualChildDirectory
    							    ,FileIdentifier logicalDirectory) throws PririTiaException
    {
    	assert (virtualParentDirectory!=null);
    	try
    	{
    		// The child's session selects the table written to, while the parent check just below
    		// resolves the parent's own session.
    		SessionIdentifier session=virtualChildDirectory.getSession();
    		// 如果parentVirtualDir已经映射到具体的物理路径,则抛出MioNetVirtualDirectoryException
        	if (getAssociatedDevice(virtualParentDirectory)!=null)
        	{
        		// A directory already mapped to a device cannot hold virtual children.
        		throw new PririTiaVirtualDirectoryException("[addVirtualDirectory]: parent virtual directory have been mapped to device: \""
                                                          +virtualParentDirectory.getPathName()+"\"");
        	}
        	Map virtualLogicalMap=getVirtualLogicalMap(session);
        	String virtualChildPathName=virtualChildDirectory.getPathName();
        	
        	// Accepts the child only directly under the root or under an existing purely virtual
        	// parent, as checked in doesParentDirectoryExist.
        	if (!doesParentDirectoryExist(virtualParentDirectory.getPathName(),virtualChildPathName,virtualLogicalMap))
    		{
    			throw new PririTiaVirtualDirectoryException("[addVirtualDirectory]:"
    					+ "parent directory does not exist [parent]: \""
    					+virtualParentDirectory.getPathName()
                        +"\"; [child]: \""+virtualChildDirectory.getPathName()+"\"");
        	}
    		
        	if (null==logicalDirectory)//虚拟目录不映射物理目录
        	{
        		// No duplicate check here: an existing entry for the child path is replaced by the
        		// sentinel.
        		virtualLogicalMap.put(virtualChildPathName,dummyObject);
        	}
        	else
        	{
        		String logicalPathName=logicalDirectory.getPathName();
            	// 检查是否已经有虚拟目录映射到logicalDirectory,并抛出异常
            	String mappedVirtualPath = getVirtualDirectoryPath(logicalPathName, session);
            	
            	// Reverse lookup by value: null means no virtual path maps this logical path yet,
            	// and the put then replaces any earlier value for the child path.
            	if (mappedVirtualPath==null)
            	{//物理目录没有映射，添加映射关系
            		virtualLogicalMap.put(virtualChildPathName,logicalPathName);
            	}
            	else
            	{
            		// One logical path may back only one virtual path. Mapping it to a second path
            		// is an error, while repeating the same pair only logs a warning and changes
            		// nothing.
            		if (!mappedVirtualPath.equals(virtualChildPathName))
                	{//相同的物理目录映射到不同的虚拟目录
                		String errorMsg=new StringBuffer().append("[addVirtualDirectory]:").append("A virtual directory mapping to the same logical directory exist,")
                		.append("virtualParentDirectory:").append(virtualParentDirectory.getPathName())
                		.append(",virtualChildDirectory:").append(virtualChildPathName)
                		.append(",logicalDirectory:").append(logicalPathName).toString();
            		 	log.error(errorMsg);
                    	throw new PririTiaVirtualDirectoryException(errorMsg);
                	}            		
                	else
                	{//已经添加了，重复添加，写入日志。重复添加不抛出异常。
                		log.warn(new StringBuffer().append("[addVirtualDirectory]:").append("A virtual directory mapping to logical directory are added repeatedly,")
                				.append(",virtualChildDirectory:").append(virtualChildPathName)
                            	.append(",logicalDirectory:").append(logicalPathName)
                            	.toString());
                	}
            	}
        	}
        	
    	}
    	catch(PririTiaException e)//捕获MioNetException,重新抛出。 
    	{
    		// PririTiaExceptions are rethrown unchanged. Any other exception is wrapped in a
    		// PririTiaException.
    		log.error(e);
    		throw e;
    	}    	
		catch(Exception e)
		{
			log.error(e);
			throw new PririTiaException(e);
		}
    }
        
    public void removeVirtualDirectory(FileIdentifier virtualChildDirectoryFileId) throws PririTiaException
    {
    	try
    	{
    		SessionIdentifier session=virtualChildDirectoryFileId.getSession();
    		String virtualDrectoryPathName = virtualChildDirectoryFileId.getPathName();
    		
    		// Checked before getVirtualLogicalMap, which would otherwise create an empty table for
    		// an unknown session.
    		if (!virtualDirMappingObjectMap.containsKey(session))
    		{//不包含session时，抛出异常
    			throw new PririTiaVirtualDirectoryException("Remove Virtual Directory failed, no session exist:"+session);
    		}
    		
    		Map virtualLogicalMap=getVirtualLogicalMap(session);
    		if (!virtualLogicalMap.containsKey(virtualDrectoryPathName))
    		{//不包含目录时，抛出异常
    			throw new PririTiaVirtualDirectoryException("Remove Virtual Directory failed:"+virtualDrectoryPathName+" not exists.");
    		}
    		
    		// Any longer key under this path, at any depth, blocks removal, so a tree must be
    		// removed leaf first.
    		if (hasChildren(virtualChildDirectoryFileId))
    		{//该目录下有子目录，不能删除
    			throw new PririTiaVirtualDirectoryException("Remove Virtual Directory failed:"+virtualDrectoryPathName+" children existed.");
    		}
    		else
    		{
    			virtualLogicalMap.remove(virtualChildDirectoryFileId.getPathName());
    		}
    		
    	}
    	catch(PririTiaException e)//捕获MioNetException,重新抛出。 
    	{
    		log.error(e);
    		throw e;
    	}    	
		catch(Exception e)
		{
			log.error(e);
			throw new PririTiaException(e);
		}
    }

	/**
     * 判断是否存在以该虚拟目录路径为前缀且更长的其他目录
     * @param virtualDirectoryFile
     * @return
     */
    private boolean hasChildren(FileIdentifier virtualDirectoryFile)
    {
    	Map virtualLogicalMap=getVirtualLogicalMap(virtualDirectoryFile.getSession());
    	if(virtualLogicalMap == null || virtualLogicalMap.size() == 0)
    		return false;
    	String virtualDirectory=virtualDirectoryFile.getPathName();
    	int virtualDirLength = virtualDirectory.length();
    	String pathName=null;
    	// Example: for "/a" with keys "/a" and "/a/b/c", the key "/a/b/c" lies under it and is
    	// longer, so the result is true even though "/a/b" has no entry. A key "/ab" is not under
    	// "/a".
    	for(Iterator iterator = virtualLogicalMap.keySet().iterator();iterator.hasNext();)
    	{
    		pathName = (String) iterator.next();
    		// Any longer key under this path counts, at any depth.
    		if (isPathOrUnder(pathName, virtualDirectory) && pathName.length() > virtualDirLength)
    		{
    			return true;
    		}
        }    		
    	return false;   	
    }

    /**
     * True when pathName is the directory itself or lies under it: "/a/b" is under "/a", "/ab" is
     * not.
     */
    private static boolean isPathOrUnder(String pathName, String directory)
    {
    	// Example with directory "/a": "/a" matches by equal length, "/a/b" matches because the
    	// character after the prefix is '/', and "/ab" fails. A directory ending in '/', such as
    	// "/", matches every key with that prefix.
    	return pathName.startsWith(directory) && (pathName.length() == directory.length()
    			|| directory.endsWith("/") || pathName.charAt(directory.length()) == '/');
    }

    public void removeVirtualDirectoryList(SessionIdentifier sessionId) throws PririTiaException
    {
    	try
    	{
    		if(!virtualDirMappingObjectMap.containsKey(sessionId))
    		{//不包含session时，抛出异常
    			throw new PririTiaVirtualDirectoryException("Remove Virtual Directory List,Failed, " + sessionId);
    		}
    		// Drops the session's whole object, so its path table and its offline table go
    		// together.
    		virtualDirMappingObjectMap.remove(sessionId);
    	}
    	catch(PririTiaException e)//捕获MioNetException,重新抛出。 
    	{
    		log.debug(e);
    		// Failures are logged at debug level. Other exceptions are rethrown as a
    		// PririTiaException with a fixed message and without the cause.
    		throw e;
    	}
    	catch(Exception e)
    	{
    		log.debug(e);
    		throw new PririTiaException("[removeVirtualDirectoryList]:failed");    		
    	}
    }
    
	protected String getParentVirtualDirectory(String virtualDirectoryPathName)
    {
		if (StringUtil.isEmpty(virtualDirectoryPathName))
		{
			return null;			
		}
		// Example: "/a/b" gives "/a", and "/a" has its last '/' at index 0 and gives null. A path
		// with no '/' gives -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
		int index = virtualDirectoryPathName.lastIndexOf('/');
		if (index==0)
		{//父目录为根目录，返回null。
			return null;
		}
		String parentVirtualDirectoryPathName = virtualDirectoryPathName.substring(0,index);
		
		return parentVirtualDirectoryPathName;		
    }
	
	protected Set getChildrenVirtualDirectory(String virtualDirectoryPathName,SessionIdentifier session)
	{	
		Set result= new HashSet();
		Map virtualLogicalMap=getVirtualLogicalMap(session);
		String pathName=null;
		//首先检测是否以虚拟目录作为前缀,其次去掉前缀及开头的"/"之后的字符串不能为空且不能再包含"/"
		int indexStart = virtualDirectoryPathName.length();
		for(Iterator iterator = virtualLogicalMap.keySet().iterator();iterator.hasNext();)
		{
			pathName = (String) iterator.next();
			if (isPathOrUnder(pathName, virtualDirectoryPathName))
			{
				int pathNameLength = pathName.length();
				// Only direct children qualify. For "/" with keys "/a" and "/a/b", the parts after
				// the prefix are "a" and "a/b", so only "/a" is returned. The directory's own key
				// fails the length test and is skipped.
				if(pathNameLength>indexStart)
				{
					String childRelativePathName = pathName.substring(indexStart, pathName.length());
					childRelativePathName = StringUtil.deleteStartWith(childRelativePathName, '/');
					if(childRelativePathName.indexOf('/') == -1 && StringUtils.isNotBlank(childRelativePathName))
					{
						result.add(pathName);
					}
				}
			}
		}		
		return result;		
	}

	
	/**
     * 获取该虚拟目录下（根目录时为全部）映射的实际设备列表，不包括纯虚拟目录。
     * 
     * @param virtualDirectoryFile
     * @return
     */
    protected List getAssociatedDevices(FileIdentifier virtualDirectoryFile)
    {
        List result=new ArrayList();
        String virtualDirectory=virtualDirectoryFile.getPathName();
        boolean isForRoot = virtualDirectory.equals("/");
        Map virtualLogicalMap=getVirtualLogicalMap(virtualDirectoryFile.getSession());	
        String pathName=null;
        
        for(Iterator iterator = virtualLogicalMap.entrySet().iterator();iterator.hasNext();)
        { 
        	Map.Entry entry=(Map.Entry) iterator.next();
        	pathName = (String) entry.getKey();
        	Object value=entry.getValue();
        	// For "/" every mapping counts. Otherwise a key counts when it is this path or lies
        	// under it.
        	if (isForRoot || isPathOrUnder(pathName, virtualDirectory))
        	{
        		if (value!=dummyObject)// 判断是否为虚拟目录 
        		{
        			// The directory's own mapping is included, and values are added in the map's
        			// iteration order.
        			result.add(value);
        		}
        	}
        	
        }

        return result;
    }
    
    /**
     * 根据设备名获取该设备映射的虚拟路径
     * @param deviceID
     * @param session
     * @return
     */
    protected String getVirtualDirectoryPath(String deviceID,SessionIdentifier session)
    {
    	Map virtualLogicalMap=getVirtualLogicalMap(session);
    	// containsValue rules out a miss before the key scan. If several keys held the same value,
    	// the first one iterated would be returned, but addVirtualDirectory throws when a logical
    	// path is mapped to a second virtual path.
    	if(virtualLogicalMap.containsValue(deviceID))
    	{
    		for(Iterator iterator = virtualLogicalMap.keySet().iterator();iterator.hasNext();)
    		{
    			String virtualDirectory = (String)iterator.next();
    			if(deviceID.equals(virtualLogicalMap.get(virtualDirectory)))
    			{
    				return virtualDirectory;
    			}
    		}
    	}
    	return null;
    
    }
      
    /**
     * 向响应对象填充虚拟目录的属性
     * @param fileInfoResponse
     */
    protected void setVirtualDirectoryInfo(GetFileInfoResponse fileInfoResponse)
    {
    	fileInfoResponse.setDirectory(true);
        fileInfoResponse.setReadOnly(true);
        
        // Virtual directories keep no times, so created, accessed and modified all report the
        // moment of this call.
        long nowTime = System.currentTimeMillis();
        fileInfoResponse.setCreatedTime(nowTime);
        fileInfoResponse.setAccessTime(nowTime);
        fileInfoResponse.setModifiedTime(nowTime);
    }
    
	/**
	 * 判断目录的父目录是否存在
	 * @param virtualParentDirectoryPath
	 * @param virtualChildDirectoryPath
	 * @param virtualLogicalMap
	 * @return
	 */
	private boolean doesParentDirectoryExist(String virtualParentDirectoryPath
			                                 ,String virtualChildDirectoryPath
			                                 ,Map virtualLogicalMap)
	{
		try
		{		
			// The trimmed form is used only for the emptiness and root checks below; later steps
			// use the untrimmed child path.
			String childDirectoryPath=StringUtil.deleteEndWith(virtualChildDirectoryPath,'/');
			if (StringUtil.isEmpty(virtualParentDirectoryPath) || StringUtil.isEmpty(childDirectoryPath) || String.valueOf('/').equals(childDirectoryPath))
			{//parent or child目录为空
				return false;
			}
			
			if ("/".equals(virtualParentDirectoryPath))
			{
				// Under the root the child must be one level deep. "/a" gives "a" and passes, and
				// "/a/b" gives "a/b" and fails. "/a/" also fails, because the untrimmed path
				// leaves "a/".
				String childDirectoryName=virtualChildDirectoryPath.substring(virtualChildDirectoryPath.indexOf('/')+1);
				if(childDirectoryName.indexOf('/')!=-1)
				{//虚拟目录父目录为 "/" 时：子目录中不能包含"/"
					return false;
				}
				return true;
			}
	
			if (!virtualLogicalMap.containsKey(virtualParentDirectoryPath))
			{//父目录不含在虚拟目录表中
				return false;
			}
			else
			{//父目录的Value不是dummyObject时（即父目录不是纯虚拟目录），返回false
				// A parent mapped to a logical path cannot take virtual children, which matches
				// the device check in addVirtualDirectory.
				if (virtualLogicalMap.get(virtualParentDirectoryPath)!=dummyObject)
				{			
					return false;
				}
			}
			
			if(virtualChildDirectoryPath.startsWith(virtualParentDirectoryPath))
			{//如果包含parentDirectoryPath则再检测是否满足
				//子目录为：parentDirectoryPath + "/" + childDirectoryName
				String childDirectoryName=virtualChildDirectoryPath.substring(virtualChildDirectoryPath.indexOf(virtualParentDirectoryPath)+virtualParentDirectoryPath.length()+String.valueOf('/').length());
				if(childDirectoryName.indexOf('/')==-1)
				{//如果是子目录，则可以增加
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			// Any exception is logged and counts as a missing parent. One example is substring
			// past the end when the child path equals the parent path.
			log.error(e);
			return false;
		}
	}    
	
	private VirtualDirectoryMappingObject getVirtualDirMappingObjectMap(SessionIdentifier session)
	{
		// Any lookup for an unseen session registers an empty object, so read-only calls such as
		// isOffline or isDevice also add session entries.
		if(!virtualDirMappingObjectMap.containsKey(session))
		{
			VirtualDirectoryMappingObject virtualDirMappingObject=new VirtualDirectoryMappingObject();
			virtualDirMappingObjectMap.put(session,virtualDirMappingObject);
			return virtualDirMappingObject; 
		}
		return (VirtualDirectoryMappingObject)virtualDirMappingObjectMap.get(session);
	}
	
    /**
     * 缓存虚拟目录响应
     * @param key Integer
     * @param virtualResponse Map
     */
    public void cacheVirtualResponse(Integer key, Map virtualResponse)
    {
		// A plain HashMap shared with the timeout task, so each access locks on it.
		synchronized(virtualResponseMap)
		{
			virtualResponseMap.put(key, virtualResponse);
		}
    }
    
    /**
     * 获取key对应的虚拟目录响应列表
     * @param key Integer
     * @return Map
     */
    public Map getVirtualResponses(Integer key)
    {
		synchronized(virtualResponseMap)
		{
			return (Map) virtualResponseMap.get(key);
		}
    }
    
    /**
     * 删除key对应的虚拟目录响应列表
     * @param key Integer
     */
    public void removeVirtualResponses(Integer key)
    {
    	synchronized(virtualResponseMap)
    	{
    		virtualResponseMap.remove(key);
    	}
    }
    
    /**
     * 开始定时检测虚拟目录返回超时情况
     * @param key Integer
     */
    public void startVirtualResponseTimeoutTask(final Integer key)
    {
		try
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					synchronized(virtualResponseMap)
					{
						// Removes the key only if it is still present, so a response already
						// removed through removeVirtualResponses makes the task do nothing.
						if(virtualResponseMap.containsKey(key))
						{
							virtualResponseMap.remove(key);
						}
					}
				}
			};
		    WorkDistributor.getWorkDistributorSingleton().doWork(1, runnable, virtualResponseTimeout);
	    }
	    catch (Exception e)
	    {
	        // If queuing fails, only an error is logged and the cached response stays until
	        // removed explicitly.
	        log.error("VDM Response Timeout fail, actionID is " + key);
	    }
    }
    
    public List getVirtualDirectoryList(SessionIdentifier sessionId)
    {
    	List virtualDirectoryList = new ArrayList();
        Map virtualLogicalMap=null;
    	try
    	{
    		virtualLogicalMap=getVirtualLogicalMap(sessionId);
    		// Lists every key, purely virtual ones included, as a FileIdentifier in the same
    		// session. On failure, the entries gathered so far are returned.
    		for(Iterator iterator = virtualLogicalMap.keySet().iterator(); iterator.hasNext();)
			{
    			String virtualDirectory = (String)iterator.next();
				FileIdentifier fileIdentifier = new FileIdentifier(sessionId, virtualDirectory);
				virtualDirectoryList.add(fileIdentifier);
			}
    	}
    	catch(Exception e)
    	{
    		log.error(new StringBuffer().append("[getVirtualDirectoryList] error:")
    				                  .append(e.getMessage()).toString(), e);
    	}
    	return virtualDirectoryList;
    }
    
    public boolean isDevice(FileIdentifier file)
    {
        if(file == null)
        {
        	return false;
        }
        String filePathName=file.getPathName();
        if(filePathName == null)
        {
        	return false;
        }   	
        Map virtualLogicalMap=getVirtualLogicalMap(file.getSession());
        // True when the path is stored as a mapped logical path, that is a value, not as a virtual
        // key. The sentinel never equals a string, so purely virtual entries never match.
        if(virtualLogicalMap != null && virtualLogicalMap.containsValue(filePathName))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Per-session state: the path table is concurrent and read without locks, while the offline
     * table is a HashMap that callers lock on.
     */
    class VirtualDirectoryMappingObject
    {
    	private final Map virtualLogicalMap=new ConcurrentHashMap(50);
    	
    	private final Map offlineMap=new HashMap(20);
    	
    	public Map getVirtualLogicalMap()
		{
			return virtualLogicalMap;
		}

		public Map getOfflineMap()
		{
			return offlineMap;
		}
    }
}
