/*
 * Loads all registered dispatchers, oldest registration first, and hands them to the listing view
 * as a ListBean request attribute before forwarding to success.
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
import lorlelin.daos.DispatcherDAO;

public final class ListDispatchersAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	DAO dao = new DispatcherDAO();
    	// An unpopulated RegisteredComputerBean is passed as criteria, so the named query alone
    	// decides which rows come back and in what order.
    	RegisteredComputerBean criteria = new RegisteredComputerBean();
    	
    	ListBean dispatcherListBean = (ListBean)dao.getNamedQueryList("AllDispatchersOrderByRegisteredOn", criteria);
    	
    	request.setAttribute("dispatcherListBean", dispatcherListBean);
    	
    	return (mapping.findForward("success"));
    }
}
