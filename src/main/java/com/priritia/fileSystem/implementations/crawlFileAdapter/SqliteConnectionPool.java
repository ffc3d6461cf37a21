package com.priritia.fileSystem.implementations.crawlFileAdapter;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Pool invariants, checked by assertInnerState: activeConnections >= 0, and active plus idle
 * connections, and active connections plus free permits, never exceed maxConnections.
 */
public class SqliteConnectionPool {
  private static transient Logger log = LoggerFactory.getLogger(SqliteConnectionPool.class);
  /**
   *  数据库查询超时时间（秒）
   */
  public static final int QUERY_TIMEOUT = 10;
  private boolean isClosed = false;
  private final String url;
  private final Properties defaultProperties;
  private final int maxConnections;
  private int activeConnections;
  private final int timeout;
  private final Semaphore semaphore;
  private final LinkedList idleConnections;

  /**
   * Create a new pool with a default timeout of 60 seconds.
   *
   * @param url       url of database.
   * @param maxConnections maximum size of the pool
   */
  public SqliteConnectionPool(String url, int maxConnections) {
      // The timeout is in seconds; it is passed to tryAcquire with TimeUnit.SECONDS.
      this(url, maxConnections, 60);
  }

  /**
   * Create a new connection pool.
   *
   * @param url            url of database.
   * @param maxConnections   maximum size of the pool
   * @param timeout  connection pickup timeout
   */
  public SqliteConnectionPool(String url, int maxConnections, int timeout) {
      this.url = url;
      this.defaultProperties = new Properties();
      // Sent to the SQLite driver with every new connection.
      this.defaultProperties.put("shared_cache", "true");
      this.maxConnections = maxConnections;
      
      this.timeout = timeout;
      // A fair semaphore with one permit per connection, so waiting borrowers are served in
      // arrival order.
      this.semaphore = new Semaphore(maxConnections, true);
      this.idleConnections = new LinkedList();
      log.info("Create database connection pool.\n" + "Size = " + maxConnections + "\nurl = " + url);
      
      try {
        // Loads the SQLite JDBC driver so DriverManager can resolve the url. A failure is only
        // logged and shows up later in getConnection.
        Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
        log.error("", e);
    }
  }

  /**
   * Close all idle connections in the pool and refuse all coming connection
   * requests.
   *
   * @throws java.sql.SQLException if any of the connections cannot be closed. The first
   *         exception is capsuled and all remaining connections have been
   *         closed.
   */
  public synchronized void close() throws SQLException {
      if (isClosed) {
          return;
      }

      // Only idle connections are closed here. Borrowed ones are closed when they come back,
      // because recycleConnection checks isClosed.
      isClosed = true;
      SQLException e = null;
      for (Iterator iter = idleConnections.iterator(); iter.hasNext();) {
          ConnectionHandler connHandler = (ConnectionHandler)iter.next();
          try {
              connHandler.close();
          } catch (SQLException e2) {
              // Keeps the first failure, keeps closing the rest, and throws that failure at the
              // end.
              if (e == null) e = e2;
          } finally {
              iter.remove();
          }
      }
      if (e != null) throw e;
  }

  /**
   * Close database connection. Does nothing if argument is null.
   *
   * @param connHandler connection to close.
   */
  public void closeConnection(ConnectionHandler connHandler) {
      if (connHandler == null) return;

      // Unlike returnConnection, this closes the connection and frees its permit. The handler must
      // not be used afterwards.
      disposeConnection(connHandler);
  }

  /**
   * Return database connection to pool. Does nothing if argument is null.
   *
   * @param connHandler connection to pool.
   */
  public void returnConnection(ConnectionHandler connHandler) {
      if (connHandler == null) return;

      recycleConnection(connHandler);
  }

  /**
   * Request a connection from the pool. If no idle connection is available a
   * new one will be created. If no connection is able to be returned within
   * the timeout a ConnectionTimeoutException will be thrown.
   *
   * @return Connection.
   *
   * @throws ConnectionTimeoutException if timeout elapsed while waiting for a
   *         connection.
   */
  public ConnectionHandler borrowConnection() throws SQLException {
      // The closed check is taken under the lock, but the wait below is not. A thread blocked on
      // the semaphore must not hold the monitor that returnConnection needs to release a permit.
      synchronized (this) {
          if (isClosed) throw new IllegalStateException("Connection pool has been closed.");
      }
      // Limit the number of connections handed out at the same time
      try {
          if (!semaphore.tryAcquire(timeout, TimeUnit.SECONDS)) {
              throw new ConnectionTimeoutException();
          }

      } catch (InterruptedException e) {
          throw new RuntimeException("Interrupted while waiting for a " + "database connection.", e);
      }
      // cancel operation if the following block fails
      boolean ok = false;
      try {
          ConnectionHandler connHandler = requestConnection();
          ok = true;
          return connHandler;
      } finally {
          // release connection request if unable to
          // return a valid connection
          if (!ok) {
              semaphore.release();
          }
      }
  }

  private synchronized ConnectionHandler requestConnection() throws SQLException {
      if (isClosed) throw new IllegalStateException("Connection pool has been closed.");

      ConnectionHandler connectionHandler;
      // A new connection is opened only when none are idle. The permit already held keeps the
      // total within maxConnections.
      if (idleConnections.isEmpty()) {
          Connection connection = DriverManager.getConnection(url, defaultProperties);
          connectionHandler = new ConnectionHandler(connection);
          log.info("create new connection: " +connection);
      }
      else {
          // Idle connections are added at the head and taken from the tail, so the one idle
          // longest is reused first.
          connectionHandler = (ConnectionHandler)idleConnections.removeLast();
      }
      activeConnections++;
      assertInnerState();

      return connectionHandler;
  }

  private synchronized void recycleConnection(ConnectionHandler connHandler) {
      if (isClosed) {
          disposeConnection(connHandler);
          return;
      }

      // Guards against returning more connections than were borrowed.
      if (activeConnections <= 0) {
          throw new AssertionError();
      }

      idleConnections.addFirst(connHandler);
      activeConnections--;
      semaphore.release();
      assertInnerState();
  }

  private synchronized void disposeConnection(ConnectionHandler connHandler) {
      if (activeConnections <= 0) {
          throw new AssertionError();
      }

      activeConnections--;
      semaphore.release();
      closeConnectionNoEx(connHandler);
      assertInnerState();
  }

  private void closeConnectionNoEx(ConnectionHandler connHandler) {
      try {
          connHandler.close();
      } catch (SQLException e) {
          log.error("Error while closing database connection: ", e);
      }
  }

  private void assertInnerState() {
      if (activeConnections < 0) {
          throw new AssertionError();
      }
      if (activeConnections + idleConnections.size() > maxConnections) {
          throw new AssertionError();
      }
      if (activeConnections + semaphore.availablePermits() > maxConnections) {
          throw new AssertionError();
      }
  }

  public synchronized int getActiveConnections() {
      return activeConnections;
  }
  public static class ConnectionHandler {
      private final Connection connection;
      private final Map pstmps = new HashMap();
      public ConnectionHandler(Connection conn) {
          this.connection = conn;
      }
      public synchronized PreparedStatement getPreparedStatement(String sql)
              throws SQLException {
          // Statements are cached per SQL text for the life of the connection. Repeated calls with
          // the same string return the same PreparedStatement.
          PreparedStatement pstmp = (PreparedStatement)pstmps.get(sql);
          if (pstmp == null) {
              pstmp = connection.prepareStatement(sql);
              pstmp.setQueryTimeout(QUERY_TIMEOUT);
              pstmps.put(sql, pstmp);
          }
          return pstmp;
      }
      private synchronized void close() throws SQLException {
          SQLException ex = null;
          // Every statement and the connection are closed even if some fail. Unlike the pool's
          // close(), the last failure is the one rethrown.
          for (Iterator iter = pstmps.values().iterator(); iter.hasNext();) {
              PreparedStatement pstmp = (PreparedStatement)iter.next();
              try {
                  pstmp.close();
              } catch (SQLException e) {
                  log.error("", e);
                  ex = e;
              } finally {
                  iter.remove();
              }
          }
          try {
              connection.close();
          } catch (SQLException e) {
              log.error("", e);
              ex = e;
          }

          if (ex != null) {
              throw ex;
          }
      }
      public Connection getConnection() {
          return connection;
      }
  }
  public static class ConnectionTimeoutException extends RuntimeException {

      private static final long serialVersionUID = 1L;

      public ConnectionTimeoutException() {
          super("Timeout while waiting for a free database connection.");
      }
  }
  public static void main(String[] args) {
  }
}
