/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * ListBean over an ArrayList.
 */
public class GenericListBean implements ListBean, Serializable {

	private List children;

	public GenericListBean() {
		this.children = new ArrayList();
	}

	public GenericListBean(Collection children) {
		this.children = children == null ? new ArrayList() : new ArrayList(children);
	}

	public Iterator iterator() {
		return children.iterator();
	}

	public int size() {
		return children.size();
	}

	public Object getChild(int index) {
		return children.get(index);
	}

	public void addChild(Object child) {
		children.add(child);
	}
}
