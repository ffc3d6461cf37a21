/*
 * Starts the program. The AgentBroker is built first because the ConnectionManager constructor
 * reads adminBroker, and then the accept thread starts.
 */
package lorlelin.communication.monitor.admin;

public class ConnectionServerAdmin{
	
	public static AgentBroker adminBroker;
	public static ConnectionManager connectionManager;
	public static MailManager mailManager;
	 
    public static void main(String[] args){
    	
        adminBroker 		= new AgentBroker();	   
    	connectionManager	= new ConnectionManager();
    	connectionManager.start();
	    System.out.println("ConnectionServerAdmin starts ........");
    }
}
