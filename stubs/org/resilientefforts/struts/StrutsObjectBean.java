/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.struts;

import org.apache.struts.validator.ValidatorForm;
import org.resilientefforts.beans.GenericObjectBean;

/**
 * A Struts form bean that can write itself as XML (read back with GenericObjectBean.decodeXML).
 * Its validate() answers the errors of the form's rules in validation.xml (an empty ActionErrors
 * when there are none), which the subclasses add their own checks to.
 */
public class StrutsObjectBean extends ValidatorForm {

	public String toXML() {
		return GenericObjectBean.encodeXML(this);
	}
}
