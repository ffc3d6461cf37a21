package lorlelin.util;

import java.util.Vector;

public class VectorUtils {

	/**
	 * Appends each source element that target does not yet contain, matched with equals and kept
	 * in source order; a value repeated within source is added only once.
	 */
	public static void addWithoutDuplicates(Vector target, Vector source) {
		for (int i=0;i<source.size();i++) {
			Object object = source.elementAt(i);
			
			if (target.indexOf(object) == -1) {
				target.addElement(object);
			}
		}
	}
}
