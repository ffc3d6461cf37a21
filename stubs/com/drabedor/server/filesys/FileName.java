/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** Path helpers: the server's paths use '\\'. */
public class FileName {

  public static final char DOS_SEPERATOR = '\\';

  /** @return the path split at its last separator: {directory, name}; the directory of "\\a" is "\\" */
  public static String[] splitPath(String path) {
    return splitPath(path, DOS_SEPERATOR);
  }

  public static String[] splitPath(String path, char separator) {
    String[] parts = new String[2];
    if (path == null || path.length() == 0) {
      parts[0] = "";
      parts[1] = null;
      return parts;
    }
    int index = path.lastIndexOf(separator);
    if (index < 0) {
      parts[0] = "";
      parts[1] = path;
    } else {
      parts[0] = index == 0 ? path.substring(0, 1) : path.substring(0, index);
      parts[1] = index == path.length() - 1 ? null : path.substring(index + 1);
    }
    return parts;
  }

  public static String buildPath(String directory, String fileName) {
    return buildPath(directory, null, fileName, DOS_SEPERATOR);
  }

  /** Joins the pieces that are not null with one separator between each, in the given separator. */
  public static String buildPath(String directory, String path, String fileName, char separator) {
    StringBuffer text = new StringBuffer();
    String[] pieces = new String[] { directory, path, fileName };
    for (int i = 0; i < pieces.length; i++) {
      String piece = pieces[i];
      if (piece == null || piece.length() == 0)
        continue;
      piece = convertSeperators(piece, separator);
      if (text.length() > 0 && text.charAt(text.length() - 1) != separator && piece.charAt(0) != separator)
        text.append(separator);
      else if (text.length() > 0 && text.charAt(text.length() - 1) == separator && piece.charAt(0) == separator)
        piece = piece.substring(1);
      text.append(piece);
    }
    return text.toString();
  }

  /** @return the path with every '/' and '\\' replaced by the separator */
  public static String convertSeperators(String path, char separator) {
    if (path == null)
      return null;
    return path.replace('/', separator).replace('\\', separator);
  }
}
