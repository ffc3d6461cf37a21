/*
 * Reads files or streams fully into byte arrays and decodes them with a named charset. Failures
 * return null instead of throwing, and parseEncodedByteArray passes a null array through as null,
 * so readEncodedFile and readEncodedStream yield null when reading fails.
 */
package lorlelin.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FileUtil {
	public static final String ENCODING_FORMAT_UTF_16="UTF-16";
	public static final String ENCODING_FORMAT_UTF_8="UTF-8";
	public static byte[] readStreamToArray(InputStream stream)
 		{
 			try{
  			int defaultSize=10000;
  			byte[] byteBuffer=new byte[defaultSize];
  			ByteArrayOutputStream bos=new ByteArrayOutputStream(defaultSize*2);
  			int readBytes=0;
  			// Copies 10000-byte chunks until read signals end of stream with -1.
  			while ((readBytes=stream.read(byteBuffer)) != -1)
  			{
   				bos.write(byteBuffer, 0, readBytes);
  			}

  			return bos.toByteArray();

		 }
		 	catch (Exception e)
		 	{
			 	return null;
		 	}
	}
	public static byte[] readFileToArray(String filename)
	{
		byte[] result=null;

		try{
		File file= new File(filename);
		// The array is sized from the file length, cast to int.
		int size=(int) file.length();
		result = new byte[size];

 		FileInputStream fos= new FileInputStream(filename);
 		fos.read(result,0,size);
 		fos.close();

		return result;

		}
		catch (Exception e)
		{
			return null;
		}
	}

	/*
	 * UTF files generally start with a BOM header, which
	 * can be detected upon a file load.
	 */
	public static boolean isUTF16Format(byte[] data)
	{
		if (data ==null || data.length < 2)
		return false;

		//byte-order-mark to indicate unicode
		int b1=0;
		int b2=0;

		b1=data[0];
		b2=data[1];


		// Bytes are signed, so for example -2 becomes 254 (0xFE) before the comparison.
		if (b1 < 0)
		b1 +=256;
		if (b2 < 0)
		b2+= 256;

		// True when either of the first two bytes is 0xFE or 0xFF.
		return (b1 >=0xFE || b2 >= 0xFE);
	}
	public static String readEncodedFile(String filename,String encoding)
	{
		byte[] binaryContents=readFileToArray(filename);
		return parseEncodedByteArray(binaryContents,encoding);

	}

	public static String readEncodedStream(InputStream stream,String encoding)
	{
		byte[] binaryContents=readStreamToArray(stream);
		return parseEncodedByteArray(binaryContents,encoding);
	}

	public static String parseEncodedByteArray(byte[] binaryContents,String encoding)
	{
		if (binaryContents==null)
		return null;

		int size=binaryContents.length;

		// An unsupported encoding name prints a trace and leaves the result null.
		String unicodeStr=null;
	 	try{
		unicodeStr=new String(binaryContents,0,size,encoding);
		}
		catch (UnsupportedEncodingException e)
		{
		    e.printStackTrace();
		}

		return unicodeStr;
	}







}
