/*
 * Gives JDBC-based DAOs the standard DAO operations by wrapping subclass hooks in connection
 * handling. Each public operation takes a tested connection from ConnectionPools, stores it in the
 * shared connection field, calls the matching hook, and closes the connection in a finally block
 * whether the hook succeeded or not. Failures from either step are logged and rethrown as
 * WrappedException. The static helpers build WHERE criteria and a parameter list side by side,
 * then bind that list to a PreparedStatement in the same order.
 */
package lorlelin.daos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.db.connection.ConnectionPools;

/**
 * Base class for non Hibernated daos that work on a raw JDBC connection.
 */
public abstract class RawJdbcDAO implements DAO 
{
	private static Log log = LogFactory.getLog(RawJdbcDAO.class);
	/**
	 * Replaced at the start of each public operation and closed when it ends, so a hook may use it
	 * only during its own call.
	 */
	protected Connection connection;
	/**
	 * Pool key passed to getTestedConnection on every call; nothing in this class changes it.
	 */
	private Integer connectionPoolType = new Integer(1);
	
	public RawJdbcDAO() throws WrappedException
	{
	}
	
	/**
	 * Each hook runs with connection already open and must not keep it, since the caller closes it
	 * as soon as the hook returns; the hook's return value is handed back unchanged.
	 */
	protected abstract Object doExecuteInsert(Object bean) throws WrappedException;
	
	protected abstract Object doExecuteUpdate(Object bean) throws WrappedException;
    
    protected abstract Object doExecuteDelete(Object bean) throws WrappedException;
	
    protected abstract Object doGetSingle(Object bean) throws WrappedException;
	
    protected abstract Object doGetList(Object bean) throws WrappedException;
    
	/**
	 * Logs the exception and rethrows it as a WrappedException.
	 * @param e
	 * @throws WrappedException
	 */
	private static void processAndRethrow(Exception e) throws WrappedException 
	{
		log.error(e);
	
        // A WrappedException, such as one thrown by a hook, passes through as is; any other
        // exception is wrapped under the DAOBase.ProblemCreatingDBSession key whatever its source.
        // This method never returns normally.
        if (e instanceof WrappedException)
            throw (WrappedException) e;
        else
            throw new WrappedException("DAOBase.ProblemCreatingDBSession", e);
            
	}
    
    public Object executeInsert(Object bean) throws WrappedException
    {
        // The null initialiser is only returned on a path that has already thrown, because
        // processAndRethrow always throws; the compiler cannot see that, so it is needed.
        Object resultObj = null;
        
        try 
        {
            connection = ConnectionPools.getTestedConnection(connectionPoolType);
            
            resultObj = doExecuteInsert(bean);
        } 
		catch (Exception e) 
        {
			processAndRethrow(e);
		}
        finally
        {
            try 
            {
                // Close failures are only logged, so they cannot replace an exception from the try
                // block or discard a result already obtained.
                ConnectionPools.closeConnectionAndCatchExceptions(connection);
            } 
            catch (Exception e1) 
            {
                log.error(e1);
            }
        }
        
        return resultObj;
    }
    
    /**
     * Same acquire, call and close sequence as executeInsert; executeDelete, getSingle, getList
     * and getNamedQueryList below repeat it with their own hooks.
     */
    public Object executeUpdate(Object bean) throws WrappedException
    {
        Object resultObj = null;
        
        try 
        {
            connection = ConnectionPools.getTestedConnection(connectionPoolType);
            
            resultObj = doExecuteUpdate(bean);
        } 
		catch (Exception e) 
        {
			processAndRethrow(e);
		}
        finally
        {
            try 
            {
                ConnectionPools.closeConnectionAndCatchExceptions(connection);
            } 
            catch (Exception e1) 
            {
                log.error(e1);
            }
        }
        
        return resultObj;
    }
        
    public Object executeDelete(Object bean) throws WrappedException
    {
        Object resultObj = null;
        
        try 
        {
            connection = ConnectionPools.getTestedConnection(connectionPoolType);
            
            resultObj = doExecuteDelete(bean);
        } 
		catch (Exception e) 
        {
			processAndRethrow(e);
		}
        finally
        {
            try 
            {
                ConnectionPools.closeConnectionAndCatchExceptions(connection);
            } 
            catch (Exception e1) 
            {
                log.error(e1);
            }
        }
        
        return resultObj;
    }

    public Object getSingle(Object bean) throws WrappedException
    {
        Object resultObj = null;
        
        try 
        {
            connection = ConnectionPools.getTestedConnection(connectionPoolType);
            
            resultObj = doGetSingle(bean);
        } 
		catch (Exception e) 
        {
			processAndRethrow(e);
		}
        finally
        {
            try 
            {
                ConnectionPools.closeConnectionAndCatchExceptions(connection);
            } 
            catch (Exception e1) 
            {
                log.error(e1);
            }
        }
        
        return resultObj;
    }
    
    public Object getList(Object bean) throws WrappedException
    {
        Object resultObj = null;
        
        try 
        {
            connection = ConnectionPools.getTestedConnection(connectionPoolType);
            
            resultObj = doGetList(bean);
        } 
		catch (Exception e) 
        {
			processAndRethrow(e);
		}
        finally
        {
            try 
            {
                ConnectionPools.closeConnectionAndCatchExceptions(connection);
            } 
            catch (Exception e1) 
            {
                log.error(e1);
            }
        }
        
        return resultObj;
    }
    
    public Object getNamedQueryList(String queryName, Object bean) throws WrappedException
    {
        Object resultObj = null;
        
        try 
        {
            connection = ConnectionPools.getTestedConnection(connectionPoolType);
            
            resultObj = doGetNamedQueryList(queryName, bean);
        } 
		catch (Exception e) 
        {
			processAndRethrow(e);
		}
        finally
        {
            try 
            {
                ConnectionPools.closeConnectionAndCatchExceptions(connection);
            } 
            catch (Exception e1) 
            {
                log.error(e1);
            }
        }
        
        return resultObj;
    }

	/**
	 * Default for subclasses without named queries, so getNamedQueryList then returns null rather
	 * than an empty list.
	 */
	protected Object doGetNamedQueryList(String queryName, Object bean) throws WrappedException 
	{
		return null;
	}

	/**
	 * Appends "columnName = ?" to the where clause in criteria and adds field to params,
	 * if field is not null.
	 * @param criteria
	 * @param params
	 * @param columnName
	 * @param field
	 */
	protected final static void appendToQuery(StringBuffer criteria, ArrayList params, String columnName, Object field)
	{
		// A null field adds neither SQL nor a parameter, which keeps placeholders and params the
		// same length.
		if(field != null)
		{
			// Case-sensitive search of the whole buffer: a base query already holding uppercase
			// WHERE gets AND, while a lowercase where is not seen. Example: "SELECT * FROM t" plus
			// name="bob", then active=TRUE, gives "SELECT * FROM t WHERE name = ? AND active = ?"
			// with params [bob, TRUE].
			boolean hasWhere = (criteria.indexOf("WHERE") != -1);
		
			if (!hasWhere)
			{
				criteria.append(" WHERE ");
			}
			else
			{
				criteria.append(" AND ");			
			}
		
			criteria.append(columnName).append(" = ?");
			
			params.add(field);
		}
	}
	
	/**
	 * Binds the String, Timestamp and Boolean params to the statement in order.
	 * @param params
	 * @param pstmt
	 * @throws SQLException
	 */
	protected final static void addParamsToStatement(ArrayList params, PreparedStatement pstmt) throws SQLException
	{
		// JDBC parameter indexes start at 1, so element i binds to placeholder i + 1; params must
		// be in the order their placeholders were appended.
		for(int i = 0; i < params.size(); i++)
		{
			Object tmpObject = params.get(i);
			
			if (tmpObject instanceof java.lang.String)
			{
				pstmt.setString(i + 1, (String)tmpObject);
			}
			else if (tmpObject instanceof java.sql.Timestamp)
			{
				pstmt.setTimestamp(i + 1, (Timestamp)tmpObject);
			}
			else if (tmpObject instanceof Boolean)
			{
				// Any other type, and null, matches no branch and binds nothing, leaving that
				// placeholder unset.
				pstmt.setBoolean(i + 1, (Boolean)tmpObject);
			}
		}
	}
}
