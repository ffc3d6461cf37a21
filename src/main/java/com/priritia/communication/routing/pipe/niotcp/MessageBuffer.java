package com.priritia.communication.routing.pipe.niotcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Buffers for receiving and sending.
 * 
 * 
 */
public class MessageBuffer {
	
	/** Message type, indicating the byte stream is a Message entity */
	public static final byte TYPE_MESSAGE = 1;
	/** Message type, indicating the byte stream is a text string send by user */
	public static final byte TYPE_STRING = 2;
	/** Message type, indicating the byte stream is a keep-alive signal */
	public static final byte TYPE_KEEP_ALIVE = 3;
	/**
	 * Length of the head of the byte stream, 5 bytes<br/>
	 * include an int indicate the byte array length and a byte indicate the data type<br/>
	 */
	public static final int HEAD_SIZE = 5;
	protected static final int DEFAULT_BUFFER_SIZE = 1024;
	
	/** the byte stream's type, value is {@link #TYPE_MESSAGE}, {@link #TYPE_STRING} or {@link #TYPE_KEEP_ALIVE}.*/
	protected byte dataType = -1;
	/**  The length of the byte stream. */
	protected int dataSize = -1;
	/** a buffer. */
	protected ByteBuffer buffer;
	protected final String bufferName;
	protected volatile boolean networkAlive = false;
	protected int bufferSize;
	protected final NioTcpPipeImpl pipe;
	
	
	/**
	 * Constructor.
	 * @param size the size of the buffer.
	 * @param name the name of the buffer.
	 */
	public MessageBuffer(NioTcpPipeImpl nioTcpPipe,int size, String name) {
		this.bufferName = name;
		this.bufferSize = size;
		buffer = ByteBuffer.allocate(size);
		this.pipe = nioTcpPipe;
	} 
	
	public MessageBuffer(NioTcpPipeImpl nioTcpPipe) {
		this(nioTcpPipe,DEFAULT_BUFFER_SIZE, "buffer");
	}
	
	
		
	/**
	 * get the buffer.
	 * @return the byte buffer
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	
	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}
	
	/**
	 * Grows the buffer so that at least checkRemaining bytes fit after the current position. The
	 * size doubles until it is large enough. For example, with size 1024, position 1000 and
	 * checkRemaining 100, the new size is 2048. The buffer must be in write mode, with position at
	 * the end of the data.
	 */
	public void incrementBufferSize(int checkRemaining) {
		
		if(buffer.remaining() >= checkRemaining)
			return;// buffer will not be overflow after putting this byte
		
		int pos = buffer.position();
		// increase buffer size, and re-adjust position, limit
		do {
			bufferSize *= 2;
		} while (bufferSize - pos < checkRemaining);
				
		ByteBuffer tmpBuf = ByteBuffer.allocate(bufferSize);
		tmpBuf.clear();
		// Flip exposes exactly the bytes written so far. After the put, the new buffer's position
		// equals the old position, so writing continues where it left off.
		buffer.flip();
		tmpBuf.put(buffer);
		buffer = tmpBuf;
	}

	/**
	 * Create an input stream based on the buffer.
	 * 
	 * @return the input stream
	 */
	public InputStream asInputStream() {
		// Reads consume the shared buffer from its position to its limit, so the caller must flip
		// the buffer first. Mark and reset act on the buffer itself.
		return new InputStream() {

			/**
			 * @see java.io.InputStream#available()
			 */
			public int available() {
				return buffer.remaining();
			}

			/**
			 * @see java.io.InputStream#mark(int)
			 */
			public synchronized void mark(int readlimit) {
				buffer.mark();
			}

			/**
			 * @see java.io.InputStream#markSupported()
			 */
			public boolean markSupported() {
				return true;
			}

			/**
			 * @see java.io.InputStream#read()
			 */
			public int read() {
				if (buffer.hasRemaining())
					return buffer.get() & 0x00FF;
				else
					return -1;
			}

			/**
			 * @see java.io.InputStream#read(byte[], int, int)
			 */
			public int read(byte[] b, int off, int len) {
				int remaining = buffer.remaining();
				if (remaining > 0) {
					int readBytes = Math.min(remaining, len);
					buffer.get(b, off, readBytes);
					return readBytes;
				} else {
					return -1;
				}
			}

			/**
			 * @see java.io.InputStream#reset()
			 */
			public synchronized void reset() {
				buffer.reset();
			}

			/**
			 * @see java.io.InputStream#skip(long)
			 */
			public long skip(long n) {
				int bytes;

				// A skip count beyond int range skips everything left. Smaller counts are clamped
				// to what remains.
				if (n > Integer.MAX_VALUE) {
					bytes = buffer.remaining();
				} else {
					bytes = (int) n;
					bytes = Math.min(buffer.remaining(), bytes);
				}

				buffer.position(buffer.position() + bytes);
				return bytes;
			}
		};
	}
	
	/**
	 * Create an output stream based on the buffer.
	 * 
	 * @return the output stream
	 */
	public OutputStream asOutputStream() {
		return new OutputStream() {
			/**
			 * @see java.io.OutputStream#write(byte[], int, int)
			 */
			public void write(byte[] b, int off, int len) {
				// Reserves room for the whole array slice first, so the put never overflows.
				incrementBufferSize(len);
				buffer.put(b, off, len);
			}

			/**
			 * @see java.io.OutputStream#write(int)
			 */
			public void write(int b) {
				// Asks for a twentieth of the buffer as spare room (51 bytes at 1024), so
				// single-byte writes trigger growth rarely.
				incrementBufferSize(bufferSize / 20);

				buffer.put((byte) b);
			}
		};
	}
	
	public boolean isNetworkAlive() {
		return networkAlive;
	}

}
