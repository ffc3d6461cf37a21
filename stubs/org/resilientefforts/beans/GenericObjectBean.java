/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.beans;

import java.io.Serializable;

import com.thoughtworks.xstream.XStream;

/**
 * A bean that writes itself as XML and is read back by decodeXML (XStream's format). Only the
 * project's own types and the usual JDK value and collection types are read back.
 */
public class GenericObjectBean implements Serializable {

	private static XStream xstream;

	private static synchronized XStream xstream() {
		if (xstream == null) {
			xstream = new XStream();
			xstream.allowTypesByWildcard(new String[] { "lorlelin.**", "com.priritia.**", "org.resilientefforts.**" });
		}
		return xstream;
	}

	public static String encodeXML(Object bean) {
		return xstream().toXML(bean);
	}

	public static Object decodeXML(String xml) {
		return xstream().fromXML(xml);
	}

	public String toXML() {
		return encodeXML(this);
	}
}
