package lorlelin.device.camera;

/**
 * The viewer's decoder of the camera's video packets: it reads what the encoder (NativeVideoEncoder) writes, absolute
 * packets and packets relative to the previous image. The codec lives in the encoder's native
 * library (Video10Dll), a device of the host that this build does not hold; this is a plain
 * stand-in for its Java side: without the library no packet is decoded and the last image (none at
 * first, 0 by 0) is kept.
 */
public class f implements ImageDecoder
{
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int[] imageData = new int[0];

	private static Boolean isLibraryLoaded;

	/** Decodes one packet into the image; returns the ARGB pixels, imageWidth by imageHeight. */
	public int[] Decode(byte[] buffer)
	{
		if ((buffer == null) || !isLibraryLoaded())
		{
			return imageData;
		}
		int[] size = new int[] { imageWidth, imageHeight };
		int[] decoded = decodePacket(buffer, imageData, size);
		if (decoded != null)
		{
			imageData = decoded;
			imageWidth = size[0];
			imageHeight = size[1];
		}
		return imageData;
	}

	public int getImageHeight()
	{
		return imageHeight;
	}

	public int getImageWidth()
	{
		return imageWidth;
	}

	// the packet is applied to the previous image; size holds its width and height, then the new ones
	private static native int[] decodePacket(byte[] packet, int[] previousImage, int[] size);

	private static synchronized boolean isLibraryLoaded()
	{
		if (isLibraryLoaded == null)
		{
			isLibraryLoaded = Boolean.valueOf(NativeVideoEncoder.loadLibrary());
		}
		return isLibraryLoaded.booleanValue();
	}
}
