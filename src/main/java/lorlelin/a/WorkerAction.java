/*
 * Shows and edits a single worker machine for sysadmins. A request without a form loads the worker
 * named by the macAddress parameter into varWorkerBean. A submitted MachineBean is acted on
 * according to which flag parameter is present, with deletion split across two requests through a
 * confirmDelete forward.
 */
package lorlelin.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.numeric.DateTime;

import lorlelin.beans.ConnectionServerBean;
import lorlelin.beans.MachineBean;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.WorkerDAO;
import lorlelin.webTop.server.webPage.SessionManager;

public final class WorkerAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {	  
    	SessionManager sessionManager = new SessionManager(request);
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		DAO wDAO = new WorkerDAO();
		DAO csDAO = new ConnectionServerDAO();
		ActionForward actionForward = mapping.findForward("success");
		
		if (form == null) {
			String macAddress = request.getParameter("macAddress");
			
			MachineBean wBean = new MachineBean();
			wBean.setMacAddress(macAddress);
			
			wBean = (MachineBean)wDAO.getSingle(wBean);
			
			request.setAttribute("varWorkerBean", wBean);
		}
		else
		{
			MachineBean wBean = (MachineBean)form;
			
			String suspendFlag = request.getParameter("suspendFlag");
			String resumeFlag = request.getParameter("resumeFlag");
			String submitFlag = request.getParameter("submitFlag");
			String deleteFlag = request.getParameter("deleteFlag");
			String confirmDeleteFlag = request.getParameter("confirmDeleteFlag");
			
			// Flags are tested in the order suspend, resume, submit, delete, confirmDelete, and
			// only the first one present acts. Suspend and resume both stamp lastCheckInOn with
			// the current time along with setting the updating flag.
			if (suspendFlag != null)
			{
				wBean.setUpdating(true);
				wBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
				wDAO.executeUpdate(wBean);
			}
			else if (resumeFlag != null)
			{
				wBean.setUpdating(false);
				wBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
				wDAO.executeUpdate(wBean);
				
				// On resume, the connection server whose MAC matches this worker gets a fresh
				// heartBeatOn. When the query returns several, only the first is touched, and a
				// null or empty result skips this step.
				ConnectionServerBean csBean = new ConnectionServerBean();
				csBean.setMacAddress(wBean.getMacAddress());
				ListBean csListBean = (ListBean)csDAO.getNamedQueryList("ConnectionServerFromMAC", csBean);
				
				if ((csListBean != null) && (csListBean.size() > 0))
				{
					csBean = (ConnectionServerBean)csListBean.getChild(0);
					csBean.setHeartBeatOn(DateTime.getCurrentTimeStamp());
					
					csDAO.executeUpdate(csBean);
				}
			}
			else if (submitFlag != null)
			{
				wDAO.executeUpdate(wBean);
			}
			else if (deleteFlag != null)
			{
				// Delete only switches the forward to the confirmation view. The row is removed
				// when the follow-up request carries confirmDeleteFlag.
				actionForward = mapping.findForward("confirmDelete");
			}
			else if (confirmDeleteFlag != null)
			{
				wDAO.executeDelete(wBean);
			}
		}
		
		return (actionForward);
	}
}
