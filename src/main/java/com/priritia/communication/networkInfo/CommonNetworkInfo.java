/*
 * Holds the settings both ends of the network probe share and times one HTTP download.
 * getDownloadDelay maps an index to one of two fixed URLs, fetches it with a timeout and returns
 * the elapsed milliseconds. The user side records that value directly, and the device side sends
 * it back in a reply.
 */
package com.priritia.communication.networkInfo;

import lorlelin.util.UrlContentsFetcher;

public class CommonNetworkInfo {

	public static final boolean ENABLE_NETWORK_INFO = true;
	/**
	 * (int)(10*1e3) evaluates to 10000. It is used as the fetch timeout and as the wait for
	 * synchronous replies.
	 */
	public static final int downloadTimeout = (int)(10*1e3) ;
	private static final String downloadURLs[] = {"http://www.netprobe.example/","http://www.google.com/"};
	public static final int URL_WWW_LORLELIN_NET = 0;
	public static final int URL_WWW_GOOGLE_COM = 1;
	public static final String MESSAGE_PARAM_RESPONSE_SIZE = "ResponseSize";
	public static final String MESSAGE_PARAM_HTTP_TEST_URL = "HTTPTestURL";
	public static final String MESSAGE_PARAM_HTTP_TEST_TIME = "HTTPTestTime";
	public static final int MESSAGE_INTERVAL_SLEEP_TIME = 500;
	public static final int MAX_RESPONSE_SIZE = 100*1024;

	
	/**
	 * Return download delay to download the content of the URL specified by the given index.
	 * Returns -1, if the download has failed.
	 */
	public static int getDownloadDelay(int urlIndex, int downloadTimeout) {
		// An index below 0 or above 1 returns -1 without fetching anything, the same value a
		// failed fetch gives.
		if (urlIndex < 0 || urlIndex >= downloadURLs.length) {
			return -1;
		}
		String URL = downloadURLs[urlIndex];
		long t1 = System.currentTimeMillis();
		byte[] result = UrlContentsFetcher.getContents(URL,downloadTimeout);
		if (result==null) {
			return -1;
		}
		return (int)(System.currentTimeMillis() - t1);
	}
}
