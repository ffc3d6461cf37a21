/*
 * Caches a file's contents as fixed 32K chunks in a named shared cache reached through
 * CachedDeviceManager, and keeps a local map of the chunk keys this object has stored. Reads are
 * split into chunk-aligned requests that are each looked up by key. The pieces are stitched into
 * one response only when no request is left missing; otherwise the missing chunk requests go back
 * to the caller. Stored responses are copied into the cache and their offset and size recorded in
 * the map, which invalidation, clearing and change notifications then walk to untrust or delete
 * entries in the shared cache.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.concurrent.SafeIterator;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachedFile implements DirectoryCache {
	
	
	/**
	 * Records the offset, size and key of one stored chunk; handleChangeNotification rebuilds
	 * lookup keys from the start and size.
	 */
	protected class CachedChunk {
		protected long chunkStart;
		protected int chunkSize;
		protected Long key;
	}
	
	
	/**
	 * Passed as the time argument of every putItem call made here.
	 */
	static final int TIMETOTRUSTMS = 1000*60*2;  // 2 minutes
	static final int BASECHUNKSIZE = 32 * 1024;  // 32K fixed chunk size
	/**
	 * Lowest chunk offset added so far; starting at Long.MAX_VALUE lets the first added chunk
	 * always replace it, and nothing here raises it again when chunks are removed or cleared.
	 */
	long startInCache = Long.MAX_VALUE;
	String path;
	String cacheName;
	FileHash currentHash;
	/**
	 * Maps each key this object stored to its CachedChunk; it can fall out of step with the shared
	 * cache, which getCachedChildItem partly repairs when it finds a recorded key whose entry is
	 * gone.
	 */
	Map cachedChunkMap = new ConcurrentHashMap();
	private static Logger log = LoggerFactory.getLogger(CachedFile.class);

	
	public CachedFile(String path, String cacheName, FileHash currentHash)
	{
		this.path = path;
		this.cacheName = cacheName;
		this.currentHash = currentHash;
		// Sets the block size on the CacheKeys class itself, so every construction applies it for
		// all key making, not only for this file.
		CacheKeys.setFixedFileBlockSize(BASECHUNKSIZE);
	}
	
	
	public String getCacheName()
	{
		return cacheName;
	}
	
	
	public String getPath()
	{
		return path;
	}
	

	public void setpath(String filePath)
	{
		path = filePath;
	}
	
	
	/**
	 * fileAction must be a GetFileDataRequest, since both the chunk splitter and buildResponse
	 * cast it; the result is null on any miss, and the caller then fetches what was appended to
	 * missingChildItemRequests.
	 */
	public PririTiaFileAction getCachedChildItem(PririTiaFileAction fileAction, List missingChildItemRequests)
	{
		assert(missingChildItemRequests != null);
		PririTiaFileAction responseAction = null;
		
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		
		List cachedChunksForRequest = new ArrayList();
		List chunkRequests = createChildItemRequests(fileAction);  // break request into the necessary number of chunks to load from cache
		if(cache != null) {
			Iterator iter = chunkRequests.iterator();
			
			while(iter.hasNext()) {
				PririTiaFileAction chunkRequestAction = (PririTiaFileAction) iter.next();
				Long key = CacheKeys.makeKey(chunkRequestAction);
				GetFileDataResponse cachedDataResponse = (GetFileDataResponse) cache.getItem(key);
				
				//is File Data Response in cache AND is it trusted?
				if(cachedDataResponse != null && cache.isTrusted(key)) {
					// An entry with a negative offset, no bytes or no data is marked untrusted
					// instead of being used.
					if((cachedDataResponse.getFileOffset() >= 0) && (cachedDataResponse.getSize() >= 1) && (cachedDataResponse.getFileData() != null)) {
						// A copy stamped with the caller's action ID is used, so the cached entry
						// itself is never handed out.
						cachedChunksForRequest.add(copyAction(cachedDataResponse, fileAction.getActionID()));
					} else {
						log.error("Invalid cached file data response, marking untrusted: " + cachedDataResponse);
						cache.setIsTrusted(key, false);
					}
				} else {
					//is key in cache, but data response is not? might have been deleted by an update 
					if (cachedDataResponse == null && cachedChunkMap.containsKey(key)) { 
							cachedChunkMap.remove(key);
						}
					
					// Every absent or untrusted chunk goes back as a full 32K request aligned to a
					// chunk boundary.
					missingChildItemRequests.add(chunkRequestAction);
				}
			}
		}
		
		// A partial hit yields null; with no cache, or a request that split into no chunks, both
		// lists stay empty and the result is null as well.
		if(missingChildItemRequests.isEmpty() && !cachedChunksForRequest.isEmpty() ) {
			responseAction = buildResponse((GetFileDataRequest)fileAction, cachedChunksForRequest);
		}
		return responseAction;
	}
	
	
	/**
	 * fileAction must be a GetFileDataResponse. A new key stores a copy, an untrusted entry is
	 * replaced by the response object itself and trusted again, and a trusted entry is left alone;
	 * in all three cases the chunk is recorded in the map.
	 */
	public void addChildCachedItem(PririTiaFileAction fileAction)
	{
		GetFileDataResponse dataResponse = (GetFileDataResponse)fileAction;
		Long key = CacheKeys.makeKey(fileAction);
		
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		if(cache != null)  {
			Object cachedItem = cache.getItem(key);
			
			if (cachedItem == null) {
				cache.putItem(key, copyAction(dataResponse), TIMETOTRUSTMS);
			} else {
				//File data response exists in cache, but is not trusted
				if(!cache.isTrusted(key)) {
					cache.putItem(key, dataResponse, TIMETOTRUSTMS);
					cache.setIsTrusted(key, true);
				}
			}
			
			CachedChunk fileChunk = new CachedChunk();
			fileChunk.chunkStart = dataResponse.getFileOffset();
			fileChunk.chunkSize = dataResponse.getSize();			
			fileChunk.key = key;
			
			cachedChunkMap.put(key, fileChunk);
			
			if(fileChunk.chunkStart < startInCache) {
				startInCache = fileChunk.chunkStart;
			}
		}
	}
		
	/**
	 * Accepts a request or a response; the offset and size are read only for the log message. The
	 * key leaves the local map even when no cache is found.
	 */
	public void removeChildCachedItem(PririTiaFileAction fileAction)
	{
		int size = 0;
		long startOffset = 0;
		
		assert (fileAction instanceof GetFileDataRequest || fileAction instanceof GetFileDataResponse);
		if (fileAction instanceof GetFileDataRequest) {
			 startOffset = ((GetFileDataRequest)fileAction).getFileOffset();
			 size = ((GetFileDataRequest)fileAction).getSize();
		 } else if (fileAction instanceof GetFileDataResponse)  {
				startOffset = ((GetFileDataResponse)fileAction).getFileOffset();
				size = ((GetFileDataResponse)fileAction).getSize();
		 }
		
		Long key = CacheKeys.makeKey(fileAction);
		
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		
		if(cache != null) {
			if (cache.isItemCached(key)) {
				cache.deleteItem(key);
				log.debug("Deleted File Data response from cache for path: " + fileAction.getFile().getPathName() + ", offset: " + startOffset + " size: " + size );
			}
		}
			
		if (cachedChunkMap.containsKey(key)) {
				cachedChunkMap.remove(key);
			}
	}
	
	/**
	 * The argument is not used. Every known key is untrusted and then forgotten, so the entries
	 * stay in the shared cache but later reads treat them as missing.
	 */
	public void invalidateCachedChildItems(PririTiaFileAction fileAction)
	{
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		
		if(cache != null) {
			Iterator iter = cacheKeyIterator();
			while(iter.hasNext()) {
				Object key = iter.next();
				if(cache.isItemCached(key)) {
					cache.setIsTrusted(key, false);
				}
			}
		}
		cachedChunkMap.clear();
	}

	
	/**
	 * Checks only the local map, not whether the shared cache still holds or trusts the entry.
	 */
	public boolean containsChildItem(PririTiaFileAction fileAction)
	{
		Long key = CacheKeys.makeKey(fileAction);
		return cachedChunkMap.containsKey(key);
	}
	
	
	public List getUncachedChildItemRequests(PririTiaFileAction fileAction)
	{
		return null;
	}	
		
	public Iterator cacheKeyIterator()
	{
		return new SafeIterator(cachedChunkMap.keySet(), cachedChunkMap.keySet().iterator());
	}	
	
	/**
	 * Deletes every recorded entry from the shared cache; the map is emptied even when no cache is
	 * found.
	 */
	public void clear()
	{
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		if(cache != null) {
			Iterator iter = cacheKeyIterator();
			while(iter.hasNext()) {
				Object key = iter.next();
				if(cache.isItemCached(key)) {
					cache.deleteItem(key);
				}
			}
		}
		cachedChunkMap.clear();
	}
	
	/**
	 * Unlike invalidateCachedChildItems, the keys stay in the map, so later calls still reach
	 * these entries.
	 */
	public void markAllUntrusted()
	{
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		if(cache != null) {
			Iterator iter = cacheKeyIterator();
			while(iter.hasNext()) {
				Object key = iter.next();
				if(cache.isItemCached(key)) {
					cache.setIsTrusted(key, false);
				}
			}
		}	
	}
	
	/**
	 * Clears the watched flag on each recorded entry and keeps the keys.
	 */
	public void markAllUnwatched()
	{
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		if(cache != null) {
			Iterator iter = cacheKeyIterator();
			while(iter.hasNext()) {
				Object key = iter.next();
				if(cache.isItemCached(key)) {
					cache.setIsWatched(key, false);
				}
			}
		}	
	}

	protected GetFileDataResponse copyAction(GetFileDataResponse requestAction)
	{
		return new GetFileDataResponse(requestAction, false);
	}
	
	/**
	 * This overload also stamps the copy with a given action ID so one cached chunk can answer a
	 * particular request.
	 */
	protected GetFileDataResponse copyAction(GetFileDataResponse requestAction, int actionID)
	{
		return new GetFileDataResponse(requestAction, actionID, false);
	}	

	/**
	 * Example: offset 40000, size 30000 rounds down to boundary 32768, grows size by 7232 to
	 * 37232, and rounds up to 2 chunks at 32768 and 65536, covering bytes up to 98304 past the
	 * request's end at 70000. A zero size on an aligned offset gives an empty list.
	 */
	protected List createChildItemRequests(PririTiaFileAction fileAction)
	{
		long offset = 0;
		int size = 0;
		long startBoundary;
		FileHash currentHash = null;
		List requestList = new ArrayList();
		offset = ((GetFileDataRequest)fileAction).getFileOffset();
		size = ((GetFileDataRequest)fileAction).getSize();
		currentHash = ((GetFileDataRequest)fileAction).getCurrentHash();
		startBoundary = (offset / BASECHUNKSIZE);
		startBoundary = startBoundary * BASECHUNKSIZE;
		size += (int)(offset - startBoundary);
		// Ceiling division, so a trailing partial chunk still gets its own request.
		int totalChunks = (size % BASECHUNKSIZE == 0) ? (size/BASECHUNKSIZE) : (size/BASECHUNKSIZE) + 1;
		for(int i = 0; i < totalChunks; i++) {
			GetFileDataRequest req = new GetFileDataRequest(fileAction.getFile(), startBoundary + i * BASECHUNKSIZE, BASECHUNKSIZE, currentHash);
			requestList.add(req);
		}
		return requestList;
	}
	
	/**
	 * @param cachedChunksForRequest is the list of fixed size Cached chunks 
	 * that correspond to appropriate chunk ranges for the request action offset
	 */
	
	protected GetFileDataResponse buildResponse(GetFileDataRequest requestAction, List cachedChunksForRequest)
	{
		// The buffer always has the requested length; when cached chunks run short its tail stays
		// zero and actualSize tells how much is real.
		byte[] buffer = new byte[requestAction.getSize()];
		//actual size of the request set to originally requested
		int requestedSize = requestAction.getSize(); 
		//actual size of the received data after adjustments
		int actualSize = 0;
		long requestedOffset =  requestAction.getFileOffset();
		GetFileDataResponse responseChunk;
		GetFileDataResponse dataResponse = null;
		
		int srcIdx = -1;
		int destIdx = 0;
		int length = 0;
		int prevLength = 0;
		
		if(requestedOffset < 0) {
			log.error("CachedFile.buildResponse - negative requested offset, returning null");
			return null;
		}
		// assemble the chunks based on file offset from request action
		Iterator iter = cachedChunksForRequest.iterator();
		while(iter.hasNext()) {
			responseChunk = (GetFileDataResponse)iter.next();

			// Collapses any negative size to -1 and otherwise keeps the size unchanged.
			int chunkSize = (responseChunk.getSize() < 0) ? (-1) : ((responseChunk.getSize() == 0) ? (0) : (responseChunk.getSize()));
			
			if(chunkSize < 0) {
				log.error("CachedFile.buildResponse - cached chunk has negative size returning null");
				return null;
			}
			
			// The first chunk is entered at the request's offset within it; later chunks are
			// copied from their start, placed right after the bytes already written.
			if(srcIdx == -1) {
				srcIdx = (int) (requestedOffset - responseChunk.getFileOffset());
				if(srcIdx < 0) {
					log.error("CachedFile.buildResponse - requestedOffset < chunk Offset, returning null");
					return null;
				}
				// Continuing the 40000/30000 example with full chunks: srcIdx is 7232, so 25536
				// bytes come from the first chunk; the second starts at destIdx 25536 and supplies
				// the remaining 4464, giving actualSize 30000.
				int initialLength = (responseChunk.getSize() == 0) ? 0 : responseChunk.getSize() - srcIdx;
				length = (requestedSize < initialLength) ? requestedSize : initialLength;
			} else {
				srcIdx = 0;
				destIdx +=  prevLength;
				int remainingSize = requestedSize - actualSize;
				// Once the request is filled, any further chunk gets length 0 and copies nothing.
				length = (remainingSize > chunkSize) ? chunkSize : remainingSize;
			}
			
			try {
				if(responseChunk.getFileData() != null) {
					System.arraycopy(responseChunk.getFileData(), srcIdx, buffer, destIdx, length);
					prevLength = length;
					actualSize += length;
				} else {
					// A chunk without data stops assembly and reports size 0, though the buffer
					// keeps what was already copied.
					actualSize = 0;
					break;
				}
			} catch(ArrayIndexOutOfBoundsException ex) {
				log.error("CachedFile.buildResponse - array out of bounds, srcIdx:" + srcIdx +
						" destIdx: " + destIdx + "length: " + length + "\n requested offset: " + requestAction.getFileOffset() +
						" requested size: " + requestedSize + " cached chunk size: " + responseChunk.getSize() + " cached chunk offset: " + responseChunk.getFileOffset());
				ex.printStackTrace();
				return null;
			}
		}
		
		dataResponse = new GetFileDataResponse(requestAction.getFile(), requestAction.getActionID(), buffer, requestedOffset, actualSize, 0);
		
		return dataResponse;
	}
	
	/**
	 * For each recorded chunk the key is rebuilt from the notification's file, the stored start
	 * and size, and the hash given to the constructor. A data change untrusts the entry; a delete
	 * or move removes it from the shared cache but not from the local map.
	 */
	public boolean handleChangeNotification(PririTiaFileAction changeNotifyAction)
	{
		boolean deleted = false;
		int changeType = changeNotifyAction.getFileActionType();
		
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
		com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
		
		if(cache != null) {	
			Set chunkKeys = cachedChunkMap.keySet();
			Iterator iter = chunkKeys.iterator();
			while(iter.hasNext()) {
				CachedChunk fileChunk = (CachedChunk)cachedChunkMap.get(iter.next());
				GetFileDataRequest findDataRequest = new GetFileDataRequest(changeNotifyAction.getFile(), 
						fileChunk.chunkStart, fileChunk.chunkSize, currentHash);
				Long key = CacheKeys.makeKey(findDataRequest);
				PririTiaFileAction responseAction = (PririTiaFileAction) cache.getItem(key);
				// 52: file data response; 11: untrust; 9 and 18: delete
				if ((responseAction != null) && (responseAction.getFileActionType() == FileActionType.GETFILEDATARESPONSE_TYPE)) {
					if (changeType == FileActionType.FILEDATACHANGENOTIFICATION_TYPE) {
						cache.setIsTrusted(key, false);
					} else if ((changeType == FileActionType.DELETECHANGENOTIFICATION_TYPE) ||
							(changeType == FileActionType.MOVECHANGENOTIFICATION_TYPE)) {
						cache.deleteItem(key);
						if(!deleted) {
							deleted = true;
						}
					}
				}	
			}
		}
		// Returns false when any entry was deleted and true otherwise, including when no cache was
		// found.
		return deleted ? false : true ;	
	}
	
	/**
	 * Reflects only the local map; entries left in the shared cache after invalidation are not
	 * counted.
	 */
	public boolean isEmpty()
	{
		return cachedChunkMap.isEmpty();
	}
 }
