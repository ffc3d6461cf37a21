/*
 * Sits between a supplier file system and its own listeners: lists passed to sendFileActions go
 * down to the supplier, and lists the supplier delivers go up to every registered listener. Each
 * pass writes one comma-separated line per action to an output file. The constructor registers
 * this object with the supplier, which is how lists arrive at receiveFileActions. If the file
 * cannot be opened, the writer stays null and lists still pass through, but nothing is logged.
 */
package com.priritia.fileSystem.implementations.b;

import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

public class FileActionWriterLogger implements FileSystemInterface, FileActionListener {
	
	private FileSystemInterface supplier;
	private java.util.Vector listeners = new java.util.Vector(4);
	public static final long initTime = System.currentTimeMillis();
	/**
	 * Counter shared by both directions, so ids rise across up and down lists alike; the first
	 * list logged gets 0.
	 */
	private volatile int listId = 0;
	private PrintWriter pw;

	/**
	 * Constructor for FileActionWriterLogger.
	 */
	public FileActionWriterLogger(FileSystemInterface supplier,File outputFile) {
		
		this.supplier = supplier;
		
		//add to supplier's listener list
		supplier.addFileActionListener(this);
		
		try{
			// Autoflush is on, so each println reaches the file at once rather than waiting for a
			// close.
			pw = new PrintWriter(new FileOutputStream(outputFile), true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * @see FileSystemInterface#addFileActionListener(i)
	 */
	public void addFileActionListener(FileActionListener listener) {
		
		listeners.add(listener);
	}

	/**
	 * @see FileSystemInterface#removeFileActionListener(i)
	 */
	public void removeFileActionListener(FileActionListener listener) {
		
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * @see FileSystemInterface#sendFileActions(List)
	 */
	public void sendFileActions(List actionList) {	//send downstream
		
	    // Logging happens before forwarding, so the line is written even if the supplier then
	    // throws.
	    logFileActionList("down", actionList);
	    supplier.sendFileActions(actionList);
	}

	/**
	 * @see FileActionListener#receiveFileActions(List)
	 */
	public void receiveFileActions(List actionList) {	//send upstream
		
	    logFileActionList("up", actionList);
	    sendToAllListeners(actionList);
	}
	
	private void sendToAllListeners(List actionList) {
		
		for (int i = 0; i < listeners.size(); i++) {
			FileActionListener listener = (FileActionListener)listeners.get(i);
			listener.receiveFileActions(actionList);
		}
	}
	
	private void logFileActionList(String prefix, List actionList) {
	    //the log contents are composed of 6 entries on each line
	    //each entry is separated with a comma+space delimiter
	    //  <direction>, <actionListId>, <classType>, <fileName>, <actionID>, <currentTimeMillis>
	    	
		int actionListId = listId++;
		if (pw == null)
			return;
	    // Example: a two-action list sent down as the fourth list logged writes two lines, each
	    // starting "down, 3, ", then the class name, file name, action id and the current time.
	    for (int i = 0; i < actionList.size(); i++) {
            PririTiaFileAction action = ((PririTiaFileAction)actionList.get(i));
            pw.print(prefix+", ");
            pw.print(actionListId+", ");
            pw.print(action.getClass().getName()+", ");
            pw.print(action.getFile().getName()+", ");
            pw.print(action.getActionID()+", ");
            pw.print(System.currentTimeMillis());
            pw.println();
	    }
	}
}
