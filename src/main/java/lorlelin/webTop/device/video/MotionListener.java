/*
 * Declares one callback that receives a subscriber id and an integer status code.
 */
package lorlelin.webTop.device.video;

public interface MotionListener {
	
	public void motionAction(int subscriberId, int statusCode);

}
