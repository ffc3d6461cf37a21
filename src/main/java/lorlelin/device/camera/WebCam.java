/*
 * Opens a capture device through static LorlelinCaptureWindow calls and copies its frames into
 * caller arrays. getWebCam(isVisible) runs initialize3, which first tries easyInit to reopen the
 * driver remembered in static fields from an earlier full scan. Failing that, it launches an
 * external CameraDetector process, polls CameraDetector.txt for a matching test id, probes 640x480
 * support, and opens at 320x240. getWebCam with an explicit index skips detection and opens
 * directly. The static last-camera fields are shared by every instance; close chooses its teardown
 * from currentlyOpenCameraDriverIndex.
 */
package lorlelin.device.camera;

import java.util.Random;

import lorlelin.nativeCode.LorlelinCaptureWindow;
import lorlelin.util.PropertyFile;
import lorlelin.util.ThreadUtil;

/**
 * Camera access goes through the static native LorlelinCaptureWindow, so only one capture window
 * exists at a time.
 */
public class WebCam implements VideoSource
{
	/**
	 * Current capture size; the detection paths set it to 320x240, and setResolution changes it.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Advertised maximum; set to 640x480 only when the high-resolution probe succeeded.
	 */
	private int maxImageWidth = 320;
	private int maxImageHeight = 240;
	/**
	 * Guards the update methods, which return false while this is false.
	 */
	private boolean isCameraOpen = false;
	/**
	 * -1 means no driver is open; close does a full disconnect only when this is 0 or more.
	 */
	private int currentlyOpenCameraDriverIndex = -1;

	public static WebCam getWebCam()
	{
		boolean defaultIsVisible = true;
		return getWebCam(defaultIsVisible);
	}
	/**
	 * Returns null if the native library fails to load or initialization fails; on failure close
	 * runs first so the window is released.
	 */
	public static WebCam getWebCam(boolean isVisible)
	{
		if(!loadLibrary())
		{
			return null;
		}
		WebCam webCam = new WebCam();
		boolean initSuccessful = webCam.initialize3(isVisible);
		if(!initSuccessful)
		{
			webCam.close();
			return null;
		}
		return webCam;
	}
	public static WebCam getWebCam(int cameraIndex, int resX, int resY, boolean isVisible)
	{
		if(!loadLibrary())
		{
			return null;
		}
		WebCam webCam = new WebCam();
		// The camera is not open yet, so this only records 320x240; initialize immediately
		// replaces it with resX and resY.
		webCam.setResolution(320, 240);
		boolean initSuccessful = webCam.initialize(cameraIndex, resX, resY, isVisible);
		if(!initSuccessful)
		{
			webCam.close();
			return null;
		}
		return webCam;
	}
	public static boolean loadLibrary()
	{
		return LorlelinCaptureWindow.loadLibrary();
	}
	public int getMaxWidth()
	{
		return maxImageWidth;
	}
	public int getMaxHeight()
	{
		return maxImageHeight;
	}
	/**
	 * Example: with a 640x480 maximum, both 640x480 and 320x240 return true, while 160x120 returns
	 * false.
	 */
	public boolean isResolutionSupported(int width, int height)
	{
		if(width==320 && height==240)
		{
			//always support this resolution
			return true;
		}
		if(width==maxImageWidth && height==maxImageHeight)
		{
			//max is supported
			return true;
		}
		return false;
	}

	private synchronized boolean initialize3(boolean isVisible)
	{
		isCameraOpen = false;
		if(easyInit())
		{
			//quick init went ok
		}
		else
		{
			//do fullScan
			System.out.println("Camera Finding: fullScan: getting index");
			// Blocks for up to 10 seconds while the external detector runs.
			int cameraDriverIndex = getCameraIndex();
			if(cameraDriverIndex == -1)
			{
				return false;
			}

			//max of 640x480
			System.out.println("Camera Finding: fullScan: determining resolution");
			// The probe opens the driver at 640x480 and closes it again; the open below overwrites
			// isCameraOpen with the real result.
			lastCameraHighRes = doesSupportHighRes(cameraDriverIndex);
			if(lastCameraHighRes)
			{
				maxImageWidth = 640;
				maxImageHeight = 480;
			}
			else
			{
				maxImageWidth = 320;
				maxImageHeight = 240;
			}

			System.out.println("Camera Finding: fullScan: opening");
			isCameraOpen = LorlelinCaptureWindow.LorlelinCaptureWindowNative(cameraDriverIndex,320, 240, false);
			if(!isCameraOpen)
			{
				currentlyOpenCameraDriverIndex = -1;
				close();
				System.out.println("Camera Finding: fullScan: failed");
				return false;
			}
			//camera was opened
			System.out.println("Camera Finding: fullScan: successful");
			currentlyOpenCameraDriverIndex = cameraDriverIndex;
			imageWidth = 320;
			imageHeight = 240;

			// Remembering the driver lets later initialize3 calls in this JVM take the easyInit
			// path.
			lastCameraOpenedSuccessfully = true;
			lastCameraDriverIndex = cameraDriverIndex;
		}
		if(isVisible)
		{
			LorlelinCaptureWindow.showWindow(true);
			System.out.println("Camera Finding: showing camera");
		}
		isCameraOpen = true;
		return true;
	}
	/**
	 * Sets the driver index before close on success so close performs the full disconnect; either
	 * way the camera is closed on return.
	 */
	private boolean doesSupportHighRes(int cameraDriverIndex)
	{
		isCameraOpen = LorlelinCaptureWindow.LorlelinCaptureWindowNative(cameraDriverIndex,640, 480, false);
		if(isCameraOpen)
		{
			currentlyOpenCameraDriverIndex = cameraDriverIndex;
			close();
			return true;
		}
		currentlyOpenCameraDriverIndex = -1;
		close();
		return false;
	}

	/**
	 * Static, so a detection result is shared by every WebCam created afterwards.
	 */
	private static boolean lastCameraOpenedSuccessfully = false;
	private static int lastCameraDriverIndex = -1;
	private static boolean lastCameraHighRes = false;

	/**
	 * Reuses the remembered driver and high-resolution result without rerunning detection; on
	 * failure it clears the remembered flag so the caller, and later calls, fall back to the full
	 * scan.
	 */
	private boolean easyInit()
	{
		if(!lastCameraOpenedSuccessfully)
		{
			return false;
		}
System.out.println("Camera Finding: easy: driverIndex=" + lastCameraDriverIndex);
		if(lastCameraHighRes)
		{
			maxImageWidth = 640;
			maxImageHeight = 480;
		}
		else
		{
			maxImageWidth = 320;
			maxImageHeight = 240;
		}

        isCameraOpen = LorlelinCaptureWindow.LorlelinCaptureWindowNative(lastCameraDriverIndex,320, 240, false);
		if(!isCameraOpen)
		{
			lastCameraOpenedSuccessfully = false;
			currentlyOpenCameraDriverIndex = -1;
			close();
			System.out.println("Camera Finding: easy: failed");
			return false;
		}
		//camera was opened
		currentlyOpenCameraDriverIndex = lastCameraDriverIndex;
		imageWidth = 320;
		imageHeight = 240;
System.out.println("Camera Finding: easy: successful");

		return true;
	}
	/**
	 * Returns -1 if the detector cannot be started, gives no answer within 10 seconds, or reports
	 * -1; the file is polled every 100 ms.
	 */
	private int getCameraIndex()
	{
        int timeout = 10000; //10 seconds
        int recheckInterval = 100; //100ms or 1/10th of a second
		// A fresh id per run keeps a result file left by an earlier run from being mistaken for
		// this run's answer.
		int testID = getNextTestID();
		//start CameraDetector with the test id; it writes its result to CameraDetector.txt

		boolean success = lorlelin.util.j.CommandRunner.runFromCurrentDirectory("cmd /c start CameraDetector " + testID);
		if(!success)
		{
			return -1;
		}

		int foundIndex = -1;
        long t1 = System.currentTimeMillis();
        while((System.currentTimeMillis() - t1) < timeout)
		{
			ThreadUtil.snore(recheckInterval);
			foundIndex = getCurrentFoundCameraIndex(testID);
			if(foundIndex!=TEST_NOT_YET_DONE)
			{
				//test has been completed
				break;
			}
        }
		if(foundIndex==TEST_NOT_YET_DONE)
		{
			System.out.println("Camera Finding: test failed");
			return -1;
		}
		if(foundIndex==-1)
		{
			System.out.println("Camera Finding: test found no camera");
			return -1;
		}


		System.out.println("Camera Finding: test found camera " + foundIndex);
		return foundIndex;
	}
	/**
	 * A missing or unreadable file counts as not yet done, as does a file whose testIndex differs
	 * from testID.
	 */
	private int getCurrentFoundCameraIndex(int testID)
	{
		try
		{
			PropertyFile propertyFile = new PropertyFile("CameraDetector.txt");
			int fileTestID = propertyFile.getIntValue("testIndex",-1);
			if(fileTestID!=testID)
			{
				//test hasn't completed
				return TEST_NOT_YET_DONE;
			}
			return propertyFile.getIntValue("cameraDriverIndex",-1);
		}
		catch(Exception e)
		{
			//test hasn't been completed
			return TEST_NOT_YET_DONE;
		}
	}
	/**
	 * Kept distinct from -1, which the detector uses to report that no camera was found.
	 */
	private final static int TEST_NOT_YET_DONE = -100;
	private static int modFactor = 100;
	private static int counter = 0; //appended to the test id so consecutive ids differ
	/**
	 * Example: randomInt 123456789 gives 456789, then 456789*100 + counter 7 = 45678907, and
	 * counter advances to 8, wrapping at 100.
	 */
	private static int getNextTestID()
	{
		Random random = new Random(System.currentTimeMillis());

		int randomInt = random.nextInt();
		if(randomInt<0)
		{
			randomInt = -randomInt;
		}
		int testID = (randomInt % 1000000);
		testID = testID*modFactor + counter;
		counter = (counter+1)%modFactor;
		return testID;
	}


	/**
	 * On a fresh instance the camera is closed, so setResolution only records the size, and the
	 * native open then uses it.
	 */
	private synchronized boolean initialize(int cameraIndex, int width, int height, boolean isvisible)
	{
		setResolution(width,height);
		boolean success = LorlelinCaptureWindow.LorlelinCaptureWindowNative(cameraIndex, imageWidth, imageHeight, true);
		isCameraOpen = success;
		currentlyOpenCameraDriverIndex = success ? cameraIndex : -1;
		System.out.println("Web cam init done.");
		return success;
	}

	/**
	 * If the camera is open, the fields change only after the native resize succeeds; if it is
	 * closed, the size is just stored for the next open. A request matching the open size returns
	 * true without a native call.
	 */
	public synchronized boolean setResolution(int width, int height)
	{
		if(isCameraOpen && imageWidth == width && imageHeight == height)
		{
			return true;
		}

		if(isCameraOpen)
		{
			boolean resizeSuccessful = LorlelinCaptureWindow.resize(width,height,true);
			if(!resizeSuccessful)
			{
				return false;
			}
		}
		imageWidth = width;
		imageHeight = height;
		return true;
	}

	public int getWidth()
	{
		return imageWidth;
	}
	public int getHeight()
	{
		return imageHeight;
	}

	/**
	 * Fills destData from the native window; returns false whenever the camera is not open.
	 */
	public synchronized boolean updateColorVideoData(int[] destData)
	{
		if(!isCameraOpen)
		{
			return false;
		}
		return LorlelinCaptureWindow.captureColorData(destData);
	}
	/**
	 * Returns false in every case, whether or not the camera is open.
	 */
	public synchronized boolean updateBWVideoData(byte[] destData)
	{
		if(!isCameraOpen)
		{
			return false;
		}
		//not implemented
		return false;
	}

	public synchronized boolean updateYUVVideoData(byte[] destData)
	{
		if(!isCameraOpen)
		{
			return false;
		}
		//not implemented
		return false;
	}
	public synchronized boolean updateYUV22VideoData(byte[] destData)
	{
		if(!isCameraOpen)
		{
			return false;
		}
		return LorlelinCaptureWindow.captureYUV22Data(destData);
	}

	/**
	 * With no driver index it only closes the window. Otherwise it disconnects and closes, then
	 * reopens the same driver at 0x0 and disconnects and closes that window too, finally resetting
	 * the index to -1.
	 */
	public synchronized void close()
	{
        System.out.println("   Camera Closing: Closing valid camera: " + currentlyOpenCameraDriverIndex);
		if(currentlyOpenCameraDriverIndex < 0)
		{
            System.out.println("   Camera Closing: simple close");
			LorlelinCaptureWindow.closeWindow();
		}
		else
		{
            System.out.println("   Camera Closing: disconnecting");
			LorlelinCaptureWindow.disconnectCaptureWindow();
            System.out.println("   Camera Closing: simple close");
			LorlelinCaptureWindow.closeWindow();
            System.out.println("   Camera Closing: closing dummy");
            //reopen the same driver at 0,0 resolution and close it again
            LorlelinCaptureWindow.LorlelinCaptureWindowNative(currentlyOpenCameraDriverIndex,0, 0, false);
            LorlelinCaptureWindow.disconnectCaptureWindow();
            LorlelinCaptureWindow.closeWindow();
			currentlyOpenCameraDriverIndex = -1;
		}
        System.out.println("   Camera Closing: done");
	}

	public synchronized void showWindow(boolean isVisible)
	{
		LorlelinCaptureWindow.showWindow(isVisible);
	}

	/**
	 * Calls VideoDevice.doesVideoSourceExist seven times, printing a counter and pausing 600 ms
	 * between calls.
	 */
	public static void main(String args[])
	{
        int i = 0;

		lorlelin.communication.client.ClientUtilities.setIsApplication(true);
        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
        System.out.println("  snoring");
        ThreadUtil.snore(600);

        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
        System.out.println("  snoring");
        ThreadUtil.snore(600);

        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
        System.out.println("  snoring");
        ThreadUtil.snore(600);

        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
        System.out.println("  snoring");
        ThreadUtil.snore(600);

        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
        System.out.println("  snoring");
        ThreadUtil.snore(600);

        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
        System.out.println("  snoring");
        ThreadUtil.snore(600);

        System.out.println("i= " + i++);
        lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
    }
}
