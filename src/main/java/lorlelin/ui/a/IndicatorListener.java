/*
 * Receives Instruction events and keeps an integer user ID that callers set and read.
 */
package lorlelin.ui.a;

import lorlelin.communication.client.Instruction;

public interface IndicatorListener {
	public abstract void processIndicatorEvent(Instruction event);
	public abstract void setUserID(int id);
	public abstract int getUserID();
}
