/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.logging;

import java.util.Date;

/**
 * One log entry, as a LogBean reads it.
 */
public interface LogEntry {

	Date getTimeStamp();

	String getCategoryName();

	String getPriorityLevel();

	String getMessage();

	String getFileName();

	String getMethodName();

	String getLineNumber();
}
