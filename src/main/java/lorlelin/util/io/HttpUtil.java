/*
 * Sends a byte body as an HTTP POST and returns the response body, read using the reported content
 * length when there is one; any failure prints a trace and yields null.
 */
package lorlelin.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lorlelin.util.ThreadUtil;

public class HttpUtil {

	static public byte[] getPostResult(
		String urlStr,
		byte[] data)
	{
		int defaultLargeSize=10000;
		try{
			URL url = new URL(urlStr);
			HttpURLConnection httpURLConnection =
				(HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("POST");

			httpURLConnection.setRequestProperty("Content-Length",
				""+data.length);
			httpURLConnection.setUseCaches(false);


			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);

			// Send the request data
			httpURLConnection.connect();

			OutputStream os=httpURLConnection.getOutputStream();
			os.write(data);
			os.flush();
			os.close();

			InputStream is = httpURLConnection.getInputStream();
			int size=  httpURLConnection.getContentLength();
			// getContentLength is -1 when unknown, which readBytes treats as an unknown size.
			return readBytes(is, size);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	public static byte[] readBytes(InputStream is, int knownSize)
	{
		return readBytes(is,knownSize,32*1024);
	}
	public static byte[] readBytes(InputStream is,int knownSize,int maximumUnknownSize)
	{
		try{
			int currentIndex = 0;
			byte[] tempBuffer=null;

			// An unknown size (0 or less) uses the cap, 32*1024 by default, and does a single
			// read. Example: 500 bytes arrive into a 32768-byte buffer, so a 500-byte copy is
			// returned. A known size equal to the cap is treated the same way.
			if (knownSize <=0)
			knownSize=maximumUnknownSize;

			tempBuffer = new byte[knownSize];
			while (currentIndex<knownSize)
			{
				int bytesRead=is.read(tempBuffer,currentIndex,knownSize-currentIndex);
				if (bytesRead==-1)
				{
					break;
				}

   				currentIndex += bytesRead;

   				//If unknown size, the less you process the better
				if (knownSize==maximumUnknownSize)
				break;
  			}
  			is.close();
  			byte[] resultData;

  			// With a known size the full buffer is returned even if the stream ended early.
  			if (knownSize==maximumUnknownSize)
  			{
	  			resultData = new byte[currentIndex];
	  			for (int i=0; i<currentIndex; i++)
	  			resultData[i]=tempBuffer[i];

  			}
  			else resultData = tempBuffer;
  			return resultData;

		}
		catch (IOException e)
		{
			 e.printStackTrace();
			 return null;
		}
	}
}
