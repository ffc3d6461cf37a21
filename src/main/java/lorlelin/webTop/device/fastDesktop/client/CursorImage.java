/*
 * Holds a cursor bitmap with its width, height and hotspot; the pixel array is stored as passed,
 * not copied.
 */
package lorlelin.webTop.device.fastDesktop.client;

public class CursorImage {
    int width;
    int height;
    int hotX;
    int hotY;
    int[] imageData;
    
    
    public CursorImage( int w, int h, int hotX, int hotY, int[] imageData ) {
	this.width = w;
	this.height = h;
	this.hotX = hotX;
	this.hotY = hotY;
	this.imageData = imageData;
    }
}
