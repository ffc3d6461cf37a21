package lorlelin.device.camera;

public interface VideoEncoder
{
	public void setQuality(float quality);
	public void setTargetBitLength(int bits);
	public float getQuality();
	public int getTargetBitLength();

	/**
	 * Call makeAbsolutePacket or makeRelativePacket first; getPacketBitLength and getPacketData
	 * only read what that call stored.
	 */
	public void deleteVideoEncoder();

	//this method will generate the data.  it will return true if no problems and some information was detected in the image.
	//this information is still stored on the object.  if false image hasn't changed and no info was stored.  you can then call
	//getPacketData(...) or getPacketBitLength()
	public boolean makeAbsolutePacket();
	/**
	 * Same contract: false means nothing was stored.
	 */
	public boolean makeRelativePacket();

	public int getPacketBitLength();

	/** returns the encoded video data.  Be sure to pass the correct size array in. */
	public boolean getPacketData(byte[] dest);


	//for packets made from YUV22
	public void setYUV22VideoData(byte[] buffer);


	public void setAveragedFrames(int frames);
	public int getAveragedFrames();

}
