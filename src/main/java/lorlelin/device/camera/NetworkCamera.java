package lorlelin.device.camera;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import lorlelin.util.ThreadUtil;

/**
 * Network camera reached over HTTP, one JPEG snapshot per frame; camera addresses are found by
 * listening for UDP packets, with a saved address file as fallback.
 */
public class NetworkCamera implements CameraMotion, VideoSource {
  private static boolean isSearchStarted = false;
  private static boolean isSearchFinished = false;
  private static int foundCameraCount = 0;
  private static String[] cameraIPAddresses = null;
  public static int maxCameraCount = 100;

  private int imageWidth;
  private int imageHeight;
  String quality;
  private String urlPath;

  private static Toolkit toolkit = null;
  static {
  toolkit = Toolkit.getDefaultToolkit();
  }

  public static int getFoundCameraCount() {
    doCameraSearch();
    return foundCameraCount;
  }

  public static NetworkCamera getCamera() {
    return getCamera(0);
  }

  /**
   * Returns null for an index outside 0 to foundCameraCount - 1, so a negative index never reaches
   * the array.
   */
  public static NetworkCamera getCamera(int index) {
    doCameraSearch();

    if (index < 0) {
      return null;
    }

    if (index >= foundCameraCount) {
      return null;
    }

    return getCamera(cameraIPAddresses[index]);
  }

  /**
   * Builds the object without contacting the device. It starts at 320x240 with quality "Standard".
   */
  public static NetworkCamera getCamera(String ipAddressStr) {
    NetworkCamera camera = new NetworkCamera();  // creates a camera object based on default settings

    camera.imageWidth = 320;
      camera.imageHeight = 240;
    camera.quality = "Standard";

    // The path ends with "/" so request names such as "SnapshotJPEG" can be appended directly.
    camera.urlPath = new StringBuffer().append("http://")
                             .append(ipAddressStr).append("/").toString();
    return camera;
  }

  /**
   * The search runs once per process: the first caller does it, and later callers wait until it is
   * marked finished.
   */
  private static synchronized void doCameraSearch() {
    if (isSearchStarted == false) {
      isSearchStarted = true;

      // getting all the candidate camera ipas and numbers
      cameraIPAddresses = getIPAddresses();

      if (cameraIPAddresses != null) {
        foundCameraCount = cameraIPAddresses.length;
      } else {
        foundCameraCount = 0;
      }

      // This must be set last, after the count is set, because waiting callers read the count as
      // soon as this flag is seen.
      isSearchFinished = true;

    } else {
      while (isSearchFinished == false) {
        ThreadUtil.snore(200);
      }
    }
  }


  private NetworkCamera() {

  }

  /** Returns the camera's URL path. */
  public String getURLPath() {
    return urlPath;
  }

  /** Sets the camera's URL path. */
  public void setURLPath(String urlPath) {
    this.urlPath = urlPath;
  }

  /**
   * Returns true if the stream ended before the buffer was filled,
   * false if the buffer filled up or an error occurred.
   */
  private boolean getImageByteData(byte[] jpegData)
  {
    try {
      String urlStr = getURLStr();

      URL url = new URL(urlStr);

      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setDoInput(true);

      DataInputStream in = new DataInputStream(connection.getInputStream());

      int allocatedLength = jpegData.length;
      int currentIndex    = 0;
      while (true) {
        int bytesRead = in.read(jpegData, currentIndex, allocatedLength-currentIndex);
        if (bytesRead < 0) {
          in.close();
          return true;
        }
        currentIndex += bytesRead;
        // A full buffer stops reading even if the reply ended exactly there.
        if (allocatedLength == currentIndex) return false;
      }
    } catch(Exception e) {
      return false;
    }
  }

  /**
   * An ID of -1 skips the wait.
   */
  void waitForImage(MediaTracker myTracker, int theID)
  {
    if ( theID != -1 ) {
      try {
        while ( !myTracker.checkAll() )
            myTracker.waitForAll();
      }
      catch ( InterruptedException e ) {
        System.out.println( "Error: Image failed to load!" );
      }
    }
  }

  /**
   * Waits for an image to load into memory.
   */
  void waitForImage(Image image)
  {
    // MediaTracker needs a component; the new Frame only fills that role.
    MediaTracker myTracker = new MediaTracker( new Frame() );
    myTracker.addImage( image, 42 );
    waitForImage( myTracker, 42 );
  }

  /**
   * Fills the int array with pixel data.
   */
  private boolean getImageRawRGBData(int[] rawData)
  {
    // 64 * 1000 = 64000 bytes, the cap on one snapshot.
    int maxJpegDataSize = 64 * 1000;
    byte[] jpegData;

    jpegData = new byte[maxJpegDataSize];

    getImageByteData(jpegData);

    Image image = toolkit.createImage(jpegData);
    waitForImage(image);

    // grab all the data from the image
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, imageWidth,
              imageHeight, rawData, 0, imageWidth);

    try {
      grabber.grabPixels();
      return true;
    }catch (Exception e) {
      return false;
    }
  }

  private String getURLStr() {
    return new StringBuffer().append(urlPath).append(
              "SnapshotJPEG?Resolution=").append(imageWidth).append("x").
              append(imageHeight).append("&Quality=").append(quality).toString();
  }

  /** Updates the int rgb data array.  */
  public boolean updateColorVideoData(int[] destData)
  {
    getImageRawRGBData(destData);
    return true;
  }

  public boolean updateBWVideoData(byte[] destData)
  {
    return false;
  }

  public boolean updateYUVVideoData(byte[] destData)
  {
    return false;
  }


  /** Updates the YUV data. */
  public boolean updateYUV22VideoData(byte[] destData)
  {
    // The output is planar 4:2:0: Y at 0, U at w*h, V at w*h + w*h/4. destData needs w*h*3/2
    // bytes. For 320x240 that means U at 76800, V at 96000 and 115200 bytes in all.
    int[] destRGB = new int[imageWidth * imageHeight];
    getImageRawRGBData(destRGB);

    // Convert the rgb data into YUV and copy into destData
    int r, g, b;
    int index = 0;
    int rgbIndex = 0, uvIndex = 0;
    int uplane_offset = imageWidth * imageHeight;
    int vplane_offset = uplane_offset + imageWidth * imageHeight/4;

    for (int j = 0; j < imageHeight; j++) {
      for (int i = 0; i < imageWidth; i++) {
        int color =  destRGB[ rgbIndex++ ];

        g = ((color>> 8)&0x0ff);
        r = ((color>> 16)&0x0ff);
        b = ((color)&0x0ff);
        // The weights are scaled by 1024 (306+601+117 = 1024), so white (255,255,255) maps to Y =
        // 255.
        destData [index] = (byte)((306*r + 601*g + 117*b)>>10);

        // Chroma is taken from the top-left pixel of each 2x2 block, not averaged. With even sizes
        // this gives (w/2)*(h/2) samples.
        if (( i & 1) == 0 && (j & 1) == 0) {
          // The U and V weights each sum to 0, so any gray gives 128. Values above 127 wrap
          // negative in the byte cast and are read back as unsigned.
          destData[uplane_offset + uvIndex] = (byte) (((-173*r - 339*g + 512*b)>>10)+128);
          destData[vplane_offset + uvIndex] = (byte) (((512*r - 429*g - 83*b)>>10)+128);
          uvIndex++;
        }
        index++;
      }
    }

    return true;
  }

  public int getWidth() {
    return imageWidth;
  }
  public int getHeight() {
    return imageHeight;
  }

  public int getImageSize() {
    return (imageWidth * imageHeight);
  }
  public int getMaxWidth() {
    return 640;
  }
  public int getMaxHeight() {
    return 480;
  }

  /**
   * Only 640x480 and 320x240 are accepted.
   */
  public boolean isResolutionSupported(int width, int height) {
    if (width == 640 && height == 480 ) {
      return true;
    } else if (width == 320 && height == 240 ) {
      return true;
    } else {
      return false;
    }

  }

  public void close() {

  }

  /**
   * A rejected size leaves the current resolution in place.
   */
  public boolean setResolution(int imageWidth, int imageHeight) {
    if (isResolutionSupported(imageWidth, imageHeight) == false) {
      return false;
    }

    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    return true;
  }

  /**
   * A non-empty UDP result overwrites the saved file. Only addresses read back from the file are
   * probed with getValidIPAddressSubset.
   */
  public static String[] getIPAddresses() {
    String[] ipAddresses = getIPAddressesFromUDPListener();

    if (ipAddresses == null || ipAddresses.length == 0) {
      ipAddresses = getIPAddressesFromFile();

      return ipAddresses;
    } else {
      saveIPAddressesToFile(ipAddresses); // save the found ip's
      return ipAddresses;
    }
  }

  /**
   * Probes every address over HTTP and sets failed entries to null in the caller's array. Order is
   * kept, and null is returned rather than an empty array when none pass.
   */
  private static String[] getValidIPAddressSubset(String[] ipAddresses) {
    int invalidCount = 0;
    int size = ipAddresses.length;

    for (int i = 0; i < size; i++) {
      if (isIPAddressValid(ipAddresses[i]) == false) {
        invalidCount++;
        ipAddresses[i] = null;
      }
    }

    if (size == invalidCount) {
      return null;
    }

    String[] ips = new String[size - invalidCount];

    int index = 0;
    for (int i = 0; i < size; i++) {
      if (ipAddresses[i] != null) {
        ips[index] = ipAddresses[i];
        index++;
      }
    }

    return ips;
  }

  /** Return true if the specified ip is a valid camera. */
  public static boolean isIPAddressValid(String ipAddressStr) {
    NetworkCamera camera = getCamera(ipAddressStr);

    byte[] jpegData;

    int maxJpegDataSize = 64 * 1000;
    jpegData = new byte[maxJpegDataSize];

    boolean res;
    res = camera.getImageByteData(jpegData);

    return res;
  }

  /** Returns an array of String IP Address objects or null if an error occurs. */
  public static String[] getIPAddressesFromFile() {
    String directoryStr = lorlelin.webTop.client.apps.AppRegistry.getApplicationDirectoryStr();
    String fileStr = new StringBuffer().append(directoryStr).append("CameraAddresses.txt").toString();
    String[] ips = null;

    try {
      FileInputStream fis = new FileInputStream(fileStr);
      BufferedReader br = new BufferedReader(new InputStreamReader(fis));

      int size = Integer.parseInt(br.readLine());
      ips = new String[size];
      for (int i = 0; i < size; i++) {
        ips[i] = br.readLine();
      }
      fis.close();
    } catch(Exception e) {
      return null;
    }
    return getValidIPAddressSubset(ips);
  }

  /**
   * Writes the format that getIPAddressesFromFile reads, with CRLF line ends. Write errors are
   * ignored.
   */
  public static void saveIPAddressesToFile(String[] ipAddresses) {
    int size = ipAddresses.length;

    String directoryStr = lorlelin.webTop.client.apps.AppRegistry.getApplicationDirectoryStr();
    String fileStr = new StringBuffer().append(directoryStr).append("CameraAddresses.txt").toString();

    try {
      FileOutputStream fos = new FileOutputStream(fileStr);

      String outStr = new StringBuffer().append(Integer.toString(size)).append("\r\n").toString();
      fos.write(outStr.getBytes());

      for (int i = 0; i < size; i++) {
        outStr = new StringBuffer().append(ipAddresses[i]).append("\r\n").toString();
        fos.write(outStr.getBytes());
      }
      fos.close();

    } catch(Exception e) {
    }
  }

  /**
   * Listens on port 10667 with one 13-second budget shared by all packets. Each receive subtracts
   * its elapsed time from the budget. The packet payload is ignored, and only the sender's address
   * is kept.
   */
  public static String[] getIPAddressesFromUDPListener() {
    DatagramSocket socket = null;
    int PORT = 10667;
    int ARRAY_SIZE = 20;
    int TIMEOUT = 13000; // 13 seconds

    lorlelin.util.b.StringVector ipAddresses = new lorlelin.util.b.StringVector(5,5);

    try {
      socket = new DatagramSocket(PORT);

    byte[] data = new byte[ARRAY_SIZE];

    DatagramPacket datagram = new DatagramPacket(data, data.length);

    int currentTimeout = TIMEOUT;
    while (true) {
      long startTime = System.currentTimeMillis();

      if (currentTimeout <= 0) {
        break;
      }
      socket.setSoTimeout(currentTimeout);
      socket.receive(datagram);

      InetAddress clientAddr = datagram.getAddress();
      String clientAddrStr = clientAddr.getHostAddress();

      // For example, a packet after 4 s leaves 9000 ms for the next receive.
      int elapsedTime = (int) (System.currentTimeMillis() - startTime);
      currentTimeout -= elapsedTime;

      if (ipAddresses.getIndex(clientAddrStr) == -1 ) {
        ipAddresses.addElement(clientAddrStr);

        // The limit is checked only when a new address is added.
        if (ipAddresses.size() == maxCameraCount) {
          break;
        }
      }
    }
    } catch (Exception e) {
    }

    if (socket != null) {
      socket.close();
    }
    return ipAddresses.getArray();
  }

  // following methods are for c interface

  /** Provides an extra degree of calibration. */
  public void calibrate() {
  }

  /** Returns true if pan can be incremented. */
  public boolean doesIncrementalPan() {
    return true;
  }

  /** Returns true if tilt can be incremented. */
  public boolean doesIncrementalTilt() {
    return true;
  }

  /** Returns true if zoom can be incremented. */
  public boolean doesIncrementalZoom() {
    return false;
  }

  /** Returns true if pan can be set to an absolute value. */
  public boolean doesAbsolutePan() {
    return false;
  }

  /** Returns true if tilt can be set to an absolute value. */
  public boolean doesAbsoluteTilt() {
    return false;
  }

  public boolean doesAbsoluteZoom() {
    return false;
  }

  public void setPan(float angle) {
  }

  public void setTilt(float angle) {
  }

  public void setZoom(float angle) {
  }

  public float getPan()  {
    return 0;
  }

  public float getTilt() {
    return 0;
  }

  public float getZoom() {
    return 0;
  }

  public void setMaxPan(float angle) {
  }

  public void setMinPan(float angle) {
  }

  public void setMaxTilt(float angle) {
  }

  public void setMinTilt(float angle) {
  }

  public void setMaxZoom(float depth) {
  }

  public void setMinZoom(float depth) {
  }

  /** Returns the lowest possible pan angle in degrees. */
  public float getMinPan() {
    return -60;
  }

  /** Returns the highest possible pan angle in degrees. */
  public float getMaxPan()   {
    return 60;
  }

  /** Returns the lowest possible tilt angle in degrees. */
  public float getMinTilt() {
    return 0;
  }
  /** Returns the highest possible tilt angle in degrees. */
  public float getMaxTilt() {
    return 45;
  }

  public float getMinZoom()  {
    return 0;
  }

  public float getMaxZoom()  {
    return 0;
  }

  /**
   * Returns the minimum amount that pan can be incremented in degrees
   * when doesIncrementalPan() = true
   */
  public float getMinPanIncrement() {
    return 6;
  }
  /**
   * Returns the minimum amount that tilt can be incremented in degrees
   * when doesIncrementalTilt() = true
   */
  public float getMinTiltIncrement() {
    return 4;
  }
  /**
   * Returns the minimum amount that zoom can be incremented in degrees
   * when doesIncrementalZoom() = true
   */
  public float getMinZoomIncrement() {
    return 0;
  }

  /**
   * Only the sign of step matters. Zero or negative pans left.
   */
  public void incrementPan(float step) {
    if (step > 0) {
      sendCameraRequest("nphControlCamera?Direction=PanRight");
    } else {
      sendCameraRequest("nphControlCamera?Direction=PanLeft");
    }
  }

  public void incrementTilt(float step) {
    // Positive steps tilt down, and zero or negative steps tilt up.
    if (step > 0) {
      sendCameraRequest("nphControlCamera?Direction=TiltDown");
    }  else {
      sendCameraRequest("nphControlCamera?Direction=TiltUp");
    }
  }

  /**
   * Zoom is not supported.
   * */
  public void incrementZoom(float step) {
  }


  /**
   * Reads one byte of the reply and then closes. Errors are printed, not thrown.
   */
  private void sendCameraRequest(String pageAndParametersStr) {
    String urlStr = new StringBuffer().append(urlPath).append(pageAndParametersStr).toString();

    try {
      URL url = new URL(urlStr);

      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setDoInput(true);

      DataInputStream in = new DataInputStream(connection.getInputStream());
      in.read();
      in.close();
    } catch(Exception e) {
      System.out.println(e) ;
    }
  }
}
