/*
 * Read access to the last recorded on, off or brightness state of each house and device, kept by a
 * controller that listens for traffic.
 */
package lorlelin.device.x10;

public interface X10StatusSource {
	public int getDeviceStatus(int houseCode, int device);
	public int getBrightnessLevel(int houseCode, int device);
	public int getMaximumBrightnessLevel(int houseCode, int device);
	public float getBrightnessFraction(int houseCode, int device);
	public void displayStatusReport();

	public static int DEVICE_STATUS_UNKNOWN = -1;
	public static int DEVICE_STATUS_OFF = 0;
	public static int DEVICE_STATUS_ON = 1;
}
