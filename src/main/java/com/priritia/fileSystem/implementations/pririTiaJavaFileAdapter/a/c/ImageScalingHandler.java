/*
 * Answers file-data and file-info requests for jpg, jpeg, gif and png files with scaled thumbnail
 * bytes in place of the original content. getTranscodedResponse checks the parameter keys and the
 * extension, then dispatches on the action type to getFileDataResponse or getFileInfoResponse.
 * Both of those call the synchronized getData. getData builds a TranscodingCacheKey from the path,
 * the transcoding string and the last-modified time, and returns cached bytes or generates them
 * with an OS-specific thumbnail generator before storing them in the shared cache manager. The
 * static verbose flag gates extra logging for every instance.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.exception.PririTiaFileIOException;
import com.priritia.fileSystem.implementations.crawlFileAdapter.SqliteAccessor;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a.TranscodingCacheKey;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.TranscodingUtils;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileEntry;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileUtils;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.ResponseFactory;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageScalingHandler implements com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.Transcoder {

  private static Logger LOGGER = LoggerFactory.getLogger(ImageScalingHandler.class);

  /**
   * Lowercased once at construction, so getData's comparisons against "windows " and "linux" are
   * case-insensitive.
   */
  private final String os_name = System.getProperty("os.name").toLowerCase();

  private final String os_arch = System.getProperty("os.arch").toLowerCase();

  private static boolean isVerbose = false;

  /**
   * Holds lowercase extensions only; validateExtensionName lowercases its input before the lookup.
   */
  private List supportedInputExtensionList = new ArrayList();

  com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a.TranscodingCacheManager cacheManager;

  /**
   * Constructor. Registers the supported input extensions and obtains the cache manager.
   */
  public ImageScalingHandler() {
    supportedInputExtensionList.add("jpg");
    supportedInputExtensionList.add("jpeg");
    supportedInputExtensionList.add("gif");
    supportedInputExtensionList.add("png");

    cacheManager = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a.TranscodingCacheManager.getCacheManager();
  }

  /**
   * @param request the file action to answer
   * @param transcodingParametersMap the transcoding parameters
   * @return the response for the request
   */
  public AbstractResponse getTranscodedResponse(PririTiaFileAction request, Map transcodingParametersMap) {
    assert (request != null);

    AbstractResponse response;

    try {
    	LOGGER.debug("[ImageScalingHandler] getTranscodedResponse() 0!0");
      // Both checks throw PririTiaException, which the catch below turns into an error response
      // through ResponseFactory, so callers always get a response rather than an exception.
      if (!ImageScalingTranscodingHelper.validateTranscodingKeys(transcodingParametersMap)) {
    	  LOGGER.warn("[ImageScalingHandler] getTranscodedResponse() including unsupported keys");
        throw new PririTiaException("including unsupported keys");
      }

      // For example, "Photo.JPG" yields "jpg" and passes, while "notes.txt" is rejected before any
      // file access.
      if (!validateExtensionName(request.getFile().getName())) {
    	  LOGGER.warn("[ImageScalingHandler] getTranscodedResponse() Transcoding file extension name incorrect");
        throw new PririTiaException("Transcoding file extension name incorrect");
      }

      int requestType = request.getFileActionType();
      switch (requestType) {
        case FileActionType.GETFILEDATAREQUEST_TYPE: // get file data
          response = getFileDataResponse((GetFileDataRequest) request, transcodingParametersMap);
          break;

        case FileActionType.GETFILEINFOREQUEST_TYPE: // get file info
			response = getFileInfoResponse((GetFileInfoRequest) request, transcodingParametersMap);
			break;
			
        // Action types other than data and info are answered with a message response rather than
        // an exception.
        default:
          response = ResponseFactory.getResponse(request, "This request " + request.getClass().getName() + " is unsupported, ");
      }
    } catch (Exception e) {
    	LOGGER.warn("[ImageScalingHandler] getTranscodedResponse(), Exception!!! ");
      response = ResponseFactory.getResponse(request, e);
    }

    return response;
  }

  /**
   * @return the transcoding type handled here
   */
  public String getType() {
    return "imageScaling";
  }

  /**
   * Directories and negative sizes get error responses with status 1. If anything throws while
   * resolving or reading the source file, getData is retried with a null file, which keys the
   * cache on the real path and a database-stored modified time, so a thumbnail cached earlier can
   * still be served. If that retry throws PririTiaException, the response carries the first
   * exception e.
   */
  private GetFileDataResponse getFileDataResponse(GetFileDataRequest request, Map tanscodingParameters) {
  	
  	if(getVerboseStatus()){
  	LOGGER.info("[ImageScalingHandler] getFileDataResponse()");
  	}
    GetFileDataResponse response = null;
    FileIdentifier fileIdentifier = request.getFile();
    int actionID = request.getActionID();

    try {
      PririTiaFileEntry file = getPririTiaFile(fileIdentifier);

      if (file.isDirectory()) {
        response = new GetFileDataResponse(fileIdentifier, actionID, null, 0, 0, 1, new PririTiaFileIOException("Can't read a folder."));
        return response;
      }

      long offset = request.getFileOffset();
      int size = request.getSize();

      if (size < 0) {
        String msg = "[executeGetFileDataRequest] error: negative size (" + size + ")";
        response = new GetFileDataResponse(fileIdentifier, actionID, null, 0, 0, 1, new PririTiaException(msg));
        LOGGER.error(msg);
        return response;
      }
	LOGGER.debug("[ImageScalingHandler] getFileDataResponse() before calling getData()");
      byte[] data = getData(request, file, tanscodingParameters);

      // getData returns the whole thumbnail; the requested offset and size are passed to the
      // response unchanged.
      response = new GetFileDataResponse(fileIdentifier, actionID, data, offset, size, 0);
    } catch (Exception e) {
      LOGGER.info("[ImageScalingHandler] source file is not exist, the thumbnail will return to user side");
        try {
          byte[] data = getData(request, null, tanscodingParameters);
          response = new GetFileDataResponse(fileIdentifier, actionID, data, request.getFileOffset(), request.getSize(), 0);
        } catch (PririTiaException ex) {
          LOGGER.warn("[getTranscodedResponse] get thumbnail error: " + e.getMessage());
          response = new GetFileDataResponse(fileIdentifier, actionID, null, 0, 0, 1, e);
        }
    }
    return response;
  }

  private GetFileInfoResponse getFileInfoResponse(GetFileInfoRequest request, Map tanscodingParameters) {
    GetFileInfoResponse response;
    int actionID = request.getActionID();
    FileIdentifier fileIdentifier = request.getFile();
    try {
		PririTiaFileEntry file = getPririTiaFile(fileIdentifier);
		if(getVerboseStatus()){
	  	LOGGER.info("[ImageScalingHandler] getFileInfoResponse(), pririTiaFile.isDirectory()=  " + file.isDirectory());
		}
      if (file.isDirectory()) {
      	if(getVerboseStatus()){
  		LOGGER.info("[ImageScalingHandler] getFileInfoResponse(), Can't read a folder.!!! ");
    }
        response = (GetFileInfoResponse) ResponseFactory.getResponse(request, new PririTiaFileIOException("Can't read a folder."));
      } else {
      	TranscodingCacheKey cacheKey = new TranscodingCacheKey(file.getFile().getPath(),request.getFile().getTransCodingString(), file.getFile().lastModified());
      	Object data = cacheManager.getData(cacheKey);
      	
			// getData repeats the cache lookup and generates the thumbnail on a miss, so the
			// reported size is the thumbnail's byte length, not the source file's.
			data = getData(request, file, tanscodingParameters);
	
	      response = new GetFileInfoResponse(fileIdentifier, actionID, null, 0);
	      response.setDirectory(false);
	      response.setReadOnly(true);
	
	      // If getData returned null, for example on an OS it doesn't handle, this line throws,
	      // and the catch below turns that into an error response with status 1.
	      response.setSize(((byte[]) data).length);
	
	      // Timestamps and attribute flags come from the source file, not from the thumbnail.
	      response.setCreatedTime(PririTiaFileUtils.getSingleton().getCreatedTime(file));
	      response.setAccessTime(PririTiaFileUtils.getSingleton().getAccessTime(file));
	      response.setModifiedTime(PririTiaFileUtils.getSingleton().getModifiedTime(file));
	      response.setHidden(PririTiaFileUtils.getSingleton().isHidden(file));
	      response.setArchive(PririTiaFileUtils.getSingleton().isArchive(file));
	      response.setSystem(PririTiaFileUtils.getSingleton().isSystem(file));
      }
    } catch (Exception e) {
      response = new GetFileInfoResponse(fileIdentifier, actionID, null, 1, e);
    }
    return response;
  }
  
  
  
  /**
   * Resolves the identifier's path name through the utils singleton; a failure here surfaces as
   * PririTiaFileIOException to the caller's catch.
   */
  private PririTiaFileEntry getPririTiaFile(FileIdentifier identifier) throws PririTiaFileIOException {
	     assert (identifier != null);
	     return PririTiaFileUtils.getSingleton().createPririTiaFile(identifier.getPathName());
	   }

  /**
   * Takes the text after the last dot: "a.tar.png" gives "png" and passes, "README" has no dot and
   * fails, and "a." gives an empty extension and fails.
   */
  private boolean validateExtensionName(String pathName) {
    // get extension name
    int idx = pathName.lastIndexOf(".");
    if (idx == -1) {
      return false;
    }
    String extension = pathName.substring(idx + ".".length());

    if (supportedInputExtensionList.contains(extension.toLowerCase())) {
      return true;
    }

    return false;
  }

  /**
   * Synchronized on the instance, so concurrent requests through one handler generate and cache
   * thumbnails one at a time.
   */
  private synchronized byte[] getData(PririTiaFileAction request, PririTiaFileEntry file, Map tanscodingParameters) throws PririTiaException {
    TranscodingCacheKey cacheKey = null;
    String path = null;
    // A null file means the source couldn't be resolved. The key then uses the real path, and the
    // generator receives the logical name.
    if (file == null) {
      String name = request.getFile().getPathName();

      String realPath = PririTiaFileUtils.getSingleton().getRealPath(name);

      // get lastModifyDate from database
      long fileLastModified = 0;

      // The database lookup is skipped for one application type; that case, and a lookup that
      // fails, both leave the time at 0 in the key.
      if (lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() != 20) {
        try {
          fileLastModified = SqliteAccessor.getDatabaseAgentSingleton().findLastModifyDate(realPath);
          // The stored value is multiplied by 1000 to give milliseconds, matching the
          // File.lastModified value used for keys in the other branch.
          fileLastModified = fileLastModified * 1000;
        } catch (Exception e) {
          LOGGER.error("findLastModifyDate exception " + e);
        }
      }

      //fixme cacheKey should make alone method to create
      cacheKey = new TranscodingCacheKey(realPath,request.getFile().getTransCodingString(), fileLastModified);
      path = name;
      LOGGER.info("pririTiaFile is null" + ",path = " + realPath +"lastModified=" + fileLastModified);
    }
    else
    {
    	 //fixme cacheKey should make alone method to create
        cacheKey = new TranscodingCacheKey(file.getFile().getPath(),request.getFile().getTransCodingString(), file.getFile().lastModified());
        path = file.getFile().getPath();
        LOGGER.debug("path = " + file.getFile().getPath() +"," +
        		"lastModified=" + file.getFile().lastModified() 
        		 + ",pathName = "
        	     + request.getFile().getPathName());
    }

    // Only a cached byte[] counts as a hit; any other object, or none, leads to regeneration.
    Object data = cacheManager.getData(cacheKey);
    byte[] bytes = null;
    if (data != null && data instanceof byte[]) {
      bytes = (byte[]) data;
    } else {
      // When "wd_photo_type" is present, the parameters are rebuilt from the cache key's
      // transcoding string, so width and height come from that string.
      if (tanscodingParameters.containsKey("wd_photo_type")) {
        tanscodingParameters = TranscodingUtils.getTranscodingParamMap(cacheKey.getTranscodingParams());
      }

      if(getVerboseStatus()){
      	System.out.println("[ImageScalingHandler] getData()" + os_name);
      }
      // The trailing space matters: "Windows 10" lowercases to "windows 10" and matches, while
      // Linux requires the exact name "linux". Other OS names run no generator and leave bytes
      // null.
      if (os_name.startsWith("windows ")) {
    	  
        bytes = lorlelin.webTop.device.webDisk.device.ThumbnailGenerator.getThumbnailData(ImageScalingTranscodingHelper.getWidth(tanscodingParameters), ImageScalingTranscodingHelper.getHeight(tanscodingParameters), path);
      } else if (os_name.equals("linux"))
      {
      	if(getVerboseStatus()){
  		LOGGER.info("[ImageScalingHandler] getData(), !!==!!>>  NAS <<!!==!! ");
    }
        bytes = lorlelin.webTop.device.webDisk.device.ThumbnailGeneratorWithNativeTools.getThumbnailData(ImageScalingTranscodingHelper.getWidth(tanscodingParameters),
          ImageScalingTranscodingHelper.getHeight(tanscodingParameters), path);
      }

      // Whatever the generator returned is stored, including null, under the same key later
      // lookups build.
      cacheManager.putData(cacheKey, bytes);
    }
    return bytes;
  }
  
  /**
   * Static, so it changes logging for every handler instance, and each change is echoed to
   * standard output.
   */
  public static void setVerboseStatus(boolean isVerbose_in){
   	 isVerbose = isVerbose_in;
   	 System.out.println(" Thumbnail VERBOSE =" + isVerbose );
  }
	 
  public static boolean getVerboseStatus(){
 	return isVerbose;
  }
  
}
