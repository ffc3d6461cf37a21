/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.datastructures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its keys in insertion order and reads them by position. keySet(), values()
 * and entrySet() are ordered snapshots. (No JDK map is extended, so it is written as XML field by
 * field.)
 */
public class IndexedHashMap implements Map, Serializable {

	private HashMap map = new HashMap();
	private ArrayList keys = new ArrayList();

	public Object put(Object key, Object value) {
		if (!map.containsKey(key))
			keys.add(key);
		return map.put(key, value);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public Object remove(Object key) {
		if (map.containsKey(key))
			keys.remove(key);
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	public void putAll(Map other) {
		for (Iterator i = other.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public Set keySet() {
		return ordered().keySet();
	}

	public Collection values() {
		return getOrderedValues();
	}

	public boolean equals(Object other) {
		return other instanceof Map && ordered().equals(other);
	}

	public int hashCode() {
		return map.hashCode();
	}

	public String toString() {
		return ordered().toString();
	}

	public void clear() {
		map.clear();
		keys.clear();
	}

	public Object getKey(int index) {
		return keys.get(index);
	}

	public Object getValue(int index) {
		return map.get(keys.get(index));
	}

	public List getOrderedKeys() {
		return new ArrayList(keys);
	}

	public List getOrderedValues() {
		List values = new ArrayList(keys.size());
		for (int i = 0; i < keys.size(); i++)
			values.add(map.get(keys.get(i)));
		return values;
	}

	public Set entrySet() {
		return ordered().entrySet();
	}

	private Map ordered() {
		Map ordered = new LinkedHashMap();
		for (int i = 0; i < keys.size(); i++)
			ordered.put(keys.get(i), map.get(keys.get(i)));
		return Collections.unmodifiableMap(ordered);
	}
}
