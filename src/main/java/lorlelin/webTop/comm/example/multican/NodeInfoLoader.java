/*
 * Turns a NODE_COUNT-driven configuration file into NodeInfo objects numbered from 1 and appends
 * them to the caller's vector, keeping them in file order. printNodeIndo dumps such a list to
 * standard output.
 */
package lorlelin.webTop.comm.example.multican;

import java.util.Vector;

import lorlelin.util.configurationFile.ConfigurationFile;

public class NodeInfoLoader {
	public static void loadConfigurationFile(String confFile, Vector nodeInfos) {
		try {
			ConfigurationFile               ccFile                      = new ConfigurationFile(confFile);
			int                             nodeCount                   = ccFile.getIntValue("NODE_COUNT", 0);
			// A missing or zero count throws here and is caught below, leaving the vector
			// untouched.
			if (nodeCount == 0) throw new Exception("Invalid Node Count");

			// A failure partway keeps the nodes already appended. For example, an error on node 3
			// leaves nodes 1 and 2.
			for (int i = 1; i <= nodeCount; ++i) {
				// create nodeInfo
				NodeInfo nodeInfo = new NodeInfo(i);
				// Keys are built per node, so node 2 reads NODE2_CONNECTION_ID.
				nodeInfo.connectionID           = ccFile.getIntValue("NODE" + i + "_CONNECTION_ID");
				nodeInfo.canID                  = ccFile.getIntValue("NODE" + i + "_CAN_ID");
				nodeInfo.internalDeviceID       = ccFile.getLongValue("NODE" + i + "_INTERNAL_DEVICE_ID");

				// The count defaults to 0, which yields an empty array, never null. Device keys
				// are numbered from 1, as in NODE2_DEVICE_ID_1.
				int deviceIDCount = ccFile.getIntValue("NODE" + i + "_DEVICE_ID_COUNT", 0);
				// create space for devices ids
				nodeInfo.deviceIDs              = new long[deviceIDCount];

				for (int j = 0; j < nodeInfo.deviceIDs.length; ++j) {
					nodeInfo.deviceIDs[j]        = ccFile.getLongValue("NODE" + i + "_DEVICE_ID_" + (j + 1));
				}
				nodeInfo.userID               = ccFile.getLongValue("NODE" + i + "_USER_ID");

				// add to to the list
				nodeInfos.addElement(nodeInfo);
			}

		} catch (Exception e) { e.printStackTrace(); }
	}


	public static void printNodeIndo(Vector nodeInfos) {
		for (int i = 0; i < nodeInfos.size(); ++i) {
			System.out.println("----------------------------------------");
			NodeInfo nodeInfo = (NodeInfo)nodeInfos.elementAt(i);
			System.out.println("Node Info: " + nodeInfo.getNodeInfoID());
			System.out.println("CONNECTION_ID: " + nodeInfo.connectionID);
			System.out.println("CAN_ID: " + nodeInfo.canID);
			System.out.println("INTERNAL_DEVICE_ID: " + nodeInfo.internalDeviceID);

			// Relies on the loader always setting deviceIDs.
			for (int j = 0; j < nodeInfo.deviceIDs.length; ++j) {
				System.out.println("DEVICE_ID_" + (j + 1) + ": " +nodeInfo.deviceIDs[j]);
			}
			System.out.println("USER_ID: " + nodeInfo.userID);
		}
	}
}
