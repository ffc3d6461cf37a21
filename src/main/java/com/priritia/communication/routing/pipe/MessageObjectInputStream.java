package com.priritia.communication.routing.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads messages that arrive from the network with plain object deserialization. Only this
 * code's classes (com.priritia), the JDK's java packages and arrays of them or of primitives are
 * resolved; any other class in the stream is refused with ClassNotFoundException. The check is on
 * the classes in the stream, so a public key, which is written as java.security.KeyRep and read
 * back as its provider's key class, is let through.
 */
public class MessageObjectInputStream extends ObjectInputStream {

  public MessageObjectInputStream(InputStream in) throws IOException {
    super(in);
  }

  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    if (!isAllowedClass(desc.getName())) {
      throw new ClassNotFoundException(desc.getName());
    }
    return super.resolveClass(desc);
  }

  private static boolean isAllowedClass(String name) {
    int i = 0;
    while (i < name.length() && name.charAt(i) == '[') {
      i++;
    }
    if (i > 0) {
      if (i == name.length() - 1) {
        return true;
      }
      if (name.charAt(i) == 'L') {
        i++;
      }
    }
    String base = name.substring(i);
    return base.startsWith("java.") || base.startsWith("com.priritia.");
  }
}
