/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.beans;

import java.util.Iterator;

/**
 * An ordered list of beans, as the DAOs return their results.
 */
public interface ListBean {

	Iterator iterator();

	int size();

	Object getChild(int index);

	void addChild(Object child);
}
