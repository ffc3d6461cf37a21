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

import lorlelin.beans.e;
import lorlelin.beans.f;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.WorkerDAO;
import lorlelin.webTop.server.webPage.a_2;

public final class WorkerAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {	  
    	a_2 sessionManager = new a_2(request);
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		DAO wDAO = new WorkerDAO();
		DAO csDAO = new ConnectionServerDAO();
		ActionForward actionForward = mapping.findForward("success");
		
		if (form == null) {
			String macAddress = request.getParameter("macAddress");
			
			f wBean = new f();
			wBean.setMacAddress(macAddress);
			
			wBean = (f)wDAO.getSingle(wBean);
			
			request.setAttribute("varWorkerBean", wBean);
		}
		else
		{
			f wBean = (f)form;
			
			String suspendFlag = request.getParameter("suspendFlag");
			String resumeFlag = request.getParameter("resumeFlag");
			String submitFlag = request.getParameter("submitFlag");
			String deleteFlag = request.getParameter("deleteFlag");
			String confirmDeleteFlag = request.getParameter("confirmDeleteFlag");
			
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
				
				e csBean = new e();
				csBean.setMacAddress(wBean.getMacAddress());
				ListBean csListBean = (ListBean)csDAO.getNamedQueryList("ConnectionServerFromMAC", csBean);
				
				if ((csListBean != null) && (csListBean.size() > 0))
				{
					csBean = (e)csListBean.getChild(0);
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
