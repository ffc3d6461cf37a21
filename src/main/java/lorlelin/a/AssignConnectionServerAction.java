/*
 * Serves a sysadmin page that moves a connection server job from one worker to another. Without a
 * form it builds the list of workers to choose from. With a submitted ConnectionServerBean that
 * names a different worker, it relays a relinquish message to the current worker through the
 * authoritative dispatcher, waits, asks the dispatcher to assign the job, and then rewrites the
 * previous worker's row.
 */
package lorlelin.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import lorlelin.util.StringFunctions;

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.beans.ConnectionServerBean;
import lorlelin.beans.MachineBean;
import lorlelin.beans.MessageBean;
import lorlelin.communication.failover.Dispatcher;
import lorlelin.communication.failover.Commander;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.DispatcherDAO;
import lorlelin.daos.WorkerDAO;

public final class AssignConnectionServerAction extends Action
{
	private static Log log = LogFactory.getLog(AssignConnectionServerAction.class);
	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);
		// Each forwarding check returns true once it has written its own redirect. Returning null
		// then tells Struts the response is already complete, so nothing below runs for users who
		// are not logged in or are not sysadmins.
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		if (form == null)
		{
			DAO dao = new WorkerDAO();
			MachineBean cBean = new MachineBean();
			
			ListBean workerListBean = (ListBean)dao.getNamedQueryList("UnemployedWorkersOrderByRegisteredOn", cBean);
			
			ConnectionServerBean csBean = (ConnectionServerBean)request.getAttribute("varConnectionServerBean");
			
			// The worker that holds this connection server is not unemployed, so it is appended
			// after the unemployed workers to keep it selectable. An empty MAC leaves the list as
			// queried.
			if (!StringFunctions.isEmpty(csBean.getMacAddress()))
			{
				cBean.setMacAddress(csBean.getMacAddress());
				cBean = (MachineBean)dao.getSingle(cBean);
				workerListBean.addChild(cBean);
			}
			
			request.setAttribute("workerListBean", workerListBean);
		}
		else
		{
			String proceedFlag = request.getParameter("proceedFlag");
			String cancelFlag = request.getParameter("cancelFlag");
	
			DAO csDAO = new ConnectionServerDAO();
			DAO wDAO = new WorkerDAO();
	
			ConnectionServerBean newCSBean = (ConnectionServerBean)form;
			ConnectionServerBean existingCSBean = new ConnectionServerBean();
			existingCSBean.setConnectionServerId(newCSBean.getConnectionServerId());
			existingCSBean = (ConnectionServerBean)csDAO.getSingle(existingCSBean);
			
			// if proceedFlag then cx system and transfer Connection to newly assigned worker
			if ((proceedFlag != null) && (newCSBean.getMacAddress() == null ? existingCSBean.getMacAddress() != null : !newCSBean.getMacAddress().equals(existingCSBean.getMacAddress())))
			{
				MachineBean cBean = new MachineBean();
				cBean.setMacAddress(newCSBean.getMacAddress());
				cBean = (MachineBean)wDAO.getSingle(cBean);
				
				// The handover runs only when the chosen worker's ipAddress equals its
				// failedIpAddress. Otherwise the request falls through to success with nothing
				// changed.
				if (cBean.getIpAddress().equals(cBean.getFailedIpAddress()))
				{
					DAO dDAO = new DispatcherDAO();
					RegisteredComputerBean dBean = Dispatcher.findAuthoritativeDispatcher(dDAO);
					
					// From here on, cBean is reloaded as the worker that currently holds the job,
					// and that worker's row is the one updated at the end.
					cBean = new MachineBean();
					cBean.setMacAddress(existingCSBean.getMacAddress());
					cBean = (MachineBean)wDAO.getSingle(cBean);
					
					// voluntarily sign out existing connection server	
					MessageBean kBean = new MessageBean();
					kBean.setSender(Commander.getMAC());
					kBean.setRecipient(cBean.getMacAddress());
					kBean.setMessageType("Commander.RelinquishCSJob");
					kBean.setMessage(newCSBean);
					
					Commander.sendMessage("Commander.RelayJob", kBean, 
							dBean.getMacAddress(), dBean.getIpAddress());
					
					// give time for the worker to either shutdown connection server or shelve
					try
					{
						// This blocks the request thread for ten seconds. An interrupt is only
						// printed, and the assignment still goes ahead.
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{	
						e.printStackTrace();
					}
					
					Commander.sendMessage("Dispatcher.AssignConnectionServer", 
						newCSBean,
						dBean.getMacAddress(), dBean.getIpAddress());
						
					cBean.setUpdating(false);
					cBean.setIpAddress(cBean.getFailedIpAddress());
					
					wDAO.executeUpdate(cBean);
				}
			}	
		}
		
		return (mapping.findForward("success"));
	}
}
