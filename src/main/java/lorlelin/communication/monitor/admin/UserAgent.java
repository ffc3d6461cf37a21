/*
 * Runs one client session on its own thread: it authenticates, claims the user's slot in
 * ConnectionManager, then reads command lines until quit or disconnect. Each line is checked and
 * split by CommandManager, then answered locally, broadcast through sendBroadcast, or forwarded as
 * a packet to one of the broker's agents. readLine echoes every character itself and handles
 * backspace, left/right cursor keys and up/down history over raw input.
 */
package lorlelin.communication.monitor.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class UserAgent extends Thread {
    Socket socket;
    BufferedReader reader;
    PrintWriter writer;
 
 	//interal Data
    int id;
    String username;
    String password;
    int priority;
    /**
     * Set only after registration succeeds, so the catch blocks free a user slot only for sessions
     * that hold one.
     */
    boolean registered;
    /**
     * readLine keeps at most MAX_CHARS-1 characters and readPasswordLine at most MAX_CHARS;
     * further input is dropped.
     */
    static final int MAX_CHARS = 500;
 	private final String greeting = "Example INC. Telnet Server version 1.0 ";

    lorlelin.communication.monitor.connectionServer.ConnectionServerAgent connectionServerAgent;
    ConnectionManager connectionManager;

	ArrayList commandHistoryArrayList;
    /**
     * -1 while the history is empty; otherwise it is the index that UP shows next, which is the
     * newest entry right after a line is appended.
     */
    int commandHistoryPointer;
    
    public UserAgent(Socket socket,ConnectionManager connectionManager) {
        
        setName("UserAgent");
        this.connectionManager = connectionManager;
        commandHistoryArrayList = new ArrayList();   
        commandHistoryPointer = -1;
        try {
            // Initialize the streams.
            reader = new BufferedReader( new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter( socket.getOutputStream());
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
	private boolean authorize() throws IOException{
		username = "Username >";
		password = "Password >";
		char[] cbuf = new char[6];
        // Display a welcome message followed by a prompt.
		
        writer.println(greeting);
        writer.print(username);
        writer.flush();
        
        username = readLine();
    
        writer.println();
        writer.print(password);
        writer.flush();

        password = readPasswordLine();
 
        id		= connectionManager.isAuthenciated(username,password);
        // Priority is looked up by name alone, even when authentication failed; run continues only
        // when id is not -1.
        priority= connectionManager.getPriority(username);
        return (id!=-1);
	}
    public void run() {
	    String command;
	    String response;
	    String line ="Hello world";
    	try {
		    // A failed login closes the streams and ends the thread without touching the user
		    // table.
		    if(!authorize()){
				writer.println("ERROR: username/password don't match");
		        writer.flush();
                reader.close();
                writer.close();
			    return;   
		    }
            write(username+" logging in .................");
		    if(!connectionManager.registerUserAgent(this,id)){
				write("ERROR: USER  '"+username+"' has already logged in.");
                reader.close();
                writer.close();
			    return;
		    }

			registered = true;
			while(true){
			    line = readLine();
                
    		    if(!CommandManager.isCommandValid(line)){
    		        write("ERROR : Command is not valid");
                    continue;
    		    }
    		    if(!CommandManager.isAuthorized(line,priority)){
    		        write("ERROR : Permission denied.");
                    continue;
    		    }
    			// The ">all" marker is detected on the raw line but removed before the command is
    			// answered or forwarded; agents get the flag as a separate byte.
    			command = CommandManager.getCommand(line);
    			byte broadcastByte = CommandManager.getIsBroadcast(line);
    			response = CommandManager.getLocalCommand(command);
    			// A null response means the table holds an agent code rather than a reply; the
    			// code selects which agent's writePacket receives id, code, flag and command.
    			if(response==null){
    				int agentType = CommandManager.getAgentType(line);
    				if(agentType==-1){
    					connectionManager.connectionServerAgent.writePacket(id,agentType,broadcastByte,command);
    				}
                    else if(agentType == -3){
    					ConnectionServerAdmin.adminBroker.getJNIAgent().writePacket(id,agentType,broadcastByte,command);
    				}
    				else if(agentType == -2){
    				    ConnectionServerAdmin.adminBroker.getDBAgent().writePacket(id,agentType,broadcastByte,command);
    				}
    			}
    			else{
    				if(broadcastByte==1){
    					ConnectionServerAdmin.connectionManager.sendBroadcast(id,response);
    				}
    				else{
    					write(response);
    				}
    			}
    
    			// Only the exact lowercase line quit ends the session; other casings are valid
    			// commands that get the local reply, and the loop keeps going.
    			if(line.equals("quit")){
                    reader.close();
                    writer.close();
                    connectionManager.removeUserAgent(id);
    			    return;   
    			}
			}
	    }
	    catch (IOException ioe) {
	        // Reached on disconnect, because both line readers throw IOException at end of stream.
	        System.out.println("USER "+username+" LEFT .");
	        if (registered) connectionManager.removeUserAgent(id);
	    }
	    catch (NullPointerException npe){
	    	if (registered) connectionManager.removeUserAgent(id);
	    	System.out.println("REMOVE USER "+username);
	    }
	}
    
	private String readPasswordLine() throws IOException{
		char buffer[] = new char[MAX_CHARS];
		int ch;
		int i=0;
	
		// ignore these chars at the start of a line
		while ((ch = reader.read()) == 13 || ch == 10);
	
		// Every kept character is echoed as '*'. There is no editing, so a backspace is stored
		// like any other character.
		do{
			// End of stream can come as the first character or from the loop condition, which
			// stops only on CR; either way this check throws on the next pass.
			if (ch == -1) {
				throw new IOException();
			}
			if (i < MAX_CHARS) {
				writer.print('*');
				writer.flush();
			    buffer[i] = (char) ch;
			    i++;
			}
		}while ((ch = reader.read())!=13);
		
		return 	new String(buffer,0,i);
	}
	
    private String readLine() throws IOException {
        // Read a full line of text from the reader.

        char buffer[] = new char[MAX_CHARS];
        int  cursor=0;
        int  i=0;
        int  ch=0;
        String bufferString="";
		char previousCommandType=' ';

        // ignore these chars at the start of a line
        while ((ch = reader.read()) == 13 || ch == 10);
        // ch already holds the first character that is not CR or LF. The loop ends on CR or end of
        // stream; LF and other control characters in between are ignored.
        do {
            if (ch == 27) { // ESCAPE characters (command history functionality)
                // ESC followed by more buffered input is read as an ANSI sequence; a lone ESC with
                // nothing pending clears the whole line.
                if (reader.ready()) {
                    ch = reader.read();
                    if (ch == 91) { // [
                        ch = reader.read();
                        // UP shows the entry at the pointer and then moves the pointer one older,
                        // so the first press recalls the newest line. It does nothing once the
                        // pointer is 0. DOWN first moves the pointer newer and then shows that
                        // entry.
                        if (ch == 65) { // [A - UP, back through history
                            if (commandHistoryPointer > 0) {
                                eraseBuffer(i);
                                bufferString = (String) commandHistoryArrayList.get(commandHistoryPointer);
                                writeImmediate(bufferString);
                                System.arraycopy( bufferString.toCharArray(),
                                                    0,
                                                    buffer,
                                                    0,
                                                    bufferString.length());
                                i = bufferString.length();
                                cursor = i;
                                commandHistoryPointer--;
                                previousCommandType='U';
                            }
                        } else if (ch == 66) { // [B - DOWN, back towards current
                            if (commandHistoryPointer < commandHistoryArrayList.size() - 1) {
                                eraseBuffer(i);
                                commandHistoryPointer++;
                                bufferString = (String) commandHistoryArrayList.get(commandHistoryPointer);
                                writeImmediate(bufferString);
                                System.arraycopy( bufferString.toCharArray(),
                                                    0,
                                                    buffer,
                                                    0,
                                                    bufferString.length());
                                i = bufferString.length();
                                cursor = i;
                                previousCommandType='D';
                            }
                        }
						else if (ch == 67) { // [C - CURSOR RIGHT
                            // Left and right move the cursor only within the typed text, and they
                            // echo the same sequence so the terminal cursor follows.
                            if (cursor < i) {
                                cursor++;
                                writer.write(27);
                                writer.write(91);
                                writer.write(67);
                                writer.flush();
                            }
                        }
						else if (ch == 68) { // [D - CURSOR LEFT
                            if (cursor > 0) {
                                cursor--;
                                writer.write(27);
                                writer.write(91);
                                writer.write(68);
                                writer.flush();
                            }
                        }
                    }
                    // otherwise unknown escape sequenece, either way, throw away the next character
                } else {
                    eraseBuffer(i);
                    i = 0;
                    cursor = 0;
                }
            } else if (ch == 8) { // BACKSPACE
                // Example with "abc" and the cursor after b: echo BS, cursor becomes 1, blank the
                // two cells "bc", shift c left and reprint it, then one BS back. The result is
                // "ac" with the terminal cursor after a.
                if (cursor > 0) {
                    writer.write(ch);
                    cursor--;
                    eraseForwardBuffer(i-cursor);
                    i = leftshift(buffer, cursor, i);
                    moveBackward(cursor, i);
                }
            } else if (ch >= 32 && ch <= 126 && i < MAX_CHARS - 1) { // alphanumeric and symbols
                // Example inserting b into "ac" with the cursor after a: echo b, rightshift moves
                // c right and reprints it, one BS puts the terminal back after b, and b is stored
                // at index 1, giving "abc" with cursor 2. The i < MAX_CHARS-1 guard keeps
                // rightshift's extra slot inside the array.
                writer.print((char)ch);
                i = rightshift(buffer, cursor, i);
                moveBackward(cursor, i-1);
                buffer[cursor] = (char) ch;
                cursor++;
            }
        } while ((ch = reader.read()) != 13 && ch != -1);

        if (ch == -1) {
            throw new IOException();
        }

        // previousCommandType records the last UP or DOWN pressed in this line. An unchanged
        // recalled line is not added again. After UP the pointer moves back to that entry: with
        // history [show, help] and pointer 1, UP shows help and sets the pointer to 0, and Enter
        // finds help at index 1 and restores 1. Any other line is appended and the pointer is set
        // to it.
        bufferString = new String(buffer,0,i);
        // keep the history pointer when the line repeats the recalled entry, otherwise append the line
        if (commandHistoryPointer != -1 &&
            (previousCommandType != 'U' || commandHistoryPointer < 0 || ((String) commandHistoryArrayList.get(commandHistoryPointer+1)).equals(bufferString)) &&
            (previousCommandType == 'U' || ((String) commandHistoryArrayList.get(commandHistoryPointer)).equals(bufferString))) {
            if (previousCommandType == 'U' && commandHistoryPointer < commandHistoryArrayList.size() && ((String) commandHistoryArrayList.get(commandHistoryPointer+1)).equals(bufferString)) {
                commandHistoryPointer++;
            }
        } else {
            commandHistoryPointer = commandHistoryArrayList.size();
            commandHistoryArrayList.add(bufferString);
        }

        return bufferString;
    }

    private int rightshift(char buffer[], int cursor, int length) {
        // Moves buffer[cursor..length] one slot right and reprints the old tail after the
        // character just echoed; it returns the new length.
        for (int i=length+1; i>cursor; i--)
            buffer[i] = buffer[i-1];

        writer.write(buffer, cursor+1, length-cursor);

        return (length+1);
    }

    private int leftshift(char buffer[], int cursor, int length) {
        // Moves the tail after cursor one slot left over the deleted character, reprinting each
        // moved character; it returns the new length.
        for (int i=cursor; i<length-1; i++) {
            buffer[i] = buffer[i+1];
            writer.write(buffer[i]);
        }

        return (length-1);
    }

    private void eraseForwardBuffer(int length) {
        // Overwrites length cells with spaces and then steps back over them, leaving the terminal
        // cursor where it started.
        for (int i=0; i<length; i++) writer.write(32);
        for (int i=0; i<length; i++) writer.write(8);
        writer.flush();
    }

    private void moveBackward(int cursor, int length) {
        for (int i=cursor; i<length; i++) writer.write(8);
        writer.flush();
    }

    private void eraseBuffer(int length) {
        for (int i=0; i<length; i++) {
            writer.write(8);
            writer.write(32);
            writer.write(8);
            writer.flush();
        }
    }

    private void writeImmediate(String str) {
        char[] temp = str.toCharArray();
        for (int i=0; i<temp.length; i++) writer.write(temp[i]);
        writer.flush();
    }

    /**
     * Synchronized because other sessions' threads call it through sendBroadcast while this thread
     * writes its own replies. Each newline-separated part goes on its own line, empty parts are
     * skipped, and the "username >" prompt is printed again.
     */
    public synchronized void write(String msg) {
        StringTokenizer st = new StringTokenizer(msg, "\n");
        while (st.hasMoreTokens()) {
            writer.println();
            writer.print(st.nextToken());
            writer.flush();
        }
        writer.println();
        writer.print(username+" >");
        writer.flush();
    }

    public void write_(String msg) {
        // Prints without flushing, unlike write, so the text reaches the client only at the next
        // flush.
        writer.println(msg);
    }
}
