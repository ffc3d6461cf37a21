/*
 * Holds one shared instance that starts the JLAN server on its own thread and answers share-name
 * lookups. getSMBProxy creates the instance on first call, and setDiskDepot must be called before
 * getLorlelinSMBProceesor can return anything but null.
 */
package lorlelin.webTop.device.disksharing.diskClient.smb;

import com.drabedor.app.JLANServer;
import com.drabedor.server.filesys.DiskInterface;

import lorlelin.util.Log;
import lorlelin.webTop.device.disksharing.diskClient.DiskClient;
import lorlelin.webTop.device.disksharing.diskClient.DiskDepot;

public class LorlelinSMBServer {
	
	private DiskDepot diskDepot = null;
	
	public static String jlanConfigFilename = "jlanserver.xml";
	
	private static LorlelinSMBServer lorlelinSMBServer = null;
	
	private LorlelinSMBServer() throws Exception {
		try {
			Runnable jlanRunnable = new Runnable() {
				  public void run() {
					String[] args = new String[1];
					args[0] = jlanConfigFilename;
					Log.log("JLAN", "Starting JLAN Server w/ config file [" + jlanConfigFilename+ "]");
				    JLANServer.main(args);
				  }
				};

				// The server runs on a separate thread, so the constructor returns without
				// waiting, and the catch below only covers creating and starting that thread.
				Thread jlanThread = new Thread(jlanRunnable, "JLAN THREAD");
				jlanThread.start();					
		}
	    catch ( Throwable e ) {
	    	System.out.println( "Error in initializing the JLAN server: "+ e);
	    	e.printStackTrace();
	    	JLANServer.shutdownServer (null);
			throw new Exception( "error in staring Jlan server");
	    }
	}
	
	/**
	 * Synchronized so concurrent first calls build one instance; if construction fails it returns
	 * null and the next call tries again.
	 */
	public synchronized static LorlelinSMBServer getSMBProxy() {
		if ( lorlelinSMBServer == null ) {
			try {
				lorlelinSMBServer = new LorlelinSMBServer();
			}
			catch( Throwable e) {
				lorlelinSMBServer = null;
		    	e.printStackTrace();
			}
		}
		return lorlelinSMBServer;
	}
	
	public void terminate() {
		Log.log("JLAN", "Terminating JLAN Server...");
		// Clearing the instance lets a later getSMBProxy call build a new one and start the server
		// again.
		lorlelinSMBServer = null;
		JLANServer.shutdownServer (null);
	}
	
	public void setDiskDepot( DiskDepot diskDepot ) {
		this.diskDepot = diskDepot;
	}
	
	public DiskInterface getLorlelinSMBProceesor( String smbSharedName ) {
		// Returns null when no depot is set or no client matches the share name.
		if ( null == diskDepot ) return null;
		
		DiskClient diskClient = diskDepot.getDiskClient(smbSharedName);
		if ( null == diskClient ) return null;
		
		return diskClient.getSMBProcessor();
	}

}
