/*
 * Pairs a thread's stack trace text with the canId and connectionId it belongs to. The bean only
 * stores what its setters receive.
 */
package lorlelin.communication.server.manage;

import org.resilientefforts.struts.StrutsObjectBean;

/**
 * Contains a information regarding the stack trace of a thread
 * 
 */
public class StackTraceBean extends StrutsObjectBean {
	private Integer canId;
	private Integer connectionId;
	/**
	 * Held as ready-made text; nothing in this class parses or formats it.
	 */
	private String stackTrace;

	public Integer getCanId() {
		return canId;
	}

	public Integer getConnectionId() {
		return connectionId;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setCanId(Integer canId) {
		this.canId = canId;
	}

	public void setConnectionId(Integer connectionId) {
		this.connectionId = connectionId;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
