/*
 * Queries every worker machine, ordered by registration, and exposes the result as workerListBean
 * for the view before forwarding to success.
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

import lorlelin.beans.MachineBean;
import lorlelin.daos.WorkerDAO;

public final class ListWorkersAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	DAO dao = new WorkerDAO();
    	MachineBean criteria = new MachineBean();
    	
    	// AssignConnectionServerAction asks only for unemployed workers, but this query takes all
    	// workers, with the MachineBean criteria left empty.
    	ListBean workerListBean = (ListBean)dao.getNamedQueryList("AllWorkersOrderByRegisteredOn", criteria);
    	
    	request.setAttribute("workerListBean", workerListBean);
    	
    	return (mapping.findForward("success"));
    }
}
