/*
 * Checks whether a TCP connection to a host and port can be opened within a timeout, and returns
 * true or false instead of throwing. The socket is closed right after the attempt, so no
 * connection stays open. main repeats the check 100 times with a 100 ms pause between tries, for
 * checking by hand.
 */
package com.priritia.communication.util;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;

public class TcpAccess
{
  private static Logger log = LoggerFactory.getLogger(TcpAccess.class);

  private static boolean isWindowsOs = false;
  /**
   * Runs once at class load. The flag stays false when os.name is missing or empty, and becomes
   * true when the lowercased name contains "windows".
   */
  static
  {
    String osName = System.getProperty("os.name");
    if (StringUtils.isNotEmpty(osName))
    {
      isWindowsOs = (osName.toLowerCase().indexOf("windows") >= 0) ? true : false;
    }
  }

  public static final int DEFAULT_TIMEOUT = 3000;

  public static boolean access(String host, int port)
  {
    return access(host, port, DEFAULT_TIMEOUT);
  }

  public static boolean access(String host, int port, int timeout)
  {
    // A zero or negative timeout falls back to 3000 ms, so access(h, p, -1) waits up to 3000 ms.
    if (timeout <= 0)
    {
      timeout = DEFAULT_TIMEOUT;
    }

    // A null or empty host, or a port below 1, returns false before any name lookup or socket is
    // made.
    if (host == null || host.length() == 0 || port < 1)
    {
      return false;
    }

    boolean result = false;
    Socket socket = null;
    try
    {
      // The host name is resolved here, so an unknown host raises UnknownHostException, an
      // IOException, which is caught below and gives false.
      InetSocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(host), port);
      socket = new Socket();
      if (isWindowsOs)
      {
        // On Windows only, linger with zero time makes close() drop the connection at once.
        socket.setSoLinger(true, 0);
      }
      socket.connect(sockaddr, timeout);
      result = socket.isConnected();
    }
    catch (IOException ex)
    {
      // Connect failures are logged at info level and leave the result false.
      log.info(host + ":" + port + " Exception: " + ex.getMessage());
    }
    finally
    {
      try
      {
        if (socket != null)
        {
          socket.close();
        }
      }
      catch (Exception e)
      {
        log.error("", e);
      }
    }

    return result;
  }

  public static void main(String[] args)
  {
    String host = "10.10.8.195";
    if (args.length > 0)
    {
      host = args[0];
    }
    int port = 1901;
    if (args.length > 1)
    {
      // A port argument that is not a number makes parseInt throw NumberFormatException.
      port = Integer.parseInt(args[1]);
    }

    for (int i = 0; i < 100; i++)
    {
      System.out.println(i + "  =====>> connectiion status: [" + TcpAccess.access(host, port) + "]");
      WorkDistributor.sleep(100);
    }
  }
}
