/*
 * Keeps only the latest message passed to receiveMessage and returns it from getReceivedMsg; it
 * prints a pipe's description on close and ignores connects.
 */
package com.priritia.communication.routing.pipe;

import com.priritia.communication.Message;

/**
 * Mock PipeListener class implementation for one-thread
 * 
 *
 */
public class MockPipeListener implements PipeListener {
    Message msg;
    public void receiveMessage(Message m) {
        msg = m;
    }
    public void handlePipeClosed(Pipe p) {
    	String desc = p.getDescription();
        System.out.println("pipe closed, pipe=" + desc);
    }

	public void handlePipeConnected(Pipe pipe) {
	}
    
    public Message getReceivedMsg() {
        return msg;
    }


}
