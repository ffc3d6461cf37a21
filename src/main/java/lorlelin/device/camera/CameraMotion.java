/*
 * Declares pan, tilt and zoom control for a camera. Each axis has capability flags, an incremental
 * step with its minimum size, an absolute setter and getter, and adjustable minimum and maximum
 * limits; there is also calibrate. CameraMotionSpecifications.create reads every flag, minimum
 * increment and limit through this interface.
 */
package lorlelin.device.camera;

public interface CameraMotion
{
	public void calibrate();
	
	public boolean doesIncrementalPan();
	public float getMinPanIncrement();
	public void incrementPan(float val);
	
	public boolean doesIncrementalTilt();
	public float getMinTiltIncrement();
	public void incrementTilt(float val);

	public boolean doesIncrementalZoom();
	public float getMinZoomIncrement();
	public void incrementZoom(float val);

	public boolean doesAbsolutePan();
	public void setPan(float pan);
	public float getPan();

	public boolean doesAbsoluteTilt();
	public void setTilt(float tilt);
	public float getTilt();

	public boolean doesAbsoluteZoom();
	public void setZoom(float zoom);
	public float getZoom();

	public void setMaxPan(float maxPan);
	public void setMinPan(float minPan);
	public float getMaxPan();
	public float getMinPan();

	public void setMaxTilt(float maxTilt);
	public void setMinTilt(float minTilt);
	public float getMaxTilt();
	public float getMinTilt();

	public void setMaxZoom(float maxZoom);
	public void setMinZoom(float minZoom);
	public float getMaxZoom();
	public float getMinZoom();
}
