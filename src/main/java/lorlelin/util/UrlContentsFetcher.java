/*
 * Downloads a URL into memory or into a file. The calling thread hands this object to
 * TimerScheduler as a job and polls until run marks it done, a deadline passes, or a read stalls.
 * run opens the connection, reads in bufferSize chunks, reports progress, and aborts on low
 * throughput or timeout. It leaves its outcome in isDone, isSuccessful and outputStream, which the
 * caller then reads. The static helpers build a one-off fetcher per call. A cookie from Set-Cookie
 * is kept and sent on later transfers by the same instance.
 */
package lorlelin.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.autoUpdate.ProgressListener;

public class UrlContentsFetcher implements Runnable {
	
	private static final int DEFAULT_BUFFER_SIZE = 16*1024;
	
	/**
	 * Marks lastProgressTime and downloadTime when no read is under way.
	 */
	public static final int TRANSFER_NOT_IN_PROGRESS = -1;

	private int bufferSize = DEFAULT_BUFFER_SIZE;
	
	/**
	 * Milliseconds; both the caller's polling loop and run's read loop compare against it.
	 */
	private long timeout = Integer.MAX_VALUE;
	/**
	 * Throughput rule: once a download has run longer than minimumAbortTime ms, it must have
	 * averaged at least minimumKbps. The default of Integer.MAX_VALUE keeps the rule off.
	 */
	private int minimumKbps = 1;
	private int minimumAbortTime = Integer.MAX_VALUE;
	// default with no progress abort at 2 minutes
	private int maximumNoProgressTime = 120000;
	/**
	 * Set just before each read; the polling loop gives up once more than maximumNoProgressTime
	 * passes without a newer value.
	 */
	private long lastProgressTime = TRANSFER_NOT_IN_PROGRESS;

	
	private static final int TRANSFER_TYPE_BYTE_ARRAY = 1;
	private static final int TRANSFER_TYPE_FILE = 2;
	
	private int transferType;
	private String urlStr;
	private String cookieStr = null;
	
	private boolean isDone;
	private boolean isSuccessful;
	
	/**
	 * Elapsed milliseconds since the connection was made, updated after each chunk and at the end.
	 */
	private int downloadTime = TRANSFER_NOT_IN_PROGRESS;
	
	private File file;
	private OutputStream outputStream = null;		
	
	private ProgressListener progressListener = null;
	
	public static String getContentsString(String urlStr) {
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		byte[] result = fetcher.getContentsByteArray();
		if (result == null) {
			return null;
		}
		
		// new String(byte[]) decodes with the platform default charset.
		return new String(result);
	}	
	
	public static byte[] getContents(String urlStr) {
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		return fetcher.getContentsByteArray();
	}
	
	public static byte[] getContents(String urlStr, int timeout) {
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		// This overrides the Integer.MAX_VALUE passed to the constructor.
		fetcher.setTimeout(timeout);
		return fetcher.getContentsByteArray();
	}
	
	public static byte[] getContents(String urlStr, ProgressListener progressListener) {
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		fetcher.setProgressListener(progressListener);
		return fetcher.getContentsByteArray();
	}
	
	public static byte[] getContents(String urlStr, ProgressListener progressListener, int minimumKbps,int minimumAbortTime) {
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		fetcher.setProgressListener(progressListener);
		fetcher.setMinimumPerformance(minimumKbps, minimumAbortTime);
		return fetcher.getContentsByteArray();
	}
	
	public static boolean saveContents(String urlStr,File file,ProgressListener progressListener, int minimumKbps,int minimumAbortTime) {
		
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		fetcher.setProgressListener(progressListener);
		fetcher.setMinimumPerformance(minimumKbps, minimumAbortTime);
		return fetcher.saveContents(file);
	}
	
	public static boolean saveContents(String urlStr,File file) {
		UrlContentsFetcher fetcher = new UrlContentsFetcher(urlStr, Integer.MAX_VALUE);
		return fetcher.saveContents(file);
	}
	
	public UrlContentsFetcher(String urlStr, int timeoutMilliSeconds) {
		setTimeout(timeoutMilliSeconds);
		
		this.urlStr = urlStr;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;			
	}
	
	public void setMinimumPerformance(int minimumKbps,int minimumAbortTime) {
		this.minimumKbps = minimumKbps;
		this.minimumAbortTime = minimumAbortTime;		
	}
	
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	public int getDownloadTime() {
		return downloadTime;
	}
	
	/**
	 * The file is overwritten, not appended to, and it holds partial data if the transfer fails.
	 */
	public boolean saveContents(File file) {		
		transferType = TRANSFER_TYPE_FILE;
		this.file = file;
		doTransfer();
		return isSuccessful;		
	}
	
	public byte[] getContentsByteArray() {
		transferType = TRANSFER_TYPE_BYTE_ARRAY;
		doTransfer();
		if (!isSuccessful) {
			return null;	
		}
		// In byte-array mode run creates outputStream as a ByteArrayOutputStream, so this cast
		// matches.
		return ((ByteArrayOutputStream) outputStream).toByteArray();
	}
	
	public String getContentsString() {
		byte[] result = getContentsByteArray();
		if (result == null) {
			return null;
		}
		
		return new String(result);
	}
	
	/**
	 * Flags are reset first so results from an earlier transfer on this instance are not read as
	 * the new outcome.
	 */
	private void doTransfer() {
		isDone = false;
		isSuccessful = false;
		downloadTime = TRANSFER_NOT_IN_PROGRESS;			
		
		TimerScheduler.getSingleton().addTimerJob(this);
		// The sum is a long, so Integer.MAX_VALUE does not overflow; with a timeout of 30000,
		// polling stops 30 s from now.
		long abortTime = System.currentTimeMillis() + timeout;
		
		// Checks every 50 ms. Returning here does not stop the job, and when the job is not done,
		// isSuccessful is still false.
		while (!isDone && !doNoProgressAbort() && System.currentTimeMillis() < abortTime) {
			ThreadUtil.snore(50);
		}
	}
	
	private boolean doNoProgressAbort() {
		return getNoProgressTime() > maximumNoProgressTime;
	}
	
	private long getNoProgressTime() {
		if (lastProgressTime == TRANSFER_NOT_IN_PROGRESS) {
			// -1 is never above the limit, so the stall check cannot fire before the first read or
			// after run finishes.
			return -1;
		}
		
		return System.currentTimeMillis() - lastProgressTime;
	}
	
	public void run() {
		byte[] buffer = new byte[bufferSize];
		int currentIndex = 0;
		
		try {
			URLConnection urlConnection = getURLConnectionWithStandardHeaders(urlStr);				
			
			long startTime = System.currentTimeMillis();
			
			if (cookieStr != null) {
				// Request headers must be set before getContentLength, which connects; setting one
				// after connecting throws IllegalStateException.
				urlConnection.setRequestProperty("Cookie", cookieStr);
			}
			
			// The value is -1 when the server sends no length; the loop then reads until the
			// stream ends.
			int contentLength = urlConnection.getContentLength();
			
			System.out.println("UrlContentsFetcher: Read starting. contentLength=" + contentLength + " url=" + UrlContentsFetcher.removePrivateInfoFromURL(urlStr));				
			
			if (progressListener != null) {
				progressListener.notifyOfMax(contentLength);
			}
			
			if (transferType == TRANSFER_TYPE_BYTE_ARRAY) {
				// Presized to the announced length, or to one buffer when the length is unknown.
				outputStream = new ByteArrayOutputStream(contentLength == -1 ? bufferSize : contentLength);
			}
			else {
				outputStream = new FileOutputStream(file,false);
			}
			
			String tempCookie = urlConnection.getHeaderField("Set-Cookie");
			if (tempCookie != null) {
				cookieStr = tempCookie;
				// Keeps only the name=value part: "id=abc; Path=/" becomes "id=abc".
				int index = cookieStr.indexOf(";");
				if (index >= 0) {
					cookieStr = cookieStr.substring(0,index);
				}
			}
			
			InputStream inputStream = urlConnection.getInputStream();
			
			while (contentLength == -1 || currentIndex < contentLength) {
			
				lastProgressTime = System.currentTimeMillis();
				
				int bytesRead = inputStream.read(buffer, 0, bufferSize);
				
				// read returns -1 at end of stream, which ends the loop.
				if (bytesRead <= 0) {
					break;
				}
				
				outputStream.write(buffer, 0, bytesRead);
				currentIndex += bytesRead;
				
				if (progressListener != null) {
					progressListener.notifyOfCurrentProgress(currentIndex);
				}
				
				downloadTime = (int) (System.currentTimeMillis() - startTime);
				if (downloadTime > minimumAbortTime) {
					// Bits compared with milliseconds times kilobits per second: with minimumKbps
					// 10 at 5000 ms, fewer than 6250 bytes read aborts.
					if ((currentIndex*8) < (downloadTime*minimumKbps)) {
						// Transfer time is too slow — abort
						throw new Exception("UrlContentsFetcher: Read failed due to slow transfer: index=" + currentIndex + " dt=" + downloadTime + " url=" + UrlContentsFetcher.removePrivateInfoFromURL(urlStr));						
					}
				}	
				
				// Checked only after a read returns, so a read that blocks is cut short only by
				// the polling loop.
				if (downloadTime > timeout) {
					throw new Exception("UrlContentsFetcher: Read failed due to timeout. timeout=" + timeout + " url=" + UrlContentsFetcher.removePrivateInfoFromURL(urlStr));										
				}
			}
			
			// The stream ended before the announced length was reached.
			if (contentLength != -1 && currentIndex < contentLength) {
				throw new Exception("UrlContentsFetcher: Read failed before contentLength reached. contentLength=" + contentLength + " index=" + currentIndex + " url=" + UrlContentsFetcher.removePrivateInfoFromURL(urlStr));
			}
			
			inputStream.close();
			outputStream.close();
			
			downloadTime = (int) (System.currentTimeMillis() - startTime);
	
			if (progressListener != null) {
				progressListener.notifyDone();
			}
	
			isSuccessful = true;
			isDone = true;	
			// Going back to -1 stops the caller's stall check.
			lastProgressTime = TRANSFER_NOT_IN_PROGRESS;
		}
		catch (Exception e) {
			System.out.println("Download" + e);
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (Exception closeException) {
				}
			}
			// Any failure ends as done but unsuccessful, so getContentsByteArray returns null and
			// saveContents returns false.
			isDone = true;
			isSuccessful = false;
			lastProgressTime = TRANSFER_NOT_IN_PROGRESS;
		}						
	}	
	
	
	/**
	 * Opens a connection that skips caches, only reads, and asks for US English.
	 */
	public static URLConnection getURLConnectionWithStandardHeaders(String urlStr) throws Exception {
		URL url = new URL(urlStr);
		
		URLConnection urlConnection = url.openConnection();
				
		urlConnection.setUseCaches(false);
		urlConnection.setDoOutput(false);
		urlConnection.setDoInput(true);
		urlConnection.setRequestProperty("Accept-Language", "en-us;q=0.5");		
		
		return urlConnection;
	}	
	
	/**
	 * Cuts the URL right after the first "password=", ignoring case, so "h/x?u=a&Password=b&c=d"
	 * becomes "h/x?u=a&Password=".
	 */
	public static String removePrivateInfoFromURL(String url) {
		String passwordStr = "password=";
		
		int index = StringFunctions.indexOfIgnoreCase(url, passwordStr, 0);
		if (index != -1) {
			url = url.substring(0, index+passwordStr.length());
		}
		
		return url;
	}	
	
}
