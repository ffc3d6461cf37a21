/*
 * Serves the servlet side of the polling exchange. It reads a length-prefixed serialized
 * TriggerInfo from a POST and asks AlertAgentClient.verify for the named agent's events. The
 * events go back as a 4-byte length followed by a serialized AlertEvent array. A GET, or a request
 * without address and port, gets a small HTML page instead. An AlertAgentServer on PORT_NUM is
 * started in init and terminated in destroy.
 */
package lorlelin.communication.systemalert.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.systemalert.b.AlertEvent;
import lorlelin.communication.systemalert.client.a.TriggerInfo;
import lorlelin.communication.systemalert.server.verifier.a.AlertAgentClient;
import lorlelin.communication.systemalert.server.verifier.a.AlertAgentServer;

public class SystemAlertMonitor extends HttpServlet{
	/**
	 * TriggerWorker appends this after "/servlet/" to form its request URL.
	 */
	public static final String 	SERVLET_NAME 		= "lorlelin.communication.systemalert.server.SystemAlertMonitor";
	public static final int    	PORT_NUM    		= 22248;
	
	private AlertAgentServer alertAgentServer = null;
	
	public SystemAlertMonitor(){
	}
	
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		// Started once per servlet instance and stopped in destroy().
		alertAgentServer = new AlertAgentServer(PORT_NUM);	
	}
	
	public void destroy(){
		super.destroy();

		if(alertAgentServer != null){
			alertAgentServer.terminate();
		}
	}
	
	public void doGet(HttpServletRequest request, 
               HttpServletResponse response)
        throws ServletException, IOException{
		// The empty address and port -1 route to the debug page.
		serveRequest("", -1, response);
	}
	
	public void doPost(HttpServletRequest request, 
            HttpServletResponse response)
     throws ServletException, IOException{

		DataInputStream din = new DataInputStream(request.getInputStream());
		
        // The first 4 bytes are the big-endian payload length written by
        // TriggerWorker.callServlet.
        int size = din.readInt();
        
        // Bounds the allocation; a size of 0 or less, or above 100000, is rejected with a
        // ServletException.
        if(size > 0 && size <= 100000){
        	//read it!
        	byte[] data = new byte[size];
        	din.readFully(data);
        	
        	ByteArrayInputStream bin = new ByteArrayInputStream(data); 
            // Admits only TriggerInfo: any other class descriptor in the stream fails with
            // InvalidClassException, which is rethrown as a ServletException below.
            ObjectInputStream oin = new ObjectInputStream(bin){
            	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
            		if(!TriggerInfo.class.getName().equals(desc.getName())){
            			throw new InvalidClassException(desc.getName(), "Unexpected class in request");
            		}
            		return super.resolveClass(desc);
            	}
            };
            
            TriggerInfo info = null;
            
            try{
            	info = (TriggerInfo)oin.readObject();
            }catch(Exception e){
            	// The streams are closed before rethrowing, so the failure path also releases
            	// them.
            	close(din, bin, oin);
            	
            	throw new ServletException("Error in reading TriggerInfo: " + e);
            }
            
            close(din, bin, oin);
            
    		serveRequest(info.getAgentAddress(), info.getAgentPort(), response);
        }else{
        	throw new ServletException("Error in reading size: " + size);
        }
        
	}

	private void close(DataInputStream din, ByteArrayInputStream bin,
			ObjectInputStream oin) {
		try{if(oin != null) oin.close();}catch(Exception e){}
		try{if(bin != null) bin.close();}catch(Exception e){}
		try{if(din != null) din.close();}catch(Exception e){}
	}

	
	private void serveRequest(String agentAddress, int agentPort, HttpServletResponse response) throws ServletException, IOException{
		// Missing agent details show the debug page instead of polling the agent.
		if(agentAddress.equalsIgnoreCase("") || agentPort == -1){
			displayDebugMessage(response);
			return;
		}
		
		response.setContentType("text/html");
		
		AlertEvent[] events =  AlertAgentClient.verify(agentAddress, agentPort);
		// A null or empty verification result is replaced by one code-1002 event, so every binary
		// reply carries at least one event.
		if(events == null || events.length == 0){
			events = new AlertEvent[]{new AlertEvent(1002, System.currentTimeMillis(),
					"Performing monitoring returns null result.")};
		}

		
		//sending data size: 4 bytes
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		oout.writeObject(events);
		oout.flush();
		
		byte[] eventsData = bout.toByteArray();
		
		response.setContentType("text/html");
		// The declared length counts the 4-byte prefix plus the serialized array, e.g. 500 bytes
		// of events gives 504.
		response.setContentLength(eventsData.length + 4);
		
		ServletOutputStream servletOut = response.getOutputStream();
		 DataOutputStream dout = new DataOutputStream(servletOut);
		
		 // Writes the length prefix that callServlet reads with readInt before its size check.
		 dout.writeInt(eventsData.length);
		 dout.write(eventsData);
		 servletOut.flush();
		 
		 servletOut.close();
		 dout.close();
		 
		 oout.close();
		 bout.close();
	}
	
	/**
	 * A plain HTML page with a version string, used for GET and incomplete requests.
	 */
	private void displayDebugMessage(HttpServletResponse resp) throws ServletException, IOException{
        resp.setContentType("text/html");
        PrintWriter out = new PrintWriter(resp.getOutputStream());

        out.println("<html>");
        out.println("<head>");
        out.println("<META http-equiv=\"Pragma\" content=\"no-cache\">");
        out.println("<meta http-equiv=Content-Type content=text/html; charset=iso-8859-1>");
        out.println("<title>SSocket: Debug Message</title>");
        out.println("</head>");
        out.println("<body>"); 
     
        out.println("SystemAlertMonitor v 2.0");
        
        out.println("</body></html>");
        out.close();
	}
}
