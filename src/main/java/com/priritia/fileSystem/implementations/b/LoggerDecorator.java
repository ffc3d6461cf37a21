/*
 * Passes lists of file actions between a supplier file system and its own listeners, like the
 * writer logger. Each pass is recorded through the shared Logger at info level instead of to a
 * file. The constructor registers this object with the supplier, which is how supplier results
 * reach receiveFileActions and from there every registered listener. Each log line starts with the
 * prefix given at construction.
 */
package com.priritia.fileSystem.implementations.b;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.List;

public class LoggerDecorator implements FileSystemInterface, FileActionListener {
	
    private static Logger log = LoggerFactory.getLogger(LoggerDecorator.class);
	private FileSystemInterface supplier;
	private java.util.Vector listeners = new java.util.Vector(4);
	/**
	 * Put in front of every log line, so output from several decorators in one chain can be told
	 * apart.
	 */
	private String prefixStr = "";

	/**
	 * Constructor for LoggerDecorator.
	 */
	public LoggerDecorator(FileSystemInterface supplier, String logPrefix) {
		
		this.supplier = supplier;
		this.prefixStr = logPrefix;
		
		//add to supplier's listener list
		supplier.addFileActionListener(this);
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
		
		// Listeners are called in the order they were added; if one throws, the loop ends and the
		// rest are not called.
		for (int i = 0; i < listeners.size(); i++) {
			FileActionListener listener = (FileActionListener)listeners.get(i);
			listener.receiveFileActions(actionList);
		}
	}
	
	private static final String LIST_INDENTATION = "   ";
	/**
	 * Writes a heading line, then one indented line per action, using the action's own toString.
	 * Example: with prefix "fs1:" a send logs "fs1:sendFileActions" followed by "fs1:   " plus
	 * each action.
	 */
	private void logFileActionList(String heading, List actionList) {
	
	    log.info(this.prefixStr+heading);
	    for (int i = 0; i < actionList.size(); i++) {
             // Each element must be a PririTiaFileAction, or the cast throws after the heading is
             // already logged.
             PririTiaFileAction action = ((PririTiaFileAction)actionList.get(i));
            log.info(this.prefixStr+LIST_INDENTATION+action);
	    }
	}

	/**
	 * Uses the same layout as the action log, but for FileIdentifier elements printed with their
	 * toString.
	 */
	private void logFileIdentifierList(String heading, List identifierList) {
	
	    log.info(this.prefixStr+heading);
	    for (int i = 0; i < identifierList.size(); i++) {
	        FileIdentifier fileId = ((FileIdentifier)identifierList.get(i));
	        log.info(this.prefixStr+LIST_INDENTATION+fileId);
	    }
	}
}
