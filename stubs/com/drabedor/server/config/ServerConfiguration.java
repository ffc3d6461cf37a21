/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.config;

import com.drabedor.server.NetworkServer;
import com.drabedor.server.core.SharedDeviceList;

import java.util.ArrayList;
import java.util.List;

/** The settings of the servers, the servers built from them and the shares they offer. */
public class ServerConfiguration {

  /** Protocol ids for getServerPackage. */
  public static final int SMB = 1;
  public static final int NFS = 2;
  public static final int FTP = 3;

  private final List servers = new ArrayList();
  private final SharedDeviceList shares = new SharedDeviceList();
  private String serverName = "JLANSRV";
  private String domainName;
  private boolean smbEnabled;
  private boolean netBIOSSMB;
  private boolean win32NetBIOS;
  private boolean ftpEnabled;
  private boolean nfsEnabled;
  private boolean nfsPortMapper;
  private boolean debug;

  /** Reads the settings; a subclass knows the format. */
  public void loadConfiguration(String fileName) throws Exception {
    throw new InvalidConfigurationException("No configuration reader for " + fileName);
  }

  public synchronized void addServer(NetworkServer server) { servers.add(server); }

  public synchronized NetworkServer getServer(int index) { return (NetworkServer) servers.get(index); }

  public synchronized int numberOfServers() { return servers.size(); }

  public SharedDeviceList getShares() { return shares; }

  /** @return the package that holds the server classes of a protocol */
  public String getServerPackage(int protocol) {
    switch (protocol) {
      case NFS:
        return "com.drabedor.oncrpc.nfs";
      case FTP:
        return "com.drabedor.ftp";
      default:
        return "com.drabedor.smb.server";
    }
  }

  public String getServerName() { return serverName; }

  public void setServerName(String name) { serverName = name; }

  public String getDomainName() { return domainName; }

  public void setDomainName(String name) { domainName = name; }

  public boolean isSMBServerEnabled() { return smbEnabled; }

  public void setSMBServerEnabled(boolean enabled) { smbEnabled = enabled; }

  public boolean hasNetBIOSSMB() { return netBIOSSMB; }

  public void setNetBIOSSMB(boolean enabled) { netBIOSSMB = enabled; }

  public boolean hasWin32NetBIOS() { return win32NetBIOS; }

  public void setWin32NetBIOS(boolean enabled) { win32NetBIOS = enabled; }

  public boolean isFTPServerEnabled() { return ftpEnabled; }

  public void setFTPServerEnabled(boolean enabled) { ftpEnabled = enabled; }

  public boolean isNFSServerEnabled() { return nfsEnabled; }

  public void setNFSServerEnabled(boolean enabled) { nfsEnabled = enabled; }

  public boolean hasNFSPortMapper() { return nfsPortMapper; }

  public void setNFSPortMapper(boolean enabled) { nfsPortMapper = enabled; }

  public boolean hasDebug() { return debug; }

  public void setDebug(boolean enabled) { debug = enabled; }
}
