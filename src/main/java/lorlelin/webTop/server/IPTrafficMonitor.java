/*
 * Builds an HTML table of per-address client statistics from the shared map that ClientFrequency
 * exposes and writes it as the body of every GET or POST response. Each map key is an IP address
 * string mapped to a ClientHolder, whose count, timestamps, frequency and VID become one table
 * row. Text fields go through escapeHtml before being placed in the markup.
 */
package lorlelin.webTop.server;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: IPTrafficMonitor
 *
 */
  public class  IPTrafficMonitor extends HttpServlet {
   
   /* (non-Java-doc)
    * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // POST is answered exactly like GET, so either method returns the same table.
      doGet(request, response);
   }
	
   /* (non-Java-doc)
    * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  	          
      try{          	          	
         StringBuffer sb =new StringBuffer();
	     BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream())); 
	     // The map is read directly rather than copied, so the table reflects whatever entries the
	     // map holds while the enumeration walks it.
	     ConcurrentHashMap map=ClientFrequency.getClientIDMap();
	     Enumeration e=map.keys();
	     sb.append("<table border=1><tr><td>ipaddress</td><td>count</td><td>startDate</td><td>last modified</td><td>frequency</td><td>VID</td></tr>");
	        
	     while(e.hasMoreElements()){
	    	String ipAddress=(String)e.nextElement();
	    	ClientFrequency.ClientHolder holder=(ClientFrequency.ClientHolder)map.get(ipAddress);
	        // The two timestamps are treated as epoch milliseconds and printed through
	        // Date.toString; the address and VID are escaped because they are inserted as raw text
	        // inside table cells.
	        sb.append("<tr><td>").append(escapeHtml(ipAddress)).append("</td><td>").
	        append(holder.getM_count()).append("</td><td>").
	        append(new Date(holder.getM_timestamp())).append("</td><td>").
	        append(new Date(holder.getM_lastUpdateTimestamp())).append("</td><td>").
	        append(holder.getM_frequency()).append("</td><td>").
	        append(escapeHtml(String.valueOf(holder.getVID()))).append("</td></tr>");
	     }
	        
	     sb.append("</table>");
	        
	     // The whole table is built in memory first and then written in one call, so the writer is
	     // flushed and closed only once.
	     bw.write(sb.toString());
         bw.flush();
         bw.close();
		
      }catch(Exception e){
         // Any failure is only printed to the server log, so the client may receive a partial or
         // empty body with no error status.
         e.printStackTrace();
      }
   }

   /**
    * Replaces the five HTML-significant characters with entities and copies every other character
    * unchanged; for example "a<b&c" becomes "a&lt;b&amp;c", and a null input becomes the literal
    * text "null".
    */
   private static String escapeHtml(String s) {
      if (s == null) return "null";
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }
}
