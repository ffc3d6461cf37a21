/*
 * Defines a frame source that fills caller-supplied buffers in RGB, black-and-white, YUV or YUV22
 * form. The source also reports its maximum size and checks and sets its resolution.
 */
package lorlelin.device.camera;

public interface VideoSource {

  /** updates the rgb data */
  abstract public boolean updateColorVideoData(int[] destData);

  abstract public boolean updateBWVideoData(byte[] destData);

  abstract public boolean updateYUVVideoData(byte[] destData);

  abstract public boolean updateYUV22VideoData(byte[] destData);

  abstract public int getMaxWidth();

  abstract public int getMaxHeight();

  abstract public boolean isResolutionSupported(int width, int height);

  abstract public boolean setResolution(int width, int height);

  abstract public int getWidth();

  abstract public int getHeight();

  abstract public void close();
}
