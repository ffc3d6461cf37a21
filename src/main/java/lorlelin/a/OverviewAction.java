/*
 * Builds a sysadmin overview page by running three named queries: dispatchers by registration
 * date, connection servers by id, and workers by registration date. It puts the three lists on the
 * request under the same attribute names the single list actions use. The login and sysadmin
 * checks come first, so no query runs for other users.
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

import lorlelin.beans.RegisteredComputerBean;
import lorlelin.beans.ConnectionServerBean;
import lorlelin.beans.MachineBean;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.DispatcherDAO;
import lorlelin.daos.WorkerDAO;
import lorlelin.webTop.server.webPage.SessionManager;

public final class OverviewAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	SessionManager sessionManager = new SessionManager(request);
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		DAO dao = new DispatcherDAO();
		RegisteredComputerBean dispatcherBean = new RegisteredComputerBean();
		ListBean dispatcherListBean = (ListBean)dao.getNamedQueryList("AllDispatchersOrderByRegisteredOn", dispatcherBean);
    	
		// The dao variable is reassigned for each query, pairing every DAO with the same bean type
		// it gets in the matching list action.
		dao = new ConnectionServerDAO();
		ConnectionServerBean csBean = new ConnectionServerBean();
		ListBean csListBean = (ListBean)dao.getNamedQueryList("AllConnectionServersOrderByConnectionServerId", csBean);
		
		dao = new WorkerDAO();
		MachineBean wBean = new MachineBean();
		ListBean workerListBean = (ListBean)dao.getNamedQueryList("AllWorkersOrderByRegisteredOn", wBean);
    	
    	// Attributes are set only after all three queries have returned, so an exception in any of
    	// them leaves none of the three on the request.
    	request.setAttribute("dispatcherListBean", dispatcherListBean);
		request.setAttribute("connectionServerListBean", csListBean);
		request.setAttribute("workerListBean", workerListBean);
    	
    	return (mapping.findForward("success"));
    }
}
