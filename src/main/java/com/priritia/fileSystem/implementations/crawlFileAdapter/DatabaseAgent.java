/*
 * Declares lookups over a crawl database: paged file listings, per-folder file counts, a file's
 * modification date, folder existence and status rows, plus handing out and releasing connections.
 * Every method may throw SQLException.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DatabaseAgent {

	public Connection getConnection() throws SQLException;

	/**
	 * The array layout is up to the implementation; SqliteAccessor returns the page's items
	 * followed by a Boolean that says whether more pages follow.
	 */
	public Object[] findFiles(String requestedPath, boolean recursively,
			int pageNum) throws SQLException;
	
	public Map findFolder(String requestedPath, boolean recursively) throws SQLException;

	public Map findFilesCountByFullPath(String realPath, boolean recurse) throws SQLException;
	
	public long findLastModifyDate(String realFullPath) throws SQLException;
    
	public Object[] findFilesItemByFullPath(String realPath, boolean recurse, int pageNum) throws SQLException;
    
	public boolean isFolderExist(String realPath) throws SQLException;
	
	public void closeConn(Connection connection) throws SQLException;

	public List findStatus() throws SQLException;

}
