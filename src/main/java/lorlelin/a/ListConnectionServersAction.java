/*
 * Loads every connection server, ordered by connection server id, for a listing page. An empty
 * ConnectionServerBean serves as the query criteria, and the resulting ListBean is exposed to the
 * view before forwarding to success.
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

import lorlelin.beans.ConnectionServerBean;
import lorlelin.daos.ConnectionServerDAO;

public final class ListConnectionServersAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	DAO dao = new ConnectionServerDAO();
    		ConnectionServerBean criteria = new ConnectionServerBean();
    	
    	ListBean connectionServerListBean = (ListBean)dao.getNamedQueryList("AllConnectionServersOrderByConnectionServerId", criteria);
    	
    	// OverviewAction stores the same query result under this same attribute name.
    	request.setAttribute("connectionServerListBean", connectionServerListBean);
    	
    	return (mapping.findForward("success"));
    }
}
