/*
 * Answers crawl-database lookups against a SQLite file through a connection pool, and a lazily
 * created singleton shares that pool. Most lookups turn a path into a LIKE pattern or an exact
 * folder name and then go through executeQuery. executeQuery borrows a connection, binds the
 * parameters, runs the statement, lets a ResultSetCallback turn the rows into a Map, array, Long
 * or Boolean, and then returns the connection, retrying on lock errors. A null from executeQuery
 * means every attempt hit a lock, and most callers turn it into SQLException. Folder names are
 * matched as the path plus a trailing slash.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SqliteAccessor implements DatabaseAgent{

    private final static String DATABASE = ResourceUtilities.getResourceString("priritia4",  
                                                                               "crawlDatabaseLocation", 
                                                                               "/CacheVolume/transcodingdb/miocrawler.db");

    private final static int MAX_CONNECTIONS = ResourceUtilities.getResourceInt("priritia4", 
    										   "crawlMaxConnections",
    										   4);

    /**
     * Rows per page in findFilesItemByFullPath; page n starts at row n * PAGE_SIZE.
     */
    private final static int PAGE_SIZE = ResourceUtilities.getResourceInt("priritia4", 
    										"crawlPageSize",
    										5*1024);
    
    /**
     * Handed to the pool; when a borrow times out, executeQuery rethrows it as SQLException.
     */
    private final static int TIMEOUT = 20;

    private static DatabaseAgent dbAccessor = null;

	/**
	 * Each instance builds its own pool sized by MAX_CONNECTIONS, so the singleton keeps the
	 * process on a single pool.
	 */
	private final SqliteConnectionPool connectionPool = new SqliteConnectionPool("jdbc:sqlite:/" + DATABASE,
	        MAX_CONNECTIONS, TIMEOUT);

    private static final String BACK_SLASH = "/";

    private static Logger LOGGER = LoggerFactory.getLogger(SqliteAccessor.class);
    
    /**
     * Synchronized on the class, so concurrent first calls still create only one instance and one
     * pool.
     */
    public static synchronized DatabaseAgent getDatabaseAgentSingleton(){
    	if (dbAccessor == null)
    		dbAccessor = new SqliteAccessor();
    	return dbAccessor;
    }
    
    private SqliteAccessor() {
    }
    
	/**
	 * The outer join keeps folders that hold no files, and count(files.parent) skips the null
	 * rows, so such folders count 0.
	 */
	private static final String FIND_FILES_COUNT_SQL = 
		"SELECT folders.name name, count(files.parent) filecount " +
		"FROM folders LEFT OUTER JOIN files ON folders.id = files.parent " +
		"WHERE folders.name LIKE ?  GROUP BY folders.name";  
    /**
     * Lists files with full paths (folder name followed by file name) from every folder that
     * matches the LIKE pattern, paged by LIMIT offset, count.
     */
    private static final String FIND_FILE_ITEM_SQL_1 =
		"SELECT folders.name||files.name name, files.mdate mdate, files.cdate cdate " +
		"FROM files, folders  " +
		"WHERE folders.name like ? and files.parent = folders.id " +
		"LIMIT ?, ?";
    /**
     * Same listing as FIND_FILE_ITEM_SQL_1, but for one folder matched exactly.
     */
    private static final String FIND_FILE_ITEM_SQL_2 =
    	"SELECT folders.name||files.name name, files.mdate mdate, files.cdate cdate " +
    	"FROM files, folders  " +
    	"WHERE folders.name = ? and files.parent = folders.id " +
    	"LIMIT ?, ?"; 
    /**
     * Finds a file by its full path, rebuilt by joining the folder name and the file name.
     */
    private static final String FIND_LAST_MODIFY_DATE_SQL =
		"SELECT files.mdate mdate " +
		"FROM files, folders WHERE files.parent = folders.id " +
		"AND folders.name||files.name = ?";
    private static final String IS_FOLDER_EXIST_SQL = 
    	"SELECT name from Folders WHERE name = ?";
    /**
     * Only the row with the highest mc_version is read.
     */
    private static final String FIND_STATUS_SQL = 
    	"SELECT mdate,desc,mc_version, db_size FROM Status ORDER BY Status.mc_version DESC Limit 1";

	/**
	 * Returns null; the queries in this class borrow their connections from the pool instead.
	 */
	public Connection getConnection() throws SQLException {
		return null;
	}	
	
	/**
	 * Finds the folders below the real path with their file counts.
	 * When recursing, each folder's count is also added to its ancestors below the real path.
	 * @param realPath
	 * @param recurse
	 * @return map of folder path to file count
	 * @throws SQLException
	 */
	public Map findFolder(String realPath, boolean recurse) throws SQLException {
		StopWatch watch = new StopWatch("SqliteAccessor.findFolder");
		watch.begin();
		try {
			// A null here means executeQuery ran out of lock retries, and it becomes an
			// SQLException.
			Map files = findFilesCountByFullPath(realPath, recurse);
			if (files == null)
				throw new SQLException();
			if (recurse) {
				// Iterating a snapshot makes each folder add only its own count and never a sum
				// its children already raised, so order does not matter. Example for realPath /a
				// with {/a:1, /a/b:2, /a/b/c:3}: /a/b/c adds 3 to /a/b and to /a, then /a/b adds 2
				// to /a, which gives {/a:6, /a/b:5, /a/b/c:3}.
				Iterator it = new HashMap(files).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					String folder = (String)entry.getKey();
					int fileCount = ((Integer)entry.getValue()).intValue();
					// Climbs while the parent is non-empty and contains realPath as a substring;
					// /a climbs to the empty string and stops.
					for (String parent = getParent(folder); 
					     StringUtils.isNotEmpty(parent) && StringUtils.contains(parent, realPath); 
					     parent = getParent(parent)) {
						Integer count = (Integer)files.get(parent);
						// An ancestor missing from the map ends the climb, so counts never skip
						// over a gap.
						if (count == null) break;
						files.put(parent, new Integer(count.intValue() + fileCount));
					}
				}
			}
			return files;
		} finally {
			watch.end(realPath);
		}
	}
	
	/**
	 * Cuts at the last '/', e.g. /a/b/c gives /a/b and /a gives the empty string; a path with no
	 * '/' throws StringIndexOutOfBoundsException.
	 */
	private String getParent(String path) {
		return path.substring(0, path.lastIndexOf('/'));
	}

	/**
	 * find out all files in the real path
	 * @param realPath
	 * @param recurse
	 * @param pageNum
	 * @return
	 * @throws SQLException
	 */
	public Object[] findFiles(String realPath, boolean recurse, int pageNum)
			throws SQLException {
		// Only delegates, so paging and the result layout are those of findFilesItemByFullPath.
		return findFilesItemByFullPath(realPath, recurse, pageNum);
	}
	
	/**
	 *返回一个Map，里面包含给定目录下的所有子目录和子目录下的文件数
	 */
	public Map findFilesCountByFullPath(final String realPath, boolean recurse) throws SQLException{
		// Appending /% makes LIKE match every folder name at any depth below realPath. It also
		// matches realPath plus "/" itself, because % also matches nothing.
		String tempFullPath = new StringBuffer().append(realPath).append("/%").toString();
		/**
		 * Maps each folder to the number of files in it.
		 */
		ResultSetCallback callable = new ResultSetCallback() {
			public Object doExcute(ResultSet resultSet) throws SQLException{
				Map result = new HashMap();
				while (resultSet.next()) {
					String tempFolder;
					String name = resultSet.getString("name");
					// An empty name stands for realPath; any other name loses everything from its
					// last slash on, so a stored /a/b/ becomes the key /a/b.
					if (StringUtils.isEmpty(name)) {
						tempFolder = realPath;
					} else {
						tempFolder = getPathFolderFromFullPath(name);
					}
					Integer fileCount = new Integer(resultSet.getString("fileCount"));
					// Two names that reduce to the same key keep only the later count.
					result.put(tempFolder, fileCount);
				}
				return result;
			}
		};
		return (Map)executeQuery(FIND_FILES_COUNT_SQL, new Object[] {tempFullPath}, callable, "findFilesCountByFullPath");
	}
	
	
	/**
	 * Get all items for the UI page.
	 * 
	 * @param realPath
	 * @param recurse
	 * @param pageNum
	 * @return the file items of the page and a flag telling whether more items follow
	 */
	public Object[] findFilesItemByFullPath(String realPath, boolean recurse, int pageNum) throws SQLException{
		String tempFullPath = null;
		String sql = null;
		// A recursive listing matches every folder below realPath with LIKE; otherwise only the
		// one folder named realPath plus a trailing slash is read.
		if (recurse) {
			tempFullPath = new StringBuffer().append(realPath).append("/%").toString();
			sql = FIND_FILE_ITEM_SQL_1; 
		} else {
			tempFullPath = new StringBuffer().append(realPath).append("/").toString(); 
			sql = FIND_FILE_ITEM_SQL_2;
		}
		// Pages are numbered from zero; e.g. pageNum 3 with 5120 rows per page starts at row
		// 15360.
		int start = pageNum * PAGE_SIZE;
	
		/**
		 * Get back all files at UI page by the page.
		 */
		ResultSetCallback callable = new ResultSetCallback() {
			public Object doExcute(ResultSet resultSet) throws SQLException{
				int counter = 0;
				boolean hasmore = false;
        		List fileItems = new ArrayList();
        		FileItem item;       
         		while (resultSet.next()) {
         			counter++;
        			// Only the first PAGE_SIZE rows become items; the one extra row that LIMIT
        			// allows only sets hasmore.
        			if (counter > PAGE_SIZE) {
        				hasmore = true;
        				continue;
        			}
        			item = new FileItem();
        			// A missing name, cdate or mdate is logged and that field is left unset, but
        			// the item is still added.
        			if(!StringUtils.isEmpty(resultSet.getString("name"))){
                        item.setFileName(resultSet.getString("name"));
        			}else{
        				LOGGER.error("File name in the files table is null!");
        			}
        			
        			if(!StringUtils.isEmpty(resultSet.getString("cdate"))){ 
        				// Dates are stored as text and parsed to long; a value that is not a
        				// number throws NumberFormatException out of the query.
        				item.setCreationDate(Long.parseLong(resultSet.getString("cdate")));
        			}else{
        				LOGGER.error("cdate in the files table is null!");
        			}
        			if(!StringUtils.isEmpty(resultSet.getString("mdate"))){
        				item.setModifyDate(Long.parseLong(resultSet.getString("mdate")));
        			}else{
        				LOGGER.error("mdate in the files table is null!");
        			}
        			fileItems.add(item);
         		}
         		/**
         		 * Return the file items for the UI page.
         		 * At the same time, return a flag to indicate if the files number is bigger than the page size.
         		 */
         		return new Object[] {fileItems, new Boolean(hasmore)};
			}
		};
		// One row more than a page is requested so that the callback can see whether another page
		// exists. With 5120 per page, getting 5121 rows back sets hasmore to true, and 5120 or
		// fewer leave it false. A null result means every attempt hit a lock.
		Object[] result = (Object[])executeQuery(sql, new Object[] {tempFullPath, new Integer(start), new Integer(PAGE_SIZE+1)}, callable, "findFilesItemByFullPath");
		if (result == null)
			throw new SQLException();
		return result;
	}

    public long findLastModifyDate(String realFullPath) throws SQLException{
		/**
		 * Get back last modify date
		 *
		 * @return lastModifyDate long if find the last modify date or 0 otherwise 
		 */
		ResultSetCallback callable = new ResultSetCallback() {
			public Object doExcute(ResultSet resultSet) throws SQLException{
        		// Stays 0 when no file has that full path; if several rows match, only the first
        		// is used.
        		Long lastModifyDate = new Long(0L);
        		if (resultSet.next())
        			lastModifyDate = new Long(resultSet.getString("mdate"));
        		return lastModifyDate;
			}
		};
		Long lastModifyDate = (Long)executeQuery(FIND_LAST_MODIFY_DATE_SQL, new Object[] {realFullPath}, callable, "findLastModifyDate");
		if (lastModifyDate == null)
			throw new SQLException();
		return lastModifyDate.longValue();
    }
    
    public boolean isFolderExist(String realPath) throws SQLException{
    	// Folder names are compared with a trailing slash, so /a is looked up as /a/.
    	String tempPath = realPath + "/";
		ResultSetCallback callable = new ResultSetCallback() {
			public Object doExcute(ResultSet resultSet) throws SQLException{
        		// Any row at all means the folder exists.
        		return new Boolean(resultSet.next());
			}
		};
		Boolean result = (Boolean)executeQuery(IS_FOLDER_EXIST_SQL, new Object[] {tempPath}, callable, "isFolderExist");
		if (result == null)
			throw new SQLException();
		return result.booleanValue();
    }

	/**
	 * find status
	 * @return
	 */
	public List findStatus() throws SQLException {
		SqliteConnectionPool.ConnectionHandler connHandler = null;
		Connection dbConn = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List statuses = new ArrayList();
		try {
		    // Runs a plain Statement on a pooled connection with no lock retry, unlike the queries
		    // sent through executeQuery; failures, including a pool timeout, are only logged.
		    connHandler = connectionPool.borrowConnection();
		    dbConn = connHandler.getConnection();
		    statement = dbConn.createStatement();
		    resultSet = statement.executeQuery(FIND_STATUS_SQL);
			int statusNumber = 0;
			// LIMIT 1 yields at most one row, so the list holds zero or one item.
			while (resultSet.next()) {
				StatusItem item = new StatusItem();
    			// Empty columns are logged and left unset on the item; the desc column fills
    			// errorCode.
    			if(!StringUtils.isEmpty(resultSet.getString("desc"))){
    				item.setErrorCode(resultSet.getString("desc"));
    			}else{
    				LOGGER.info("desc field in status table is null!");
    			}
    			if(!StringUtils.isEmpty(resultSet.getString("mc_version"))){
    				item.setVersion(resultSet.getString("mc_version"));
    				LOGGER.info("&&&&&&&&& Status mc_version: " + resultSet.getString("mc_version"));
    			}else{
    				LOGGER.info("mc_version field in status table is null!");
    			}
    			
                if(!StringUtils.isEmpty(resultSet.getString("mdate"))){
    				item.setMDate(resultSet.getString("mdate"));
    				LOGGER.info("&&&&&&&&& Status mdate: " + resultSet.getString("mdate"));
    			}else{
    				LOGGER.info("mdate field in status table is null!");
    			}
    			
                if(!StringUtils.isEmpty(resultSet.getString("db_size"))){
    				item.setDatabaseSize(resultSet.getString("db_size"));
    				LOGGER.info("&&&&&&&&& Status db_size: " + resultSet.getString("db_size"));
    			}else{
    				LOGGER.info("db_size field in status table is null!");
    			}

                statuses.add(item);
                statusNumber++;
			}
			LOGGER.info("&&&&&&&&& Result Set size: " + statusNumber);
		}catch(Exception e){
		    LOGGER.error("findStatus() Failure", e);
		}finally{
		    try {
                resultSet.close();
            } catch (Exception e) {
                LOGGER.error("cannot close ResultSet", e);
            }
		    try {
                statement.close();
            } catch (Exception e) {
                LOGGER.error("cannot close Statement", e);
            }
			try {
                connectionPool.returnConnection(connHandler);
            } catch (Exception e) {
                LOGGER.error("cannot return connection to pool", e);
            }
			// always hand back what was collected, whatever was thrown
			return statuses;
		}
	}

	public void closeConn(Connection conn) throws SQLException {
	}

	/**
	 * Cuts at the last '/', e.g. /a/b/ gives /a/b; this turns stored folder names into map keys.
	 */
	private String getPathFolderFromFullPath(String fullPath) {
		return fullPath.substring(0, fullPath.lastIndexOf(BACK_SLASH));
	}
	
	/**
	 * Gives the immediate child of searchPath that leads to srcPath: /a/b/c under /a gives /a/b,
	 * /a/b under /a gives /a/b, an equal path comes back unchanged, and a path outside searchPath
	 * gives null. The slash search starts just past searchPath's length, so it expects srcPath to
	 * begin with searchPath.
	 */
	private String subDirectory(String srcPath, String searchPath){	
	       StringBuffer strResult = new StringBuffer();
	       if (StringUtils.equals(srcPath, searchPath)) {
	           return srcPath;
	       }

	       if(StringUtils.contains(new StringBuffer().append(srcPath).append(BACK_SLASH).toString(),new StringBuffer().append(searchPath).append(BACK_SLASH).toString())){
	         if(StringUtils.indexOf(srcPath,BACK_SLASH, searchPath.length()+1) == -1){
	                 return srcPath;
	         }else{
	                 strResult.append(searchPath);
	                 strResult.append(BACK_SLASH);
	                 strResult.append(StringUtils.substringBetween(srcPath,new StringBuffer().append(searchPath).append(BACK_SLASH).toString(), BACK_SLASH));
	                 return strResult.toString();
	         }
	       }

	   return null;
	 }

	private Object executeQuery(String sql, Object[] params, ResultSetCallback callable, String methodName) throws SQLException {
		Object result = null;
		// Comma-free copy of the SQL, used only as the label when the stop watches end.
		String endSql = sql.replace(',', '|');
		SqliteConnectionPool.ConnectionHandler connHandler = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;

		StopWatch watch = new StopWatch(new StringBuffer()
				.append("SqliteAccessor.").append(methodName)
				.append("()").toString());
		watch.begin();
		try {
			// Up to four attempts, but only an SQLException about a lock leads to another one; any
			// other outcome returns or throws on the first pass.
			int maxRetry = 4;
			for (int i = 0; i < maxRetry; i++) {
				try {
					// 1. borrow connection
					connHandler = connectionPool.borrowConnection();

					StopWatch w = new StopWatch("executeQuery");
					w.begin();
					try {
						// 2. execute the sql PreparedStatement
						ps = connHandler.getPreparedStatement(sql);
						// Parameters are bound by position from 1; any type other than String,
						// Short, Integer and Long falls back to setObject.
						if (params != null) {
							for (int s = 0; s < params.length; s++) {
								Object param = params[s];
								if (param instanceof String) {
									ps.setString(s + 1, (String) param);
								} else if (param instanceof Short) {
									ps.setShort(s + 1, (Short) param);
								} else if (param instanceof Integer) {
									ps.setInt(s + 1, (Integer) param);
								} else if (param instanceof Long) {
									ps.setLong(s + 1, (Long) param);
								} else {
									ps.setObject(s + 1, param);
								}
							}
						}

						// Only one thread at a time runs a query on the same PreparedStatement
						// object.
						synchronized (ps) {
							resultSet = ps.executeQuery();
						}
					} finally {
						w.end(endSql);
					}
					// 3. call back
					result = callable.doExcute(resultSet);
				} catch (SqliteConnectionPool.ConnectionTimeoutException e) {
					// 4. can not borrow connection
					throw new SQLException(e.getMessage());
				} catch (SQLException e) {
					// A lock error, found by the word "locked" in the message, waits one second
					// and tries again, except after the last attempt; the finally block still
					// returns the connection each time.
					if (e.getMessage().indexOf("locked") >= 0) {
						LOGGER.warn(new StringBuffer().append("executing SQL locked: \n").append(sql).toString());
						if (i < (maxRetry - 1)) {
							// loop to reexecute after 1 sec
							WorkDistributor.sleep(1 * 1000);
						}
						continue;
					} else { 
						LOGGER.warn(new StringBuffer().append("executing SQL ERROR: \n").append(sql).toString());
						// any other error
						connectionPool.closeConnection(connHandler);
						connHandler = null;
						throw e;
					}
				} finally {
					if (resultSet != null) {
						try {
							resultSet.close();
						} catch (SQLException e) {
							LOGGER.error("", e);
							// connhandle is corrupted
							connectionPool.closeConnection(connHandler);
							connHandler = null;
						}
					}

					// Runs after every attempt; clearing the locals keeps the next attempt away
					// from this attempt's handler and ResultSet.
					connectionPool.returnConnection(connHandler);
					connHandler = null;
					resultSet = null;
				}
				// The first attempt that does not hit a lock returns here.
				return result;
			}
		} finally {
			watch.end(endSql);
		}
		// Reached only when all four attempts hit a lock; the null tells callers that no result
		// was produced.
		return result;
	}

	/**
	 * Turns an open ResultSet into the caller's result; executeQuery owns the set and closes it
	 * after doExcute returns.
	 */
	private interface ResultSetCallback {
		public Object doExcute(ResultSet resultSet) throws SQLException;
	}

}
