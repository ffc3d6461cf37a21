/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.datastructures;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its keys in insertion order and reads them by position. entrySet() is an
 * ordered snapshot.
 */
public class IndexedHashMap extends AbstractMap implements Serializable {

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
		Map ordered = new LinkedHashMap();
		for (int i = 0; i < keys.size(); i++)
			ordered.put(keys.get(i), map.get(keys.get(i)));
		return Collections.unmodifiableMap(ordered).entrySet();
	}
}
