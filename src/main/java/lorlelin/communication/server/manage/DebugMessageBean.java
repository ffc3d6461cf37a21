package lorlelin.communication.server.manage;

import org.resilientefforts.struts.StrutsObjectBean;

/**
 * A debug message that ManageDiagAgent sends to the consoles, with the time it was made.
 */
public class DebugMessageBean extends StrutsObjectBean {
	private String message;
	private long dateTime;

	public String getMessage() {
		return message;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
}
