package lorlelin.beans;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.logging.LogBean;
import org.resilientefforts.logging.LogEntry;
import org.resilientefforts.network.NetworkUtilities;
import org.resilientefforts.struts.StrutsObjectBean;

/**
 * This bean represents a failover log record. 
 */
public class FailoverLogBean extends StrutsObjectBean  implements LogBean {

	/**
	 * The setters accept any string. Nothing here limits category or level to these constants.
	 */
	public static final String DISPATCHER = "Dispatcher";
	public static final String WORKER = "Worker";
	public static final String DEBUG = "Debug";
	public static final String INFO = "Info";
	public static final String WARN = "Warn";
	public static final String ERROR = "Error";
	private static Log log = LogFactory.getLog(FailoverLogBean.class);

	/**
	 * Reads 0 until setLogId is called.
	 */
	private long logId;
	private Date happenedOn;
	private String ipAddress;
	private String logCategory;
	private String logLevel;
	private String macAddress;
	private String fileName;
	private String methodName;
	private String lineNumber;
	private String message;
	
	/**
	 * Default constructor attempts to populate mac address and ip address.
	 * If that fails, the error is logged.
	 */
	public FailoverLogBean() {
		// happenedOn stays null on this path. Only the five-argument constructor and
		// absorbLogEntry set it. If the MAC lookup throws, the IP lookup is skipped and both
		// addresses stay null. If only the IP lookup throws, the MAC address is kept.
		try {
			this.macAddress = NetworkUtilities.getNICMACAddress();
			this.ipAddress = NetworkUtilities.getIPAddress();
		} catch (WrappedException e) {
			// The failure is logged and not rethrown, so construction always completes, possibly
			// with null addresses.
			FailoverLogBean.log.error(e);
		}
	}
	
	/**
	 * Does no network lookup. The addresses are taken exactly as passed, and happenedOn is stamped
	 * with the time of construction.
	 */
	public FailoverLogBean(String macAddress, String ipAddress, String logCategory, String logLevel, String message) {
		this.setHappenedOn(new Date());
		this.setIpAddress(ipAddress);
		this.setMacAddress(macAddress);
		this.setLogCategory(logCategory);
		this.setLogLevel(logLevel);
		this.setMessage(message);
	}

	/**
	 * @return the logId
	 */
	public long getLogId() {
		return logId;
	}

	/**
	 * @return the happenedOn
	 */
	public Date getHappenedOn() {
		return happenedOn;
	}

	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @return the logCategory
	 */
	public String getLogCategory() {
		return logCategory;
	}

	/**
	 * @return the logLevel
	 */
	public String getLogLevel() {
		return logLevel;
	}

	/**
	 * @return the macAddress
	 */
	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the lineNumber
	 */
	public String getLineNumber() {
		return lineNumber;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param logId the logId to set
	 */
	public void setLogId(long logId) {
		this.logId = logId;
	}

	/**
	 * @param happenedOn the happenedOn to set
	 */
	public void setHappenedOn(Date happenedOn) {
		this.happenedOn = happenedOn;
	}

	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @param logCategory the logCategory to set
	 */
	public void setLogCategory(String logCategory) {
		this.logCategory = logCategory;
	}

	/**
	 * @param logLevel the logLevel to set
	 */
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * @param macAddress the macAddress to set
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param lineNumber the lineNumber to set
	 */
	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	/**
	 * Overwrites time, category, level, message, file, method and line. logId and both addresses
	 * are left alone. Any RuntimeException, including a NullPointerException from a null entry, is
	 * printed and swallowed. Setters that already ran keep their values, so the bean can end up
	 * partly updated.
	 */
	public void absorbLogEntry(LogEntry logEntry) {
		
		try {
			// Replaces the construction time with the entry's own timestamp.
			this.setHappenedOn(logEntry.getTimeStamp());
			this.setLogCategory(logEntry.getCategoryName());
			this.setLogLevel(logEntry.getPriorityLevel());
			this.setMessage(logEntry.getMessage());
			
			this.setFileName(logEntry.getFileName());
			this.setMethodName(logEntry.getMethodName());
			this.setLineNumber(logEntry.getLineNumber());
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
