/*
 * Holds the table of commands a session may type, and answers questions about one input line: is
 * it known, what priority does it need, does it carry the broadcast marker, and is it answered
 * locally or forwarded. The table is static but only the constructor fills it, so an instance must
 * exist before any static method runs; ConnectionManager's constructor creates one. Each value is
 * a two-element list: slot 0 is a String reply or an Integer agent code, and slot 1 is the minimum
 * user priority.
 */
package lorlelin.communication.monitor.admin;

import java.util.ArrayList;
import java.util.HashMap;

public class CommandManager{
	private static HashMap commandHashMap;
	private static String BROADCAST = ">all";
	public CommandManager(){
		commandHashMap = new HashMap();
		ArrayList arrayList = new ArrayList();
		
        arrayList.add(0,"ECHO message");
        arrayList.add(1,new Integer(0));
        commandHashMap.put("MESSAGE",arrayList);

		arrayList = new ArrayList();
        // An Integer in slot 0 means the line is forwarded: -1 goes to the connection-server
        // agent, -3 to the JNI agent and -2 to the database agent, as UserAgent.run dispatches.
        arrayList.add(0,new Integer(-1));
        arrayList.add(1,new Integer(0));      
        commandHashMap.put("SHOW",arrayList);
        
        arrayList = new ArrayList(); 
        arrayList.add(0,"  SHOW    [ DESC | * | COUNT(*) | SERVER | <field name> [,<field name>] ] [>all]\n  MESSAGE <message>     [>all]\n  START   <ServiceName> [>all]\n  STOP    <ServiceName> [>all]\n  SELECT  <...........> [>all]\n  QUIT");
        arrayList.add(1,new Integer(0));
		commandHashMap.put("HELP",arrayList);
		
        arrayList = new ArrayList();
        arrayList.add(0,"BYE-BYE");
        arrayList.add(1,new Integer(0));
        commandHashMap.put("QUIT",arrayList);
  
        arrayList = new ArrayList();
        arrayList.add(0,new Integer(-3));
        // START and STOP need priority 1; every other command accepts priority 0.
        arrayList.add(1,new Integer(1)); 
        commandHashMap.put("START",arrayList);
        
        arrayList = new ArrayList();
        arrayList.add(0,new Integer(-3));
        arrayList.add(1,new Integer(1)); 
        commandHashMap.put("STOP",arrayList);

        arrayList = new ArrayList();
        arrayList.add(0,new Integer(-2));
        arrayList.add(1,new Integer(0)); 
        commandHashMap.put("SELECT",arrayList);
	}

	public static byte getIsBroadcast(String command){
	        byte isBroadcast =0;
	        if(command.indexOf(BROADCAST)!=-1){
	            isBroadcast = 1;
	        }
	        return isBroadcast;
	}
	
	public static String getCommand(String command){
	        int broadcastIndex = command.indexOf(BROADCAST);
	        if(broadcastIndex!=-1){
	            // The marker is matched anywhere and case-sensitively, and everything from it on
	            // is cut, keeping the space before it: "MESSAGE hi >all" becomes "MESSAGE hi ".
	            command = command.substring(0,broadcastIndex);
	        }
	        return command;   	    
	}	
    public static int getAgentType(String command){
        ArrayList arrayList = (ArrayList)commandHashMap.get(getFirstWord(command));
        // Commands with a String reply also give -1. An unknown first word leaves arrayList null
        // and this line throws, so callers check isCommandValid first.
        if(arrayList.get(0) instanceof Integer){
            return ((Integer)arrayList.get(0)).intValue();
        }else{
            return -1;
        }
    }   
    
    public static String getLocalCommand(String command){
        String temp = null;
        ArrayList arrayList = (ArrayList)commandHashMap.get(getFirstWord(command));
        if(arrayList.get(0) instanceof String){
            temp = (String)arrayList.get(0);
        }
        // MESSAGE ignores its table text: the reply is the whole command, so the typed text is
        // echoed or broadcast.
        if(getFirstWord(command).equals("MESSAGE")){
        	temp = command;
        }
        return temp;
    }
    public static boolean isCommandValid(String command){
        return (commandHashMap.get(getFirstWord(command))!=null);
    }
    
    public static boolean isAuthorized(String command,int priority){
        int temp = -1;
        ArrayList arrayList = (ArrayList)commandHashMap.get(getFirstWord(command));
        // An unknown command keeps the -1 floor, so any priority of -1 or more passes.
        if(arrayList!=null){
            temp = ((Integer)arrayList.get(1)).intValue();
        }
        return priority>=temp;
    }

    // Utility method to extract the first word of a command and return it in ALL CAPS
    public static String getFirstWord(String command) {
        int index = command.indexOf(' ');
        if (index < 0) {
            index = command.length();
        }
        return (command.substring(0, index)).toUpperCase();
    }
}
