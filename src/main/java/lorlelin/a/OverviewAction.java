package lorlelin.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;

import lorlelin.beans.c_2;
import lorlelin.beans.e;
import lorlelin.beans.f;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.DispatcherDAO;
import lorlelin.daos.WorkerDAO;
import lorlelin.webTop.server.webPage.a_2;

public final class OverviewAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	a_2 sessionManager = new a_2(request);
		if (sessionManager.doFailedLoginForwarding(request, response)) return null;
		if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response)) return null;
		
		DAO dao = new DispatcherDAO();
		c_2 dispatcherBean = new c_2();
		ListBean dispatcherListBean = (ListBean)dao.getNamedQueryList("AllDispatchersOrderByRegisteredOn", dispatcherBean);
    	
		dao = new ConnectionServerDAO();
		e csBean = new e();
		ListBean csListBean = (ListBean)dao.getNamedQueryList("AllConnectionServersOrderByConnectionServerId", csBean);
		
		dao = new WorkerDAO();
		f wBean = new f();
		ListBean workerListBean = (ListBean)dao.getNamedQueryList("AllWorkersOrderByRegisteredOn", wBean);
    	
    	request.setAttribute("dispatcherListBean", dispatcherListBean);
		request.setAttribute("connectionServerListBean", csListBean);
		request.setAttribute("workerListBean", workerListBean);
    	
    	return (mapping.findForward("success"));
    }
}
