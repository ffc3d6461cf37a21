/*
 * Client that starts 40 threads half a second apart. Each thread POSTs DATA_SIZE bytes to
 * SlowServlet on the local server and times the reply. Even-numbered threads request a 100 ms
 * delay and odd ones 30000 ms, so quick and slow requests overlap on the server. Each thread
 * prints its start offset, its round-trip time and a digest of the reply.
 */
package lorlelin.util.testing.httpTest;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lorlelin.util.ThreadUtil;

public class TestRunner implements Runnable{

    static String serverUrl = "http://localhost";
    /**
     * SlowServlet reads the same size, 500008 bytes, so both sides agree on the body length.
     */
    static int DATA_SIZE = 500000+8;
    static long firstStart = -1;
    int delay;

    public TestRunner(int delay) {
        if (firstStart < 0)
            firstStart = System.currentTimeMillis();
        this.delay = delay;
    }
    
	String getPageContents(String urlStr) {
		String strData = "";
		byte[] byteData = new byte[DATA_SIZE];
        byte[] postData = new byte[DATA_SIZE];
        for (int i = 0 ; i < postData.length ; i++)
            postData[i] = 8;
		try {
			URL myUrl = new URL(urlStr);
			HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-type", "text/html");
			con.setRequestProperty("Content-length",""+postData.length);
            OutputStream outStream = con.getOutputStream();
            outStream.write(postData);
            outStream.close();
            
            InputStream in = con.getInputStream();
			DataInputStream din = new DataInputStream(in);
			// Reads only the first DATA_SIZE bytes of the header plus echoed body, so the final
			// byte read lies inside the body of 8s.
			din.readFully(byteData);
			strData = new String(byteData,0,20);
            strData = strData+":"+byteData[DATA_SIZE-1];
			in.close();
			din.close();
		}
		catch (Exception e) {
			// On any failure the stack trace is printed and the result stays the empty string.
			e.printStackTrace();
		}
		return strData;
	}
    
    public void run() {
        long t1 = System.currentTimeMillis();
        String result = getPageContents(serverUrl+"/servlet/lorlelin.util.testing.httpTest.SlowServlet?delay="+delay);
        long t2 = System.currentTimeMillis();
        System.out.println("Start: "+(t1-firstStart)+" dt="+(t2-t1)+" sleep: "+delay+" result: '"+result+"'");
    }
    
    public void go() {
        Thread thread = new Thread(this);
        thread.start();
    }
    
    public static void main(String [] args) {
        int threadCount = 40;
        for (int i = 0 ; i < threadCount ; i++) {
            int delay = 30000;
            // For example, i=0 gets 100 ms and i=1 gets 30000 ms.
            if ((i%2)==0)
                delay = 100;
            TestRunner testRunner = new TestRunner(delay);
            testRunner.go();
            ThreadUtil.snore(500);
        }
    }
}
