/*
 * Holds a set of Signalers and sends signal() to every member; each method locks the group.
 */
package lorlelin.util;

import java.util.Vector;

public class SignalerGroup {

	/**
	 * Starts with room for 4 and grows by 4.
	 */
	private Vector signalerGroup = new Vector(4,4);
	
	public synchronized int getCount() {
		return signalerGroup.size();
	}
	
	public synchronized void addSignaler(Signaler signaler) {
		for (int i=0;i<signalerGroup.size();i++) {
			// Signaler does not override equals, so this matches the same instance, and adding it
			// twice keeps one entry.
			if (signalerGroup.elementAt(i).equals(signaler)) {
				return;				
			}
		}
		
		signalerGroup.addElement(signaler);
		
		return;
	}
	
	public synchronized void removeSignaler(Signaler signaler) {
		for (int i=0;i<signalerGroup.size();i++) {
			if (signalerGroup.elementAt(i).equals(signaler)) {
				signalerGroup.removeElementAt(i);
				return;				
			}
		}
	}
	
	/**
	 * Signals members in the order they were added.
	 */
	public synchronized void signal() {
		for (int i=0;i<signalerGroup.size();i++) {
			((Signaler) (signalerGroup.elementAt(i))).signal();
		}
	}
}
