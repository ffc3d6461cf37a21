/*
 * Test servlet that reads exactly TestRunner.DATA_SIZE bytes of request body, waits for the delay
 * parameter (default 5000 ms), then replies with a short text header followed by the same bytes.
 * POST is handled the same way as GET. The declared content length covers both the header and the
 * echoed body.
 */
package lorlelin.util.testing.httpTest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.util.ThreadUtil;

public class SlowServlet extends HttpServlet {
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");
        int delay = RequestParams.getParameterInt("delay", 5000, request);
        byte[] data = new byte[TestRunner.DATA_SIZE];
        DataInputStream din = new DataInputStream(request.getInputStream());
        // readFully throws EOFException when the body is shorter than DATA_SIZE; any bytes beyond
        // it are left unread.
        din.readFully(data);
        din.close();
        ThreadUtil.snore(delay);
        // The last received byte is appended as a check that the body arrived whole; for
        // TestRunner's all-8 body and a delay of 100 this gives "Hello 100:500008:8".
        String message = "Hello "+delay+":"+TestRunner.DATA_SIZE+":"+data[TestRunner.DATA_SIZE-1];
        byte[] messageData = message.getBytes();
        response.setContentLength(messageData.length+TestRunner.DATA_SIZE);
        OutputStream out = response.getOutputStream();
        out.write(messageData);
        out.write(data);
        out.close();
    }
    
    public void work(int delay) {
	    //////////////////////////////////////////////////////////////
	    // Busy-waits for roughly delay ms, burning CPU cycles.
	    //////////////////////////////////////////////////////////////
	    double val = 42.0;
	    long startTime = System.currentTimeMillis();
	    while (true) {
	        long currentTime = System.currentTimeMillis();
	        // The clock is checked only between batches of 10000 cosines, so the wait can run past
	        // delay by up to one batch.
	        if (currentTime - startTime > delay)
	            return;
	        for (int i = 0 ; i < 10000 ; i++)
	            val += Math.cos( i);
	    }
	}
}
