/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.util;

import java.util.regex.Pattern;

/** A file name pattern with '*' and '?' wildcards; "*.*" matches every name. */
public class WildCard {

  private final Pattern pattern;

  public WildCard(String wildcard, boolean caseSensitive) {
    String text = "*.*".equals(wildcard) ? "*" : wildcard;
    StringBuffer regex = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '*')
        regex.append(".*");
      else if (ch == '?')
        regex.append('.');
      else
        regex.append(Pattern.quote(String.valueOf(ch)));
    }
    pattern = Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
  }

  public boolean matchesPattern(String name) {
    return name != null && pattern.matcher(name).matches();
  }

  public static boolean containsWildcards(String name) {
    return name != null && (name.indexOf('*') >= 0 || name.indexOf('?') >= 0);
  }
}
