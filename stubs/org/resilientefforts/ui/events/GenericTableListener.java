/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.events;

import java.util.EventListener;

public interface GenericTableListener extends EventListener {

	void tableCellSelected(GenericTableEvent event);
}
