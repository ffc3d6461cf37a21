/* Replacement for the form-mode helper of a Struts layout tag library that no registry serves. */
package fr.improve.struts.taglib.layout.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

/**
 * Replacement for the form-mode helper of a Struts layout tag library that no registry serves.
 * It keeps only what the failover console's actions call: the display mode of a form (create or
 * edit) is remembered for the request, where the page that shows the form reads it.
 */
public class FormUtils {
	public static final int CREATE_MODE = 0;
	public static final int EDIT_MODE = 1;

	/** Request attribute that holds the mode, as an Integer. */
	public static final String FORM_DISPLAY_MODE_KEY = FormUtils.class.getName() + ".displayMode";

	public static void setFormDisplayMode(HttpServletRequest request, ActionForm form, int mode) {
		request.setAttribute(FORM_DISPLAY_MODE_KEY, new Integer(mode));
	}
}
