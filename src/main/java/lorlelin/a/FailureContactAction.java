/*
 * Adds, edits and deletes failure contacts for sysadmins. Without a form it prepares a blank
 * FailureContactBean for the layout taglib, either in add mode or in edit mode with the stored
 * contact exposed as varFailureContactBean. With a submitted bean it inserts, updates or deletes
 * through FailureContactDAO.
 */
package lorlelin.a;

import fr.improve.struts.taglib.layout.util.FormUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.dataaccess.DAO;

import lorlelin.beans.FailureContactBean;
import lorlelin.daos.FailureContactDAO;

public final class FailureContactAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {	  
    	lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		DAO dao = new FailureContactDAO();
		
		if (form == null) {
			String actionFlag = request.getParameter("actionFlag");
			
			form = new FailureContactBean();
			
			if (actionFlag != null && actionFlag.equals("add")) {
				// display mode 0: add
				FormUtils.setFormDisplayMode(request, form, 0);
			} else {
				// Any actionFlag other than "add", including none, means edit. contactId must then
				// be a decimal number, or new Long throws NumberFormatException.
				String contactId = request.getParameter("contactId");
				
				FailureContactBean criteria = new FailureContactBean();
				criteria.setContactId(new Long(contactId));
				
				FailureContactBean bean = (FailureContactBean)dao.getSingle(criteria);
				request.setAttribute("varFailureContactBean", bean);
				
				// display mode 1: edit
				FormUtils.setFormDisplayMode(request, form, 1);
			}
		}
		else
		{
			FailureContactBean bean = (FailureContactBean)form;
			
			String submitFlag = request.getParameter("submitFlag");
			String addFlag = request.getParameter("addFlag");
			String deleteFlag = request.getParameter("deleteFlag");
			
			// Flags are checked in the order add, submit, delete, and only the first one present
			// runs. With none set, the bean is not persisted and the page still forwards to
			// success.
			if (addFlag != null) {
				dao.executeInsert(bean);
			} else if (submitFlag != null) {
				dao.executeUpdate(bean);
			} else if (deleteFlag != null) {
				dao.executeDelete(bean);
			} 
		}
		
		return (mapping.findForward("success"));
	}
}
