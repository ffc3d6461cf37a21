package lorlelin.embedded.test;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

public class NetworkTests {
    public EmbeddedTest[] getTests() throws Exception {
        // The array order fixes the 1-based indexes used on the command line. Building this array
        // opens the SocketWriterTest socket, so if the reader cannot be reached, getTests throws
        // and none of these tests is added.
        return new EmbeddedTest[] {
              new SocketWriterTest(IP_SOCKET_READER, PORT_SOCKET_READER),
              new SocketTest(IP_LOCAL),
              new SocketTest(IP_SUN),
              new SocketTest(IP_GOOGLE),
              new SocketTest(DOMAIN_SUN),
              new SocketTest(DOMAIN_GOOGLE),
              new HttpTest(),
              new HttpsTest(), 
              new HttpsTest(),
              new HttpsWildTest(),
              new UdpTest(),
        };
    }
	public final static String DOMAIN_SUN = "www.sun.com";
	public final static String DOMAIN_GOOGLE = "www.google.com";
	public final static String DOMAIN_LORLELIN = "www.vendor.example";
	public final static String DOMAIN_VERISIGN = "www.verisign.com";
	
	// Each address can be set as a system property of the same name, e.g. -DIP_LOCAL=127.0.0.1.
	public final static String IP_GOOGLE = System.getProperty("IP_GOOGLE", "64.233.161.147");
	public final static String IP_SUN = System.getProperty("IP_SUN", "72.5.124.61");
	public final static String IP_LOCAL = System.getProperty("IP_LOCAL", "192.168.100.45");
	public final static String IP_SOCKET_READER = System.getProperty("IP_SOCKET_READER", "192.168.100.193");
	
	public final static int PORT_SOCKET_READER = 5555;
	public final static int CHUNK_SIZE = 1000000;
	public final static int CHUNK_COUNT = 100;

	public class SocketWriterTest extends EmbeddedTest {
		String addressStr;
		int port; 
        Socket socket; 
        byte[] data;
		public SocketWriterTest(String addressStr, int port) throws Exception {
			this.addressStr = addressStr;
			this.port = port;
			data = new byte[CHUNK_SIZE];
			// The connection is made here rather than in doTest, so connect time is not part of
			// the measured dt.
			socket = new Socket(addressStr, port);
		}
        public String getName() {
            return "SocketWriter " + addressStr + ":" + port;
        }
		public boolean doTest() throws Throwable {
	        OutputStream stream = socket.getOutputStream();
            // Sends CHUNK_COUNT copies of a zero-filled CHUNK_SIZE buffer: 100 x 1,000,000 =
            // 100,000,000 bytes.
            for (int i = 0; i < CHUNK_COUNT; i++) {
            	stream.write(data);
            }
			return true;
		}		
	}
	public class UdpTest extends EmbeddedTest {
        public String getName() {
            return "UDP www.google.com";
        }
        
        public boolean doTest() throws Throwable {
            byte[] data = new byte[1024];
    		int i;
            for (i = 0; i < data.length; i++)
       	 	data[i] = 8;
            // Binds the fixed local port 7247, so if that port is already in use the constructor
            // throws and the test fails.
            DatagramSocket datagramSocket = new DatagramSocket(7247);
            datagramSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName("www.google.com"),
                    8248));
            result = "Pass: TestUDP";
            datagramSocket.close();
			return true;
		}
		
	}
    class SocketTest extends EmbeddedTest {
    	InetAddress address = null;
        String name;
        public SocketTest(String addressStr) {
            this.name = addressStr;
            // If the lookup fails, the error is only printed and address stays null.
            try {
                address = InetAddress.getByName(addressStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public String getName() {
            return "Socket " + name + "(" + address.getHostAddress() + ")";
        }
        public boolean doTest() throws Throwable {
	        Socket socket = new Socket(address, 80);
	        OutputStream out = socket.getOutputStream();
	        // A minimal HTTP/1.0 request. The empty line ends the headers.
	        out.write(new String("GET / HTTP/1.0\r\n\r\n").getBytes());
	        out.flush();
	        InputStream in = socket.getInputStream();
	        byte[] buffer = new byte[ 16 * 1024 ];
	        // Makes a single read, so count covers only the first chunk received (at most 16 KB),
	        // or is -1 if the peer closed at once.
	        int count = in.read(buffer);
	        in.close();
	        out.close();
	        result = "Size = " + count;
	        return true;
        }
    }
    class HttpTest extends EmbeddedTest {
        public HttpTest() {
        }
        public String getName() {
            return "HTTP " + DOMAIN_LORLELIN;
        }
        public boolean doTest() throws Exception {
            StringBuffer buffer = new StringBuffer(100);
            boolean success = getContents("http://" + DOMAIN_LORLELIN + "/", buffer);
            result = buffer.toString();
            return success;
        }
    }
    
    class HttpsTest extends EmbeddedTest {
        public HttpsTest() {
        }
        public String getName() {
            return "HTTPS " + DOMAIN_LORLELIN;
        }
        
        public boolean doTest() throws Exception {
            StringBuffer buffer = new StringBuffer(100);
            boolean success = false;
            // These three steps name the old https handler package (absent now, so the JDK uses its
            // own), register the JDK's JSSE provider (already installed, so a no-op),
            // and install the wildcard verifier for every later HTTPS connection. They are
            // repeated on each call.
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            Security.addProvider(Security.getProvider("SunJSSE"));        
            HttpsURLConnection.setDefaultHostnameVerifier(new WildcardHostnameVerifier());
            success = getContents("https://" + DOMAIN_LORLELIN + "/", buffer);
            result = buffer.toString();
            return success;
        }
    }
    class HttpsWildTest extends EmbeddedTest {
        public HttpsWildTest() {
        }
        public String getName() {
            return "HTTPS Wild " + DOMAIN_LORLELIN;
        }
        public boolean doTest() throws Exception {
            StringBuffer buffer = new StringBuffer(100);
            boolean success = false;
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            Security.addProvider(Security.getProvider("SunJSSE"));        
            HttpsURLConnection.setDefaultHostnameVerifier(new WildcardHostnameVerifier());
            success = getContents("https://" + DOMAIN_LORLELIN + "/", buffer);
            result = buffer.toString();
            return success;
        }
    }
    /**
     * Reads the contents of the URL and appends the number of bytes read to the buffer.
     */
    public boolean getContents(String urlStr, StringBuffer buffer) throws Exception {
      // the data read, trimmed to its actual size
      byte[] out =  null;

      // The buffer is sized from Content-Length, or 10000 bytes when the length is unknown.
      // Reading stops when the buffer is full or the stream ends. The caller's buffer receives
      // only the byte count, and true is returned whenever nothing throws.
      int length = 0; // the length of the data returned
      int offset = 0; // offset in our buffer
      int DEFAULT_BUFFER_SIZE = 10000; // our starting buffer size
      // create a URLConnection Object and set its doInput flag to true
      URL url = new URL(urlStr);
      URLConnection uc = url.openConnection();
      // Don't use a chached version of URL connection.
      uc.setUseCaches(false);
      uc.setDoOutput(false);
      uc.setDoInput(true);
      length = uc.getContentLength();
      InputStream is = uc.getInputStream();
      // If the content length is unknown make our buffer large.
      if(length <= 0 )
        length = DEFAULT_BUFFER_SIZE;
      // our temporary holding buffer for the data
      byte[] tmpBuffer = new byte[length];
      while(  true  ) {
        // Once offset reaches length, the requested count is 0, so read returns 0 and the loop
        // ends.
        int read = is.read(tmpBuffer, offset, length - offset );
        if( read <= 0  )break;
        offset += read;
      }
      // Close the input stream
      is.close();
      // If we have less data than we have allocated memory, resize
      if(offset != length) {
        // out holds exactly the bytes read. For example, 7000 bytes read into a 10000-byte buffer
        // give a 7000-byte array.
        out = new byte[offset];
        // copy the data we have read to our final buffer
        for(int i = 0; i < offset; i++) {
          out[i] = tmpBuffer[i];
        }
      } else
        out = tmpBuffer;
      buffer.append("Size = " + offset);
      return true;
    }
    
    class WildcardHostnameVerifier implements HostnameVerifier {
        /**
         * javax.net.ssl's form: compares with the common name (CN) of the server's certificate.
         */
        public boolean verify(String requestedDomainStr, SSLSession session) {
            try {
                String subject = ((java.security.cert.X509Certificate) session.getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
                java.util.regex.Matcher cn = java.util.regex.Pattern.compile("CN=([^,]+)").matcher(subject);
                return cn.find() && verify(requestedDomainStr, cn.group(1));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Verify if the requested domain is the same as the certified domain.
         * If the certified domain starts with a wildcard '*', the first part
         * of each domain is not compared.
         */
        public boolean verify(String requestedDomainStr, String certifiedDomainStr) {
            boolean result = false;
            // An empty certified name that differs from the requested one throws at charAt(0).
            if (requestedDomainStr.equalsIgnoreCase(certifiedDomainStr)) {
                result = true;
            } else if (certifiedDomainStr.charAt(0) == '*') {
                // Strip off the first part of each domain to compare.
                certifiedDomainStr = certifiedDomainStr.substring(certifiedDomainStr.indexOf('.'));
                // If either name has no '.', indexOf returns -1 and substring throws. The compared
                // parts keep their leading dot: *.a.b and x.a.b both become .a.b.
                requestedDomainStr = requestedDomainStr.substring(requestedDomainStr.indexOf('.'));
                if (requestedDomainStr.equalsIgnoreCase(certifiedDomainStr)) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Reading end for SocketWriterTest. It handles one connection at a time on 5555 and counts
     * bytes until the peer closes. The accept loop never ends.
     */
    public static void main(String[] args) {
    	try {
    	    ServerSocket server = new ServerSocket(5555);
    	    while (true) {
    	        Socket socket = server.accept();
    	        System.out.println("Accepted");
    	        try {
    	            byte[] data = new byte[1000000];
    	            InputStream inputStream = socket.getInputStream();
    	            int total = 0;
    	            int count = 0;
	                do {
	                    count = inputStream.read(data);
	                    // read returns -1 at end of stream, and that value is not added to total.
	                    if (count > 0) total += count;
	                    System.out.println("Read count:" + count + "total: " + total);
	                } while (count > 0);
    	        } catch (Exception e) {
       	            e.printStackTrace();
    	        }
    	    }
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}    	
    }

}
