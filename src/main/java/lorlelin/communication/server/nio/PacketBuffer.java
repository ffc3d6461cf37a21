/*
 * Fixed-capacity byte accumulator that PacketReader fills in pieces until it is complete; index
 * counts the bytes filled so far and never exceeds capacity.
 */
package lorlelin.communication.server.nio;

import java.nio.ByteBuffer;

public class PacketBuffer
{
	private byte[] result = null;
	private int index = 0;
	public PacketBuffer(int capacity)
	{
		this.result = new byte[capacity];
		this.index = 0;
	}
	public void reset()
	{
		this.index = 0;
	}
	public byte[] getResult()
	{
		return this.result;
	}
	public int getIndex()
	{
		return this.index;
	}
	public void increaseIndex(int num)
	{
		// Clamps to capacity, so overshooting only marks the buffer complete.
		if (index+num >= this.result.length) 
			index = this.result.length;
		else
			index += num;
	}
	//does this buffer is complete ?
	public boolean isComplete()
	{
		return (index >= result.length);
	}
	//return the max size of data to copy from existing available data
	public int getLengthToRead()
	{
		if (this.isComplete()) 
			return 0;
		return result.length-index;
	}
	public int getInt()
	{
       	// Reads the first four bytes as a big-endian int; the put fits only when capacity is
       	// exactly 4, as for the size header.
       	ByteBuffer byteBuffer = ByteBuffer.allocate(4);
       	byteBuffer.put(this.result);
       	return byteBuffer.getInt(0);
	}
	public void intializeWithPrefix(byte[] prefix)
	{
		this.reset();
		System.arraycopy(prefix, 0, this.result, 0, prefix.length);
		this.increaseIndex(prefix.length);
	}
}
