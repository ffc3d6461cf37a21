/*
 * Notifies an implementer that the given component was resized.
 */
package lorlelin.ui.support;

import java.awt.Component;

public interface ResizeListener {
	public void resizeNotify(Component c);
}
