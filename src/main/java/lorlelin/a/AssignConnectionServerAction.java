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
import org.resilientefforts.util.StringUtilities;

import lorlelin.beans.c_2;
import lorlelin.beans.e;
import lorlelin.beans.f;
import lorlelin.beans.k;
import lorlelin.communication.failover.Dispatcher;
import lorlelin.communication.failover.a_2;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.DispatcherDAO;
import lorlelin.daos.WorkerDAO;

public final class AssignConnectionServerAction extends Action
{
	private static Log log = LogFactory.getLog(AssignConnectionServerAction.class);
	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	lorlelin.webTop.server.webPage.a_2 sessionManager = new lorlelin.webTop.server.webPage.a_2(request);
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		if (form == null)
		{
			DAO dao = new WorkerDAO();
			f cBean = new f();
			
			ListBean workerListBean = (ListBean)dao.getNamedQueryList("UnemployedWorkersOrderByRegisteredOn", cBean);
			
			e csBean = (e)request.getAttribute("varConnectionServerBean");
			
			if (!StringUtilities.isEmpty(csBean.getMacAddress()))
			{
				cBean.setMacAddress(csBean.getMacAddress());
				cBean = (f)dao.getSingle(cBean);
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
	
			e newCSBean = (e)form;
			e existingCSBean = new e();
			existingCSBean.setConnectionServerId(newCSBean.getConnectionServerId());
			existingCSBean = (e)csDAO.getSingle(existingCSBean);
			
			// if proceedFlag then cx system and transfer Connection to newly assigned worker
			if ((proceedFlag != null) && (newCSBean.getMacAddress() == null ? existingCSBean.getMacAddress() != null : !newCSBean.getMacAddress().equals(existingCSBean.getMacAddress())))
			{
				f cBean = new f();
				cBean.setMacAddress(newCSBean.getMacAddress());
				cBean = (f)wDAO.getSingle(cBean);
				
				if (cBean.getIpAddress().equals(cBean.getFailedIpAddress()))
				{
					DAO dDAO = new DispatcherDAO();
					c_2 dBean = Dispatcher.findAuthoritativeDispatcher(dDAO);
					
					cBean = new f();
					cBean.setMacAddress(existingCSBean.getMacAddress());
					cBean = (f)wDAO.getSingle(cBean);
					
					// voluntarily sign out existing connection server	
					k kBean = new k();
					kBean.setSender(a_2.getMAC());
					kBean.setRecipient(cBean.getMacAddress());
					kBean.setMessageType("Commander.RelinquishCSJob");
					kBean.setMessage(newCSBean);
					
					a_2.sendMessage("Commander.RelayJob", kBean, 
							dBean.getMacAddress(), dBean.getIpAddress());
					
					// give time for the worker to either shutdown connection server or shelve
					try
					{
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{	
						e.printStackTrace();
					}
					
					a_2.sendMessage("Dispatcher.AssignConnectionServer", 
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
