/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.util;

/** A named setting: a string value and, optionally, an object. */
public class NameValue {

  private final String name;
  private final String value;
  private Object object;

  public NameValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public NameValue(String name, Object object) {
    this(name, object == null ? null : object.toString());
    this.object = object;
  }

  public String getName() { return name; }

  public String getValue() { return value; }

  public Object getObject() { return object != null ? object : value; }

  public String toString() { return name + "=" + value; }
}
