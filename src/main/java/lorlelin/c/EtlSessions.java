/*
 * Builds two Hibernate SessionFactory objects once, when the class loads, each from its own
 * configuration file, and opens new sessions from them on request. If either factory fails to
 * build, class initialization fails with ExceptionInInitializerError, and no getter can be used
 * after that. Each session is meant to be returned through closeSession.
 */
package lorlelin.c;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Hibernate utility class that opens sessions for the ETL source and
 * destination databases.
 */
public class EtlSessions
{
	/**
	 * The Class used for the logger name is looked up by name through class$ and cached in
	 * hibernatorClass.
	 */
	private static Log log = LogFactory.getLog(EtlSessions.hibernatorClass == null ? (EtlSessions.hibernatorClass = class$("lorlelin.c.EtlSessions")) : EtlSessions.hibernatorClass);
	static Class hibernatorClass;
	private static final String ETL_SRC_FILE_PATH = "etl-src-hibernate.cfg.xml";
	private static final String ETL_DEST_FILE_PATH = "etl-dest-hibernate.cfg.xml";
	private static final SessionFactory etlSrcSessionFactory;
	private static final SessionFactory etlDestSessionFactory;

	static
	{
		try
		{
			Configuration configuration = new Configuration();
			// The source factory is built first. If it fails, the exception is thrown at once and
			// the destination factory is never attempted.
			etlSrcSessionFactory = configuration.configure(ETL_SRC_FILE_PATH).buildSessionFactory();
		}
		catch(Exception ex)
		{
			System.err.println(new StringBuffer().append("ETL Src - Initial SessionFactory creation failed: ").append(ex).toString());
			throw new ExceptionInInitializerError(ex);
		}

		try
		{
			Configuration config = new Configuration();
			etlDestSessionFactory = config.configure(ETL_DEST_FILE_PATH).buildSessionFactory();
		}
		catch(Exception ex)
		{
			System.err.println(new StringBuffer().append("ETL Dest - Initial SessionFactory creation failed: ").append(ex).toString());
			ex.printStackTrace();
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static Session getETLDestSession() throws HibernateException
	{
		return etlDestSessionFactory.openSession();
	}

	public static Session getETLSrcSession() throws HibernateException
	{
		return etlSrcSessionFactory.openSession();
	}

	/**
	 * Null is ignored. Otherwise pending changes are flushed before the session is disconnected
	 * and closed, so unsaved changes are written at this point.
	 */
	public static void closeSession(Session session) throws HibernateException
	{
		if(session != null)
		{
			session.flush();
			session.disconnect();
			session.close();
		}
	}

	/**
	 * A ClassNotFoundException is wrapped as the cause of a NoClassDefFoundError, and rethrow then
	 * throws it unchanged.
	 */
	static Class class$(String x0)
	{
		try
		{
    		try
    		{
    			return Class.forName(x0);
    		}
			catch(ClassNotFoundException x1)
			{
				throw (new NoClassDefFoundError()).initCause(x1);
			}
        }
		catch(Throwable x2)
		{
			throw rethrow(x2);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The cast to T is erased, so the original Throwable is thrown as it is. The
		// RuntimeException return type only lets callers write throw rethrow(...).
		throw (T)t;
	}
}
