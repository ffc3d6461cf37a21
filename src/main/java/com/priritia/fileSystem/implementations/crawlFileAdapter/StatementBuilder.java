package com.priritia.fileSystem.implementations.crawlFileAdapter;

import java.sql.PreparedStatement;

public abstract class StatementBuilder {
	/**
	 * This class never assigns ps, so subclasses must create it.
	 */
	protected PreparedStatement ps;
	
	/**
	 * @param sql sql syntax
	 */
	public StatementBuilder(String sql){
	}
	
	/**
	 * @return <code>ps</code> filled with the given parameters.
	 */
	abstract public PreparedStatement getPS(Object[] params );
	
}
