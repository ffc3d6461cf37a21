/*
 * Handles the system-administrator page for one dispatcher record. Without a submitted form, it
 * loads the registered computer matching the macAddress parameter and exposes it to the view. With
 * a submitted form, it can make that computer the authoritative dispatcher. Both session checks
 * run first, and if either one forwards the response, the action returns null so Struts writes
 * nothing further.
 */
package lorlelin.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.datastructures.numeric.DateTime;

import lorlelin.communication.failover.Dispatcher;
import lorlelin.daos.DispatcherDAO;

public final class DispatcherAction extends Action {
  /**
   * This is the main action called from the Struts framework.
   * @param mapping The ActionMapping used to select this instance.
   * @param form The optional ActionForm bean for this request.
   * @param request The HTTP Request we are processing.
   * @param response The HTTP Response we are processing.
   */
  @Override
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest  request,
                               HttpServletResponse response)
    throws Exception
  {
    lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);
    if (sessionManager.doFailedLoginForwarding(request, response))
      return null;

    if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response))
      return null;

    DAO dispatcherDAO = new DispatcherDAO();

    // A null form marks a plain view request; only a submitted form carries changes to save.
    if (form == null) {
      String macAddress = request.getParameter("macAddress");

      lorlelin.beans.RegisteredComputerBean dispatcherCriteria = new lorlelin.beans.RegisteredComputerBean();
      dispatcherCriteria.setMacAddress(macAddress);

      // The DAO is queried with a criteria bean whose only field set is the MAC address, which
      // stays null when the macAddress parameter is absent.
      lorlelin.beans.RegisteredComputerBean dispatcherBean = (lorlelin.beans.RegisteredComputerBean) dispatcherDAO.getSingle(dispatcherCriteria);

      // Store this object as a request attribute
      request.setAttribute("varDispatcherBean", dispatcherBean);
    }
    else {
      lorlelin.beans.RegisteredComputerBean dispatcherBean = (lorlelin.beans.RegisteredComputerBean) form;

      String makeAuthorityFlag = request.getParameter("makeAuthorityFlag");

      // Only the presence of makeAuthorityFlag counts; its value is never read.
      if (makeAuthorityFlag != null) {
        // Looked up before the submitted bean is saved, so the result is the holder of authority
        // prior to this change.
        lorlelin.beans.RegisteredComputerBean authoritativeDispatcher = Dispatcher.findAuthoritativeDispatcher(dispatcherDAO);

        dispatcherBean.setAuthority(true);
        dispatcherBean.setLastCheckInOn(DateTime.getCurrentTimeStamp());
        dispatcherDAO.executeUpdate(dispatcherBean);

        String currentMacAddress = dispatcherBean.getMacAddress();
        // The previous holder is demoted unless it is the same computer, which leaves one
        // authority. A null MAC on the submitted bean is treated as a different computer.
        if (currentMacAddress == null || !currentMacAddress.equals(authoritativeDispatcher.getMacAddress())) {
          authoritativeDispatcher.setAuthority(false);
          authoritativeDispatcher.setLastCheckInOn(DateTime.getCurrentTimeStamp());
          dispatcherDAO.executeUpdate(authoritativeDispatcher);
        }
      }
    }

    return mapping.findForward("success");
  }
}
