/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.util;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of settings, found by name. */
public class NameValueList {

  private final List items = new ArrayList();

  public void addItem(NameValue item) { items.add(item); }

  public NameValue findItem(String name) {
    for (int i = 0; i < items.size(); i++) {
      NameValue item = (NameValue) items.get(i);
      if (item.getName().equalsIgnoreCase(name))
        return item;
    }
    return null;
  }

  public int numberOfItems() { return items.size(); }

  public NameValue getItemAt(int index) { return (NameValue) items.get(index); }
}
