/*
 * Servlet that answers GET and POST alike with an HTML debug page showing the host address, a
 * per-session visit count and part of a 50-entry int array kept in the session. Each request
 * increments the count and adds 42 to one array entry. It writes both back to the session before
 * rendering. The "Server Unique ID: " line ending in "<br>" is the text MonitorServer's probe
 * parses for the server name.
 */
package lorlelin.util.debug;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ID extends HttpServlet{

	public void init (ServletConfig conf) throws ServletException{
		super.init(conf);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException {
		doGet(req, res);
	}
		
	public void doGet (HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
		HttpSession session = request.getSession(true);
		Integer visitCountInteger = (Integer)session.getAttribute("visitCount");
		int visitCount = 0;
		if (visitCountInteger == null) {
			visitCount = 0;
		}
		else {
			visitCount = visitCountInteger.intValue();
		}
		visitCount++;
		session.setAttribute("visitCount", new Integer(visitCount));
		int arraySize = 50;
		// On the first request of a session the array is built with values cycling 0 to 15, e.g.
		// entry 20 starts at 4.
		int[] intArray = (int[])session.getAttribute("bigJunk");
		if (intArray == null) {
			intArray = new int[arraySize];
			for (int i = 0; i < arraySize; i++) {
				intArray[i] = i % 16;
			}
		}
		// The index wraps with the visit count: visit 1 adds 42 to entry 1, so it goes from 1 to
		// 43, and visit 50 hits entry 0.
		intArray[(visitCount%arraySize)] = intArray[(visitCount%arraySize)] + 42;
		session.setAttribute("bigJunk", intArray);
		
		response.setContentType("text/html");
		response.setHeader("Etag", "\"878aa9c7-1-12-3c6c31d3\"");
		
		//get ready to output the stuff
		ServletOutputStream out = response.getOutputStream();
		out.println("Debug Information and Identification Page<br>");
		out.println("Server Unique ID: " + InetAddress.getLocalHost().getHostAddress() + "<br><br>");
		out.println("Visit Count: " + visitCount + "<br><br>");
		out.println("Portion of integer array (total size=" + arraySize + " elements):<br>");
		// Only entries 0 to 9 and 40 to 49 are printed.
		for (int i = 0; i < 10; i++) {
			out.println("   " + i + ". " + intArray[i] + "<br>");
		}
		for (int i = arraySize - 10; i < arraySize; i++) {
			out.println("   " + i + ". " + intArray[i] + "<br>");
		}
		out.println("<br>DONE.");
		out.close();
	}
}
