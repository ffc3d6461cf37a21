/*
 * Lists all failure contacts ordered by first name for display, storing the ListBean under
 * failureContactListBean and forwarding to success.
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

import lorlelin.beans.FailureContactBean;
import lorlelin.daos.FailureContactDAO;

public final class ListFailureContactsAction extends Action
{	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	DAO dao = new FailureContactDAO();
    	FailureContactBean criteria = new FailureContactBean();
    	
    	// The blank FailureContactBean is only the criteria object the DAO takes.
    	// FailureContactAction is where single contacts are added, edited or deleted.
    	ListBean failureContactListBean = (ListBean)dao.getNamedQueryList("AllFailureContactsOrderByFirstName", criteria);
    	
    	request.setAttribute("failureContactListBean", failureContactListBean);
    	
    	return (mapping.findForward("success"));
    }
}
