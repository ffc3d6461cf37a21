/*
 * Decodes a byte buffer into an int array and reports image height and width.
 */
package lorlelin.device.camera;

public interface ImageDecoder
{
	public int[] Decode(byte[] buffer);
	public int getImageHeight();
	public int getImageWidth();
}
