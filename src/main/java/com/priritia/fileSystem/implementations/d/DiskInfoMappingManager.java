/*
 * Keeps GetDiskInfoResponse objects in one shared instance, keyed by an Integer, in a map that
 * each method locks on before touching it. Callers cache a response, read or remove it, and can
 * queue a task through WorkDistributor with the 3000 ms value that drops the key if it is still
 * present.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoResponse;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/** 
 * <p>Description:管理取全部节点磁盘信息请求信息</p>
 */

public class DiskInfoMappingManager
{

    private static transient Logger log = LoggerFactory.getLogger(DiskInfoMappingManager.class);
	
    /** saving the GetDiskInfoResponse*/
    private final Map diskInfoMap;
    
    public static final DiskInfoMappingManager INSTANCE = new DiskInfoMappingManager();
    
    private final long diskInfoResponseTimeout = 3000L;  // milliseconds; three seconds.
    
    private DiskInfoMappingManager()
    {    	
    	diskInfoMap = new HashMap(10);
    }
    
    /**
     * 缓存磁盘信息响应
     * @param key Integer
     * @param response GetDiskInfoResponse
     */
    public void cacheVirtualResponse(Integer key, GetDiskInfoResponse response)
    {
		// The HashMap is not thread-safe on its own, so every read, write and the timeout task
		// synchronize on the map itself.
		synchronized(diskInfoMap)
		{
			diskInfoMap.put(key, response);
		}
    }
    
    /**
     * 获取key对应的磁盘信息响应
     * @param key Integer
     * @return GetDiskInfoResponse
     */
    public GetDiskInfoResponse getVirtualResponses(Integer key)
    {
		synchronized(diskInfoMap)
		{
			return (GetDiskInfoResponse) diskInfoMap.get(key);
		}
    }
    
    /**
     * 删除key对应的磁盘信息响应
     * @param key Integer
     */
    public void removeVirtualResponses(Integer key)
    {
    	synchronized(diskInfoMap)
    	{
    		diskInfoMap.remove(key);
    	}
    }
    
    /**
     * 开始定时检测磁盘信息返回超时情况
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
					synchronized(diskInfoMap)
					{
						// The task only removes the key, so a response already removed through
						// removeVirtualResponses makes it do nothing.
						if(diskInfoMap.containsKey(key))
						{
							diskInfoMap.remove(key);
						}
					}
				}
			};
		    WorkDistributor.getWorkDistributorSingleton().doWork(1, runnable, diskInfoResponseTimeout);
	    }
	    catch (Exception e)
	    {
	        // If queuing fails, only an error is logged and the response stays cached until
	        // removed explicitly.
	        log.error("VDM Response Timeout fail, actionID is " + key);
	    }
    }    
}
