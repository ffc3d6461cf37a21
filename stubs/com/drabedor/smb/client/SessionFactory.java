/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.client;

import com.drabedor.smb.PCShare;

import java.io.IOException;

/**
 * Opens client sessions to remote SMB servers. The stand-in has no SMB client: opening a disk
 * always fails, as it does when no server answers.
 */
public class SessionFactory {

  private static final SessionSettings defaultSettings = new SessionSettings();

  public static SessionSettings getDefaultSettings() {
    return defaultSettings;
  }

  public static DiskSession OpenDisk(PCShare share, SessionSettings settings) throws IOException {
    throw new IOException("No SMB client: cannot open " + share + " on port " + settings.getNativeSMBPort());
  }
}
