/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.struts;

import org.apache.struts.action.ActionForm;
import org.resilientefforts.beans.GenericObjectBean;

/**
 * A Struts form bean that can write itself as XML (read back with GenericObjectBean.decodeXML).
 */
public class StrutsObjectBean extends ActionForm {

	public String toXML() {
		return GenericObjectBean.encodeXML(this);
	}
}
