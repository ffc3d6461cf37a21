/*
 * Stand-in for the Oracle JDBC driver's connection cache of this name (the driver that held it is
 * not served): a working pool of physical connections from an OracleConnectionPoolDataSource.
 * Closing a connection it handed out gives it back. Under the dynamic scheme (1) it opens
 * connections beyond the maximum when all are in use and closes those on return; under the
 * other schemes it refuses them. Only the members the project calls.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

public class OracleConnectionCacheImpl {

	public static final int DYNAMIC_SCHEME = 1;

	private final OracleConnectionPoolDataSource dataSource;
	private final LinkedList idle = new LinkedList();
	private int maxLimit = 1;
	private int minLimit = 0;
	private int cacheScheme = DYNAMIC_SCHEME;
	private int active;
	private boolean closed;

	public OracleConnectionCacheImpl(OracleConnectionPoolDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public synchronized void setMaxLimit(int maxLimit) {
		this.maxLimit = maxLimit;
	}

	public synchronized void setMinLimit(int minLimit) throws SQLException {
		this.minLimit = minLimit;
		while (idle.size() + active < minLimit)
			idle.add(dataSource.openPhysicalConnection());
	}

	public synchronized void setCacheScheme(int cacheScheme) {
		this.cacheScheme = cacheScheme;
	}

	public synchronized int getMinLimit() {
		return minLimit;
	}

	public synchronized int getMaxLimit() {
		return maxLimit;
	}

	/** Connections handed out and not yet given back. */
	public synchronized int getActiveSize() {
		return active;
	}

	/** Connections held: handed out and idle. */
	public synchronized int getCacheSize() {
		return active + idle.size();
	}

	public synchronized Connection getConnection() throws SQLException {
		if (closed)
			throw new SQLException("the connection cache is closed");
		Connection physical = null;
		while (physical == null && !idle.isEmpty()) {
			Connection candidate = (Connection) idle.removeFirst();
			if (!candidate.isClosed())
				physical = candidate;
		}
		boolean extra = false;
		if (physical == null) {
			if (active >= maxLimit) {
				if (cacheScheme != DYNAMIC_SCHEME)
					throw new SQLException("all " + maxLimit + " cached connections are in use");
				extra = true;
			}
			physical = dataSource.openPhysicalConnection();
		}
		active++;
		return wrap(physical, extra);
	}

	public synchronized void close() throws SQLException {
		closed = true;
		while (!idle.isEmpty())
			((Connection) idle.removeFirst()).close();
	}

	private synchronized void giveBack(Connection physical, boolean extra) throws SQLException {
		active--;
		if (extra || closed || physical.isClosed())
			physical.close();
		else {
			if (!physical.getAutoCommit())
				physical.rollback();
			idle.add(physical);
		}
	}

	/** A connection whose close() gives the physical connection back, once. */
	private Connection wrap(final Connection physical, final boolean extra) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				new InvocationHandler() {
					private boolean returned;

					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("close")) {
							if (!returned) {
								returned = true;
								giveBack(physical, extra);
							}
							return null;
						}
						if (name.equals("isClosed"))
							return Boolean.valueOf(returned || physical.isClosed());
						if (returned)
							throw new SQLException("the connection was given back to the cache");
						try {
							return method.invoke(physical, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
	}
}
