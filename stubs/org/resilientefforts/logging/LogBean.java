/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.logging;

/**
 * A bean that takes in the fields of a log entry.
 */
public interface LogBean {

	void absorbLogEntry(LogEntry logEntry);
}
