/*
 * Runs the load test: main sets process-wide client and thread-pool settings, then init reads a
 * configuration file, builds one client and one LoadNode per configured node and finally starts a
 * LoadAnalyser over all of them. The file either lists each node under numbered "node.N." keys or,
 * with massConfigType 1, gives one shared set of values from which consecutive connection and can
 * IDs are generated. Loading returns null for the whole file as soon as a required value is
 * missing or invalid, and init then stops.
 */
package lorlelin.communication.test.load;

import lorlelin.communication.client.ThreadPoolSettings;
import lorlelin.communication.client.p;
import lorlelin.communication.client.WriteProcessThreadPool;
import lorlelin.service.internal.ServiceConstants;
import lorlelin.util.CurrentTime;
import lorlelin.util.configurationFile.ConfigurationFile;
import lorlelin.util.logmessage.CentralLog;

public class TestExec {

	public static final int VERSION = 1;	// Version
	
	/**
	 * This is a sample test program for simulating many clients sending data
	 * @param configFilePath
	 */
	public void init(String configFilePath) {
		ConfigurationFile conf = null;
		try	{
			// 0. Version:
			System.out.println("-------------------");
			System.out.println("TextExec version " + VERSION);
			System.out.println("-------------------");
			
			// 1. Read config file:
			conf = new ConfigurationFile(configFilePath);
			// A null result means a message naming the bad value has already been printed.
			NodeConfig[] configs = loadConfigFile(conf);
			if (configs == null)
			{
				System.out.println("Error in loading config file.");
				return;
			}
			
			try { Thread.sleep(1000); } catch(Throwable t) {}
			printConfig(configs);
			try { Thread.sleep(1000); } catch(Throwable t) {}

			// 2. Create labclients and give them to LoadNodes:
			LoadNode[] nodes = new LoadNode[configs.length];
			NodeConfig config = null;
			p labClient = null;
			for (int i = 0; i < configs.length; i++) {
				config = configs[i];
				labClient = new p(
						config.ssURL,
						config.csAddress,
						config.csPort,
						config.connectionID,
						config.groupID,
						config.canID,
						config.authCode,
						config.keyID);
				// Each LoadNode starts its sending thread in its constructor, so earlier nodes
				// begin working while later ones are still being created.
				nodes[i] = new LoadNode(labClient, config.datasize, config.period);
			}
			
			// 3. LoadAnalyser:
			new LoadAnalyser(nodes, configFilePath);
			
		}	catch (Throwable t) {
			t.printStackTrace();
			// Any failure during setup ends the whole process with status 1.
			System.exit(1);
		}
		conf.close();
	}
	
	private void printConfig(NodeConfig[] configs) {
		// Labels use the same 1-based numbering as the node.N keys in the file.
		System.out.println("Node Configurations ------------------10 : " + configs.length);
		int node = 0;
		for (int i = 0; i < configs.length; i++) {
			node += 1;
			NodeConfig config = configs[i];
			System.out.println("");
			System.out.println("node." + node + ".ssURL       : " + config.ssURL);
			System.out.println("node." + node + ".csAddress   : " + config.csAddress);
			System.out.println("node." + node + ".csPort      : " + config.csPort);
			System.out.println("node." + node + ".connectionID: " + config.connectionID);
			System.out.println("node." + node + ".canID       : " + config.canID);
			System.out.println("node." + node + ".authCode    : " + config.authCode);
			System.out.println("node." + node + ".keyID       : " + config.keyID);
			System.out.println("node." + node + ".datasize    : " + config.datasize);
			System.out.println("node." + node + ".period      : " + config.period);
		}
		System.out.println("");
		System.out.println("Node Configurations ------------------20 : " + configs.length);
	}
	
	private NodeConfig[] loadConfigFile(ConfigurationFile conf)	{
		if (conf == null) return null;
		try {
			// Debug?
			int debug = conf.getIntValue("debug", 0);
			if (debug > 0)
			{
				System.out.println("===> debug enabled <===");
				LoadNode.isDebug = true;
			}
			
			// Massive config file?
			int massConfigType = conf.getIntValue("massConfigType", 0);
			// Any value other than 1 selects the per-node layout.
			if (massConfigType == 1)
			{
				System.out.println("===> Config Type: Mass <===");
				return loadMassConfigFile(conf);
			}
			
			// 1. File
			int nodeNumber = conf.getIntValue("nodeNumber", 0);
			if (nodeNumber <= 0)
			{
				System.out.println("Error in loading config file: invalid nodeNumber");
				return null;
			}

			int node = 0;
			NodeConfig[] configs = new NodeConfig[nodeNumber];
			// Keys are numbered from 1, so array entry i reads keys "node.(i+1)."; the first
			// node's port comes from node.1.csPort.
			for (int i = 0; i < nodeNumber; i++)
			{
				node += 1;
				NodeConfig config = new NodeConfig();
				
				// ssURL
				config.ssURL = conf.getStringValue("node." + node + ".ssURL", "");
				if (config.ssURL.equalsIgnoreCase(""))
				{
					System.out.println("Error in loading config file: invalid ssURL for node " + node);
					return null;
				}
				
				// csAddress
				config.csAddress = conf.getStringValue("node." + node + ".csAddress", "");
				if (config.csAddress.equalsIgnoreCase(""))
				{
					System.out.println("Error in loading config file: invalid csAddress for node " + node);
					return null;
				}
				
				// csPort
				config.csPort = conf.getIntValue("node." + node + ".csPort", -1);
				if (config.csPort <= 0)
				{
					System.out.println("Error in loading config file: invalid csPort for node " + node);
					return null;
				}
				
				// connectionID
				config.connectionID = conf.getIntValue("node." + node + ".connectionID", -1);
				// A missing key falls back to -1, so -1 marks connectionID, canID, authCode and
				// keyID as unset, and an explicit -1 is rejected as well.
				if (config.connectionID == -1)
				{
					System.out.println("Error in loading config file: invalid connectionID for node " + node);
					return null;
				}
				
				// groupID
				config.groupID = -1102882;
				
				// canID
				config.canID = conf.getIntValue("node." + node + ".canID", -1);
				if (config.canID == -1)
				{
					System.out.println("Error in loading config file: invalid canID for node " + node);
					return null;
				}
				
				// authCode
				config.authCode = conf.getIntValue("node." + node + ".authCode", -1);
				if (config.authCode == -1)
				{
					System.out.println("Error in loading config file: invalid authCode for node " + node);
					return null;
				}
				
				// keyID
				config.keyID = conf.getIntValue("node." + node + ".keyID", -1);
				if (config.keyID == -1)
				{
					System.out.println("Error in loading config file: invalid keyID for node " + node);
					return null;
				}
				
				// datasize
				config.datasize = conf.getIntValue("node." + node + ".datasize", -1);
				
				// period
				config.period = conf.getIntValue("node." + node + ".period", -1);
				
				// datasize and period are not checked; left at -1 they give LoadNode a one-byte
				// payload and no pause between rounds.
				configs[i] = config;
			}
			
			// Done
			return configs;	
		} catch(Throwable t) {
			// Any exception while reading is printed and yields null, the same as a failed check.
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads one shared set of keys without the node.N prefix and repeats it for every node.
	 */
	private NodeConfig[] loadMassConfigFile(ConfigurationFile conf) {
		try {
			// 1. File
			int nodeNumber = conf.getIntValue("nodeNumber", 0);
			if (nodeNumber <= 0)
			{
				System.out.println("Error in loading config file: invalid nodeNumber");
				return null;
			}

			// 2. Common settings
			NodeConfig config = new NodeConfig();
			
			// ssURL
			config.ssURL = conf.getStringValue("ssURL", "");
			if (config.ssURL.equalsIgnoreCase(""))
			{
				System.out.println("Error in loading config file: invalid ssURL");
				return null;
			}
			
			// csAddress
			config.csAddress = conf.getStringValue("csAddress", "");
			if (config.csAddress.equalsIgnoreCase(""))
			{
				System.out.println("Error in loading config file: invalid csAddress");
				return null;
			}
			
			// csPort
			config.csPort = conf.getIntValue("csPort", -1);
			if (config.csPort <= 0)
			{
				System.out.println("Error in loading config file: invalid csPort");
				return null;
			}
			
			// connectionID
			config.connectionID = conf.getIntValue("connectionIDStart", -1);
			// connectionIDStart and canIDStart are required, since every node's IDs are counted up
			// from them.
			if (config.connectionID == -1)
			{
				System.out.println("Error in loading config file: invalid connectionID start");
				return null;
			}
			
			// groupID
			config.groupID = -1102882;
			
			// canID
			config.canID = conf.getIntValue("canIDStart", -1);
			if (config.canID == -1)
			{
				System.out.println("Error in loading config file: invalid canID start");
				return null;
			}
			
			// authCode
			config.authCode = conf.getIntValue("authCode", -1);
			if (config.authCode == -1)
			{
				System.out.println("Error in loading config file: invalid authCode");
				return null;
			}
			
			// keyID
			config.keyID = conf.getIntValue("keyID", -1);
			if (config.keyID == -1)
			{
				System.out.println("Error in loading config file: invalid keyID");
				return null;
			}
			
			// datasize
			config.datasize = conf.getIntValue("datasize", -1);
			
			// period
			config.period = conf.getIntValue("period", -1);
			
			//3. Nodes config:
			NodeConfig[] configs = new NodeConfig[nodeNumber];
			// Each node gets its own NodeConfig copied from the shared values, then both counters
			// advance; connectionIDStart 100, canIDStart 500 and nodeNumber 3 give connection IDs
			// 100, 101, 102 and can IDs 500, 501, 502.
			for (int i = 0; i < configs.length; i++)
			{
				configs[i] = new NodeConfig();
				configs[i].ssURL = config.ssURL;
				configs[i].csAddress = config.csAddress;
				configs[i].csPort = config.csPort;
				configs[i].connectionID = config.connectionID;
				configs[i].groupID = config.groupID;
				configs[i].canID = config.canID;
				configs[i].authCode = config.authCode;
				configs[i].keyID = config.keyID;
				configs[i].datasize = config.datasize;
				configs[i].period = config.period;
				config.connectionID = config.connectionID + 1;
				config.canID = config.canID + 1;
			}
			
			// Done
			return configs;	
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Holds one node's settings; "" and -1 mark values not yet read.
	 */
	private class NodeConfig {
		String ssURL;
		String csAddress;
		int csPort;
		int connectionID;
		int groupID;
		int canID;
		int authCode;
		int keyID;
		int datasize;
		int period;
		NodeConfig() {
			ssURL = "";
			csAddress = "";
			csPort = -1;
			connectionID = -1;
			groupID = -1;
			canID = -1;
			authCode = -1;
			keyID = -1;
			datasize = -1;
			period = -1;
		}
	}
	
	/**
	 * args[0] is the config file path, and an optional args[1] replaces the central log path
	 * before init starts any node or the analyser.
	 */
	public static void main(String args[]) {
		// Time zero:
		CurrentTime.get();

		p.doServerThreadOptimization = false;
		if (p.doServerThreadOptimization)
		{
			try {
				lorlelin.util.threadpool.ThreadPoolManager.createPool("GENERAL_SERVICE_THREAD_POOL_M100", ServiceConstants.THREAD_POOL_MIN, ServiceConstants.THREAD_POOL_MAX);
				ThreadPoolSettings.setPool("GENERAL_SERVICE_THREAD_POOL_M100");
			} catch(Throwable t) {}
		}
		
		WriteProcessThreadPool.MIN = 2;
		WriteProcessThreadPool.MAX = 64;
		WriteProcessThreadPool.start();
		lorlelin.communication.CommunicationChannel.AMAN = true;
		p.communicationMode = 1;
		
		TestExec testExec = new TestExec();	
		// With no arguments it prints a hint and returns without starting any node.
		if (args.length <= 0) {
			System.out.println("Please specify config file.");
		}
		else {
			if (args.length >= 2)
				lorlelin.util.logmessage.CentralLog.PATH = args[1];
			System.out.println("->Log: " + lorlelin.util.logmessage.CentralLog.PATH + "<-");
			testExec.init(args[0]);
		}
	}
	
	

}
