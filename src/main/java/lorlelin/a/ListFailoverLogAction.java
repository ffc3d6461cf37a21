/*
 * Fetches the failover log entries selected by the Last50FailoverLogEntries named query and
 * publishes them to the view as failoverLogListBean, then forwards to success.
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

import lorlelin.beans.FailoverLogBean;
import lorlelin.daos.FailoverLogDAO;

public final class ListFailoverLogAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	DAO dao = new FailoverLogDAO();
		FailoverLogBean criteria = new FailoverLogBean();
		
		// The empty FailoverLogBean carries no filter values, so row selection and any limit come
		// from the named query.
		ListBean failoverLogListBean = (ListBean)dao.getNamedQueryList("Last50FailoverLogEntries", criteria);
		
    	request.setAttribute("failoverLogListBean", failoverLogListBean);
    	
    	return (mapping.findForward("success"));
    }
}
