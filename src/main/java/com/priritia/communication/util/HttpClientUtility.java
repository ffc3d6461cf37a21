/*
 * Sends HTTP GET and POST requests through Apache Commons HttpClient and returns the response as a
 * string, a list of lines or raw bytes. Each public entry point checks whether the URL uses https;
 * if it does, a private worker rewrites the URL onto a secured port and sends it over the "https"
 * protocol registered once in the static block. Every worker builds a fresh HttpClient and method
 * object, turns any status other than 200 into a ConnectionException, and releases the connection
 * in a finally block. POST also times each call and masks a password element when it logs failing
 * parameters.
 */
package com.priritia.communication.util;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.exception.ConnectionException;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;
import com.priritia.util.performance.StopWatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class HttpClientUtility {
    private static Log log = LogFactory.getLog( HttpClientUtility.class );
    private static final int BUFFER_SIZE = 1024;
    private static final String HTTPS = "https";
    /**
     * Default port for secured requests, read from the "priritia4" resource; the public methods
     * without a port argument fall back to it.
     */
    private static final int httpsPort = ResourceUtilities.getResourceInt("priritia4",
    "SecuredServletPort");
    static {
        // Runs once at class load and replaces the process-wide HttpClient handler for the "https"
        // scheme, so every https request made by this class, and any other HttpClient user in the
        // JVM, connects through this socket factory with this default port.
        Protocol.registerProtocol(HTTPS, new Protocol(HTTPS, new PririTiaSSLProtocolSocketFactory(), httpsPort));
    }

    public static String getProtocol(String _url) {
        try {
            URL url = new URL(_url);
            return url.getProtocol();
        }
        catch (MalformedURLException e) {
            log.error(e);
            return "";
        }
    }

    private static boolean isHttps(String url)
    {
        return HTTPS.equalsIgnoreCase(getProtocol(url));
    }

    /**
     * The url with its port set to the given one, so a secured request goes to the port asked for
     * rather than the url's own or the registered default. A malformed URL is kept as given.
     */
    private static String getHttpsUrl(String _url, int port) {
        try {
            URL url = new URL(_url);
            return new URL(url.getProtocol(), url.getHost(), port, url.getFile()).toString();
        }
        catch (MalformedURLException e) {
            log.error(e);
            return _url;
        }
    }

    /**
     * Does HTTP GET on given url.  If given url is https the GET goes over the registered secured protocol.
     * @param url
     * @return client result of GET.
     * @throws ConnectionException
     */
    public static String executeHttpGet(String url) throws ConnectionException {
        boolean isHttps = isHttps(url);
        // The -1 only fills the argument slot: the worker uses the port only when the request is
        // https.
        int port = isHttps ? httpsPort : -1;
        return executeHttpGet(isHttps, url, port);
    }

    /**
     * Same as executeHttpGet, but returns the body split into lines rather than as one string.
     */
    public static List executeHttpGets(String url) throws ConnectionException {
        boolean isHttps = isHttps(url);
        int port = isHttps ? httpsPort : -1;
        return executeHttpGets(isHttps, url, port);
    }

    /**
     * Secured HTTP GET with url and port as parameters.
     * @param url
     * @param port
     * @return client result of GET.
     * @throws ConnectionException
     */
    public static String executeHttpsGet(String url, int port) throws ConnectionException {
        // The port applies only if the URL itself is https; for any other scheme the URL is sent
        // unchanged and the port is ignored.
        return executeHttpGet(isHttps(url), url, port);
    }


    /**
     * Line-list version of executeHttpsGet, with the same rule that the port is ignored for
     * non-https URLs.
     */
    public static List executeHttpsGets(String url, int port) throws ConnectionException {
        return executeHttpGets(isHttps(url), url, port);
    }

    /**
     * Execute HTTP POST on given url.  If given url is https the POST goes over the registered secured protocol.
     * @param url
     * @param parameters
     * @return client result of POST.
     * @throws ConnectionException
     */
    public static byte[] executeHttpPost(String url, Map parameters) throws ConnectionException {
        boolean isHttps = isHttps(url);
        int port = isHttps ? httpsPort : -1;
        return executeHttpPost(isHttps, url, port, parameters);
    }

    /**
     * As with the GET variants, the given port is used only when the URL is https.
     */
    public static byte[] executeHttpsPost(String url, int port, Map parameters) throws ConnectionException {
        return executeHttpPost(isHttps(url), url, port, parameters);
    }

    private static String executeHttpGet(boolean isHttpsRequst, String url, int port) throws ConnectionException {
        String result = null;
        HttpClient httpClient = new HttpClient();
        GetMethod getMethod = new GetMethod(isHttpsRequst ? getHttpsUrl(url, port) : url);
        // The default retry handler retries recoverable I/O failures a few times but does not
        // resend a request that has already been fully sent.
        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
        try {
            // Execute the method.
            int returnCode = httpClient.executeMethod(getMethod);
            // Any code other than 200, including other 2xx or redirect codes, counts as a failure.
            if (returnCode != HttpStatus.SC_OK) {
                log.info("Method failed: " + getMethod.getStatusLine());
                throw new ConnectionException("Method failed: " + getMethod.getStatusLine());
            }
            // Read the response body.
            byte[] responseBody = getMethod.getResponseBody();
            // Decodes the body with the platform default charset, not the charset the response
            // declares.
            result = new String(responseBody);
        }
        catch (IOException e) {
            log.error(e);
            throw new ConnectionException(e);
        }
        finally {
            // Release the connection.
            getMethod.releaseConnection();
        }
        return result;
    }

    private static List executeHttpGets(boolean isHttpsRequst, String url, int port) throws ConnectionException {
        List result = new ArrayList();
        HttpClient httpClient = new HttpClient();
        GetMethod getMethod = new GetMethod(isHttpsRequst ? getHttpsUrl(url, port) : url);
        getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
        BufferedReader responseReader = null;
        try {
            // Execute the method.
            int returnCode = httpClient.executeMethod(getMethod);
            // Holds each line read; readLine strips the line terminators, so an empty body gives
            // an empty list.
            String input = null;
            if (returnCode != HttpStatus.SC_OK) {
                log.info("Method failed: " + getMethod.getStatusLine());
                throw new ConnectionException("Method failed: " + getMethod.getStatusLine());
            }
            responseReader = new BufferedReader(new InputStreamReader(getMethod.getResponseBodyAsStream()));
            while ((input = responseReader.readLine()) != null) {
                result.add(input);
            }
        }
        catch (IOException e) {
            log.error(e);
            throw new ConnectionException(e);
        }
        finally {
            // Release the connection.
            getMethod.releaseConnection();
            // The reader is closed after the connection is released, and a failure while closing
            // is only logged, so the lines already read are still returned.
            try {
                if (responseReader != null) {
                    responseReader.close();
                }
            }
            catch (Exception ex) {
                log.error(ex);
            }
        }
        return result;
    }

    private static byte[] executeHttpPost(boolean isHttpsRequest, String url, int port, Map parameters) throws ConnectionException {
        byte[] result = null;
        // The stopwatch is named after the text after the URL's last dot and is begun before the
        // request so that the finally block times failed calls too.
        StopWatch stopWatch = new StopWatch(getServletName(url));
        stopWatch.begin();
        HttpClient httpClient = new HttpClient();
        PostMethod postMethod = new MyPostMethod(isHttpsRequest ? getHttpsUrl(url, port) : url);
        // A null map sends a POST with no parameters; otherwise every key and value must be a
        // String, or the cast throws ClassCastException before the request is sent.
        if (parameters != null) {
            for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                postMethod.addParameter(key, (String) parameters.get(key));
            }
        }
        try {
            int returnCode = httpClient.executeMethod(postMethod);
            if (returnCode != HttpStatus.SC_OK) {
                // Failing parameters are logged through removePassword so that the text between
                // password tags is masked.
                log.info("Method failed: " + postMethod.getStatusLine() + "\nisHttpsRequest = " +
                         isHttpsRequest + ";url= " + url + "\nparameters = " + removePassword(StringUtil.toString(parameters)));
                throw new ConnectionException("Method failed: " + postMethod.getStatusLine());
            }
            InputStream inputStream = postMethod.getResponseBodyAsStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            int size = inputStream.read(data);
            // Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
            while (size > 0) {
                baos.write(data, 0, size);
                size = inputStream.read(data);
            }
            result = baos.toByteArray();
            inputStream.close();
            baos.close();
            data = null;
        }
        catch (IOException e) {
            log.error("Method failed: " + postMethod.getStatusLine() + "\nisHttpsRequest = " +
                      isHttpsRequest + ";url= " + url + "\nparameters = " + removePassword(StringUtil.toString(parameters)));
            throw new ConnectionException(e);
        }
        finally {
            // Release the connection.
            postMethod.releaseConnection();
            stopWatch.end();
        }
        return result;
    }

    /**
     * Replaces the text between "<password>" and "</password>" with asterisks; for example
     * "<password>abc</password>" becomes "<password>*********</password>". If either tag is
     * missing or params is null, the substring call throws and the method returns an error note
     * built from the exception message and the params as given.
     */
    private static String removePassword(String params) {
        try {
            String start = params.substring(0, params.indexOf("<password>")+10);
            String end = params.substring(params.indexOf("</password>"));
            return start + "*********" + end;
        }
        catch (Exception e) {
          return "error parsing params " + e.getMessage() + " : " + params;
        }

    }

    private static String getServletName(String url) {
        try {
            int index = url.lastIndexOf('.');
            return url.substring(index+1);
        }
        catch (Exception ex) {
            return url;
        }
    }

}
