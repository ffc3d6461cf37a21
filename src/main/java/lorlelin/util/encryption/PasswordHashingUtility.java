/*
 * A command-line batch job that connects to a MySQL database, fetches user records through
 * DatabaseAction, and writes each record's SHA-256 hash back with updatePassworNoPlainText. The
 * whole run happens in the constructor: it commits every 100 updates, then closes the connection
 * and exits the JVM.
 */
package lorlelin.util.encryption;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

import lorlelin.webTop.server.DatabaseAction;

public class PasswordHashingUtility
{
	private Logger m_logger = Logger.getLogger(getClass());

	public static void main(String[] args) 
	{
		switch(args.length)
		{
		// With three arguments, the database password is taken as empty.
		case 3:
			new PasswordHashingUtility(args[0], args[1], args[2], "");
			break;
		case 4:
			new PasswordHashingUtility(args[0], args[1], args[2], args[3]);
			break;
		default:
			System.out.println("incorrect args. please set following program parameters: <db_hostname> <db_port> <db username> <db password>");
		}
	}
	
	public PasswordHashingUtility(String host, String port, String username, String password)
	{
		Connection conn = null;
		int count = 0;
		try
		{
			int interationCounter = 0;
			count = 0;
			Class.forName("com.mysql.jdbc.Driver");
			conn = DriverManager.getConnection(new StringBuffer().append("jdbc:mysql://").append(host).append(":").append(port).append("/senvidsysdb?user=").append(username).append("&password=").append(password).toString());
			// Manual commits let updates be grouped into batches of 100 instead of being committed
			// one by one.
			conn.setAutoCommit(false);
			m_logger.info("getting useritem records");
			List passwords = DatabaseAction.getUsersWithoutHashedPasswords(conn);
			m_logger.info(new StringBuffer().append("number of records to process: ").append(passwords.size()).toString());
			for(int i=0;i<passwords.size();i++)
			{
				// Each holder already carries the hash, which its constructor computed from the
				// plain password and the id.
				PasswordHolder holder = (PasswordHolder) passwords.get(i);
				DatabaseAction.updatePassworNoPlainText(holder.getUserItemId(), holder.getHashPassword(), conn);
				count++;
				interationCounter++;
				// For example, 250 records commit at 100 and at 200; the last 50 are committed
				// after the loop.
				if(interationCounter>=100)
				{
					conn.commit();
					interationCounter=0;
					m_logger.info(new StringBuffer().append("commiting 100 records, count: ").append(count).toString());
				}
			}
			conn.commit();
		}
		catch(Exception e)
		{
			m_logger.error("some exception occured during passwoord hashing process, re-run please", e);
			try
			{
				// Rolls back only the batch since the last commit; batches committed earlier stay
				// in the database.
				conn.rollback();
			}
			catch(SQLException f)
			{
				m_logger.error("rollback failed for password hashing system after exception occured, re-run please", f);
			}
		}
		finally
		{
			free(null,null,conn);
			System.out.println(new StringBuffer().append("done! processed ").append(count).append(" records. ").toString());
			// Runs even after a failure, so the process always exits with status 0.
			System.exit(0);
		}
	}
    public void free(ResultSet rs, Statement st,Connection conn)
    {
        // Each resource is closed in its own try, so one failing close does not skip the rest; an
        // exception from a null connection is also caught and logged here.
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (SQLException e)
        {
            m_logger.error("",e);
        }
        try
        {
            if (st != null)
                st.close();
        }
        catch (SQLException e)
        {
            m_logger.error("",e);
        }
        try
        {
           conn.close();
        }
        catch (Exception e)
        {
        	m_logger.error("",e);
        }

    }
}
