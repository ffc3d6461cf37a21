package lorlelin.webTop.comm.example;

import lorlelin.communication.client.p;
import lorlelin.service.internal.engine.ConnectionProvider;

// Example class that is used by a device to define its connection settings
public class ConnectionVerifier implements ConnectionProvider
{
	// Given the caller and the destination IDs, returns the connection
	// that should be used
	public p getConnection(long callerID, long destinationID)
	{
	    // Every caller and destination pair gets the same fixed connection settings; the two IDs
	    // are only logged.
	    String ssURL = "https://webserver1.demo.example/";
		String csAddress = "127.0.0.1";
		int csPort = 1901;
		int communicationChannel = 201;
		int groupID = -1102222;
				
		int deviceID = 100001;

		int authenticationCode = 122211;
		int keyID = 78;

		System.out.println("Connection verifier @!@!@!@!@!@!@!: " + callerID + ":" + destinationID + ":" + deviceID);

		return new p(ssURL, csAddress, csPort, communicationChannel, groupID, deviceID, authenticationCode, keyID);
	}
}
