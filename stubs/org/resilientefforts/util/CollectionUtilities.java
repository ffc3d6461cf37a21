/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.util;

import java.util.Arrays;
import java.util.Vector;

public class CollectionUtilities {

	public static Vector toVector(Object[] objects) {
		return new Vector(Arrays.asList(objects));
	}
}
