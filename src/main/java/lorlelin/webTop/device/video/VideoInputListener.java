/*
 * Declares callbacks for a menu event with mouse button and key, and for a click.
 */
package lorlelin.webTop.device.video;

public interface VideoInputListener {
	public void menuEvent(int mouseButton, int key);
	public void mouseClick(int x, int y);
}
