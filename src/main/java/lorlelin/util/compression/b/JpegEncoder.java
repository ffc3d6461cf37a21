package lorlelin.util.compression.b;

import java.io.ByteArrayOutputStream;

/**
 * A very simple class to handle a single input image stream and output a Jpeg
 * data stream.
 *
 */
public class JpegEncoder {
	public int resX;
	public int resY;
	ByteArrayOutputStream jpegData;
	public float defaultJpegQuality = 0.8f;
	
	/**
	 * Construct a Jpeg encoder that can handle a given resolution of data
	 * 
	 * @param resX width of the source data stream
	 * @param resY height of the source data stream
	 */
	public JpegEncoder(int resX, int resY) {
		setResolution(resX, resY);
		// One buffer is reused for every encode and holds only the latest image.
		jpegData = new ByteArrayOutputStream();
	}
	
	/**
	 * Set the default jpeg compression quality 
	 * @param qualityFrom0To1 A number between 0 and 1 (0 being flat out awful quality, good compression, 1 being high quality, little compression)
	 * @return The actual number used (0 <= quality <= 1)
	 */
	public float setQuality(float qualityFrom0To1) {
		// Values are clamped, so 1.5 gives 1 and -0.2 gives 0. NaN fails both tests and is stored
		// as is.
		defaultJpegQuality = qualityFrom0To1;
		if ( defaultJpegQuality > 1f)
			defaultJpegQuality = 1f;
		if ( defaultJpegQuality < 0 )
			defaultJpegQuality = 0;
		return defaultJpegQuality;

	}
	
	/**
	 * Change the source data stream's resolution
	 * @param resX width of the source data stream
	 * @param resY height of the source data stream
	 * @return always true
	 */
	public boolean setResolution(int resX, int resY) {
		this.resX=resX;
		this.resY=resY;
		return true;
	}


	/**
	 * Encode the input data as a Jpeg using the default quality
	 * @param data the input data
	 * @return true if no error
	 */
	public boolean jpegEncodeRGBData(int[] data) {
		return jpegEncodeRGBData( data, defaultJpegQuality );
	}

	/**
	 * Encode the input data as a Jpeg
	 * @param data the input data
	 * @param quality choose the Jpeg quality from 0 to 1.0
	 * @return true if no error
	 */
	public boolean jpegEncodeRGBData(int[] data, float quality) {
		// The reset makes each encode replace the previous output instead of appending to it.
		jpegData.reset();
		JpegCompressor jpg = new JpegCompressor();
		// Quality is truncated to a whole percent, so 0.555 gives 55.
		jpg.Compress(data, resX, resY, (int)(quality * 100), jpegData);

		return true;
	}
	
	/**
	 * the number of bytes in the output jpeg stream
	 * @return returns the number of bytes in the output jpeg stream
	 */
	public int getJPEGByteCount() {
		return jpegData.size();
	}
	
	/**
	 * Get a copy of the jpeg data 
	 * @return a copy of the data
	 */
	public byte[] getJPEGByteData() {
		// Returns a fresh array that a later encode will not change.
		return jpegData.toByteArray();
	}

}
