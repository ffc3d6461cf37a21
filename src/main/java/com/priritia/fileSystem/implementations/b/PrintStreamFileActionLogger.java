/*
 * Passes file-action lists between a supplier file system and its own listeners, logging each pass
 * as text on a PrintStream. sendFileActions logs under the heading "sendFileActions" and forwards
 * the list down to the supplier. The supplier calls receiveFileActions because the constructor
 * registers this object with it; that method logs under the heading "receiveFileActions" and hands
 * the list to every registered listener. The stream can be given directly, or opened from a file.
 */
package com.priritia.fileSystem.implementations.b;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

public class PrintStreamFileActionLogger implements FileSystemInterface, FileActionListener {
	
	/**
	 * Both constructors replace this default, so System.out is used only if a null stream is
	 * passed.
	 */
	private java.io.PrintStream printStream = System.out;
	private FileSystemInterface supplier;
	private java.util.Vector listeners = new java.util.Vector(4);
	private String prefixStr = "";

	/**
	 * Constructor for PrintStreamFileActionLogger.
	 */
	public PrintStreamFileActionLogger(PrintStream ps, FileSystemInterface supplier, String logPrefix) {
		
		printStream = ps;
		this.supplier = supplier;
		this.prefixStr = logPrefix;
		
		//add to supplier's listener list
		supplier.addFileActionListener(this);
	}

	public PrintStreamFileActionLogger(File logFile, FileSystemInterface supplier, String logPrefix) throws FileNotFoundException {
		// Opening the FileOutputStream replaces any existing file content; if it throws
		// FileNotFoundException, the delegated constructor never runs and nothing is registered
		// with the supplier.
		this(new PrintStream(new FileOutputStream(logFile)),supplier,logPrefix);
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
		
	    // The log line comes before the forward, so the request is recorded even when the supplier
	    // fails.
	    logFileActionList("sendFileActions", actionList);
	    supplier.sendFileActions(actionList);
	}

	/**
	 * @see FileActionListener#receiveFileActions(List)
	 */
	public void receiveFileActions(List actionList) {	//send upstream
		
	    logFileActionList("receiveFileActions", actionList);
	    sendToAllListeners(actionList);
	}
	
	private void sendToAllListeners(List actionList) {
		
		// Listeners are called in the order they were added, and the same list object is handed to
		// each one; an exception from one skips the rest.
		for (int i = 0; i < listeners.size(); i++) {
			FileActionListener listener = (FileActionListener)listeners.get(i);
			listener.receiveFileActions(actionList);
		}
	}
	
	private static final String LIST_INDENTATION = "   ";
	/**
	 * Prints the heading line, then one line per action indented by LIST_INDENTATION after the
	 * prefix. Example: prefix "A " gives "A sendFileActions", then "A    " followed by each
	 * action's text.
	 */
	private void logFileActionList(String heading, List actionList) {
	
	    printStream.println(this.prefixStr+heading);
	    for (int i = 0; i < actionList.size(); i++) {
             // Every element must be a PririTiaFileAction, or a ClassCastException stops the log
             // partway.
             PririTiaFileAction action = ((PririTiaFileAction)actionList.get(i));
	        printStream.println(this.prefixStr+LIST_INDENTATION+action);
	    }
	}

	/**
	 * Uses the same layout for FileIdentifier lists, so identifier output lines up with action
	 * output on the same stream.
	 */
	private void logFileIdentifierList(String heading, List identifierList) {
	
	    printStream.println(this.prefixStr+heading);
	    for (int i = 0; i < identifierList.size(); i++) {
	        FileIdentifier fileId = ((FileIdentifier)identifierList.get(i));
	        printStream.println(this.prefixStr+LIST_INDENTATION+fileId);
	    }
	}
}
