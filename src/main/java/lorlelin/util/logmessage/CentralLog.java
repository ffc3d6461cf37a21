package lorlelin.util.logmessage;

import java.util.Vector;

public class CentralLog{
	
	/**
	 * Each log gets its own folder PATH/name, and its file is named name.txt inside it.
	 */
	public static String PATH = "c:/centrallog";
	private static CentralLog centralLog = null;

	//only perform logging, no write to file ==> output to display for now
	//set this to true in testing environment
	//set this to false to get real logging (to files)
	public static boolean isDisplayOnly = false;
	
	public static int writeTriggerMinWaitTime = 1000 * 60 * 2;	//two minutes
	
	/**
	 * log files
	 */
	private Vector logs = null;
	
	public CentralLog(){
		logs = new Vector(16, 16);
	}

	/**
	 * get (create if not exist in the repository of the current sessions) a LogMessage 
	 * for message logging.
	 * 
	 * Can be used for logger to be shared across objects. (singleton in a JVM/system)
	 */
	public static LogMessage get(String name){
		// Created on first use; every name is looked up in this one instance.
		if(centralLog == null)
			centralLog = new CentralLog();
	
		return centralLog.getLog(name);
	}
	
	/**
	 * get (create if not exist in the repository of the current sessions) a LogMessage 
	 * for message logging.
	 */
	private synchronized LogMessage getLog(String name){
		// A null name returns null instead of a log, so callers must check the result.
		if(name == null) return null;

		LogMessage log = null;
		
		// Names match ignoring case, so "Abc" and "abc" share one LogMessage, kept under the first
		// spelling seen.
		for(int i=0; i<logs.size(); i++){
			log = (LogMessage)logs.elementAt(i);
			if(log.getName().equalsIgnoreCase(name))
				return log;
		}
		
		if(!isDisplayOnly){
			// File mode: flush every writeTriggerMinWaitTime ms or at 1000 queued messages,
			// rolling the file past 500000 bytes into at most 20 backups.
			log = new LogMessage(writeTriggerMinWaitTime, 1000, 
					new LogFileWriter(PATH + "/" + name, name + ".txt", 500000, 20));
		}else{
			// Display mode: a wait time of -1 clamps to 0, so no writer thread starts; with a
			// minimum of 1 message, every message is printed as soon as it is added.
			log = new LogMessage(-1, 1, new DisplayOnlyWriter());
		}
		
		log.setName(name);
		logs.addElement(log);
		
		return log;
	}
	
	public static void main(String args[]){
		String test1 = "ztestlogA";
		String test2 = "ztestlogB";
		String test3 = "ztestlogC";
		
		CentralLog.get(test1).addMessage(test1 + " msg a 1");
		CentralLog.get(test2).addMessage(test2 + " msg b 1");
		CentralLog.get(test3).addMessage(test3 + " msg c 1");
		CentralLog.get(test1).addMessage(test1 + " msg a 2");
		CentralLog.get(test2).addMessage(test2 + " msg b 2");
		CentralLog.get(test3).addMessage(test3 + " msg c 2");		
	
		System.out.println("Done");
	}
			
	
}
