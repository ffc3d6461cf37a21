/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * An event that carries named attributes.
 */
public class GenericEvent extends EventObject {

	private final Map attributesMap;

	public GenericEvent(Object source, Map attributes) {
		super(source);
		this.attributesMap = attributes == null ? new HashMap() : new HashMap(attributes);
	}

	public Object getAttribute(String name) {
		return attributesMap.get(name);
	}

	public Map getAttributesMap() {
		return attributesMap;
	}
}
