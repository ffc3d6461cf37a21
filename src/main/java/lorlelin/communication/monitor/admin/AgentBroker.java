/*
 * Creates one connection-server, JNI and database agent per broker and returns those same
 * instances from its getters, so callers of one broker share them.
 */
package lorlelin.communication.monitor.admin;

import lorlelin.communication.monitor.JNI.JNIAgent;

public class AgentBroker{
	private lorlelin.communication.monitor.connectionServer.ConnectionServerAgent 	connectionServerAgent;
	private JNIAgent 				jniAgent;
	private lorlelin.communication.monitor.a.DatabaseAgent 				dbAgent;
	
	public AgentBroker(){
		// Targets loopback port 9000; start() runs inside the constructor, before the other agents
		// are created.
		connectionServerAgent 	= new lorlelin.communication.monitor.connectionServer.ConnectionServerAgent("127.0.0.1",9000);
		connectionServerAgent.start();
		jniAgent 				= new JNIAgent();
		dbAgent 				= new lorlelin.communication.monitor.a.DatabaseAgent();
	}
	
	public lorlelin.communication.monitor.connectionServer.ConnectionServerAgent getConnectionServerAgent(){
		return connectionServerAgent;
	}
	
	public JNIAgent getJNIAgent(){
		return jniAgent;
	}
	
	
	public lorlelin.communication.monitor.a.DatabaseAgent getDBAgent(){
		return dbAgent;
	}
}
