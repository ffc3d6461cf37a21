package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.b;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreGenerationScanner {

  /**
   * Shared between the static registration call and the background scan thread, hence
   * synchronized. Entries are only ever appended, so index-based loops elsewhere stay valid while
   * registrations arrive.
   */
  private static List pregenerationInfos = Collections.synchronizedList(new ArrayList(10));

  public static void addPregenerationType(String transcodingParameters, String path) {
    pregenerationInfos.add(new PreGenerationInfo(transcodingParameters, path));
  }

  /**
   * Rescans all registered directories in a background thread.
   */
  public void rescanNow() {
    // Returns at once. Each call starts a separate thread, so two rescans can run over the same
    // directories at the same time.
    Thread thread = new Thread() {
      public void run() {
        PreGenerationScanner.this.rescanInBackground();
      }
    };
    thread.start();
  }

  /**
   * @param logicalPath logical file path
   */
  public static void processFile(String logicalPath) {
    for (int i = 0; i < pregenerationInfos.size(); i++) {
      PreGenerationInfo pregenerationInfo = (PreGenerationInfo) pregenerationInfos.get(i);
      // Every registered parameter set is applied to this one path, whatever directory it was
      // registered under.
      processFile(new File(logicalPath), pregenerationInfo.transcodingParmeters);
    }
  }

  private void rescanInBackground() {
    for (int i = 0; i < pregenerationInfos.size(); i++) {
      PreGenerationInfo pregenerationInfo = (PreGenerationInfo) pregenerationInfos.get(i);
      scanDirectory(pregenerationInfo, new File(pregenerationInfo.path));
    }
  }

  /**
   * Walks the tree depth-first, recursing once per directory level. A registered path that is
   * missing or is a plain file is skipped without any report.
   */
  private static void scanDirectory(PreGenerationInfo pregenerationInfo, File dir) {
    if (!dir.isDirectory()) {
      // error, not a directory
      return;
    }

    File[] files = dir.listFiles();
    // File.listFiles() returns null when the directory cannot be listed, for example on an I/O or
    // permission error.
    if (files == null) {
      // directory could not be read
      return;
    }
    for (int i = 0; i < files.length; i++) {
      File child = files[i];

      if (child.isDirectory()) {
        scanDirectory(pregenerationInfo, child);
      } else {
        processFile(child, pregenerationInfo.transcodingParmeters);
      }
    }
  }

  /**
   * Checks run in this order, and the first one that fails returns without transcoding. The
   * cache-full check comes last, just before the work.
   */
  private static void processFile(File file, String transcodingParameters) {
    if (!transcodingApplies(file, transcodingParameters)) {
      // not applicable
      return;
    }

    if (!isCached(file, transcodingParameters)) {
      // not cached. 
      return;
    }

    if (isCacheFull(transcodingParameters)) {
      // cache is full. stop transcoding now. 
      return;
    }

    doTranscoding(file, transcodingParameters);
  }

  private static boolean transcodingApplies(File file, String transcodingParameters) {
    // FIXME: check transcodingParameters and file type

    return false;
  }

  public static boolean isCached(File file, String transcodingParameters) {
    // FIXME: check if the transcoded file is cached

    return true;
  }

  public static boolean isCacheFull(String transcodingParameters) {
    // FIXME: check if the transcoded cache full

    return false;
  }

  private static void doTranscoding(File file, String transcodingParameters) {
    // FIXME: doTranscoding, cache it, but do it only when cache is not full. 
  }

  static class PreGenerationInfo {
    String transcodingParmeters;

    String path;

    public PreGenerationInfo(String transcodingParemeters, String path) {
      this.transcodingParmeters = transcodingParemeters;
      this.path = path;
    }
  }
}
