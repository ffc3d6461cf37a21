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
import lorlelin.daos.DispatcherDAO;

public final class ListDispatchersAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	DAO dao = new DispatcherDAO();
    	c_2 criteria = new c_2();
    	
    	ListBean dispatcherListBean = (ListBean)dao.getNamedQueryList("AllDispatchersOrderByRegisteredOn", criteria);
    	
    	request.setAttribute("dispatcherListBean", dispatcherListBean);
    	
    	return (mapping.findForward("success"));
    }
}
