/*
 * Hands Hibernate connections from the master/slave pool through ConnectionPools. getConnection
 * asks for a tested connection, closeConnection returns it with any SQLException swallowed, and
 * configure and close do nothing.
 */
package lorlelin.db.connection;

import com.priritia.util.performance.StopWatch;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

public class LorlelinHibernateConnectionProvider implements ConnectionProvider
{
    private static Log log = LogFactory.getLog(LorlelinHibernateConnectionProvider.class);

    public LorlelinHibernateConnectionProvider()
    {
    }

    public void close() throws HibernateException
    {
    }

    public void closeConnection(Connection conn) throws SQLException
    {
        ConnectionPools.closeConnectionAndCatchExceptions(conn);
    }

    public void configure(Properties props) throws HibernateException
    {
    }

    public Connection getConnection() throws SQLException
    {
        StopWatch watch = new StopWatch("DBPool-getConnection");
        watch.begin();
        try
        {
            // Returns null when the master/slave pool is not open.
            return ConnectionPools.getTestedConnection(ConnectionPools.CONNECTION_POOL_MASTER_SLAVE);
        }
        finally
        {
            // The stopwatch is ended only when getElapsedTime exceeds 1; quicker calls are never
            // ended.
            if (watch.getElapsedTime() > 1)
            {
                watch.end();
            }
        }
    }

    public boolean supportsAggressiveRelease()
    {
        // False tells Hibernate not to release connections aggressively after each statement.
        return false;
    }

}
