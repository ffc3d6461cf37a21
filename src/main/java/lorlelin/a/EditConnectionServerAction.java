/*
 * Handles the add, edit, start, stop, assign and delete page for a connection server, and only
 * system administrators get past the session checks. A request without a form prepares the page:
 * actionFlag=add shows an empty bean in create mode, and any other value loads the record named by
 * connectionServerId in edit mode. A submitted form is routed by whichever flag parameter is
 * present, tested in a fixed order so only the first match acts. Start and stop write nothing to
 * the database. Instead they relay a job message through the authoritative dispatcher to the
 * server's MAC address, while add, submit and confirmDelete write through the DAO.
 */
package lorlelin.a;

import fr.improve.struts.taglib.layout.util.FormUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.dataaccess.DAO;
import lorlelin.util.StringFunctions;

import lorlelin.beans.ConnectionServerBean;
import lorlelin.communication.failover.Dispatcher;
import lorlelin.daos.ConnectionServerDAO;
import lorlelin.daos.DispatcherDAO;

public final class EditConnectionServerAction extends Action {

  private static Log log = LogFactory.getLog(EditConnectionServerAction.class);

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
    log.info("---> EditConnectionServerAction.java::execute()");

    lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);
    if (sessionManager.doFailedLoginForwarding(request, response))
      return null;

    if (sessionManager.doNonSysAdminForwarding(sessionManager.getUserItemID(), request, response))
      return null;

    DAO connectionServerDAO = new ConnectionServerDAO();

    // Defaults to success; only the assign and delete branches swap in another forward.
    ActionForward actionForward = mapping.findForward("success");
    if (form == null) {
      String actionFlag = request.getParameter("actionFlag");
      log.info("---> EditConnectionServerAction.java::execute() actionFlag = "+actionFlag);

      // A fresh bean serves as the form whose display mode is set, even in edit mode, where the
      // loaded record travels separately as a request attribute.
      form = new ConnectionServerBean();
      if ((actionFlag != null) && (actionFlag.equals("add"))) {
        FormUtils.setFormDisplayMode(request, form, FormUtils.CREATE_MODE);
      }
      else {
        String connectionServerId = request.getParameter("connectionServerId");

        ConnectionServerBean connectionServerBean = new ConnectionServerBean();
        // The edit branch runs for any actionFlag other than add, so a missing or non-numeric
        // connectionServerId makes new Long throw NumberFormatException.
        connectionServerBean.setConnectionServerId(new Long(connectionServerId));
        connectionServerBean = (ConnectionServerBean) connectionServerDAO.getSingle(connectionServerBean);

        // Store this object as a request attribute
        request.setAttribute("varConnectionServerBean", connectionServerBean);

        FormUtils.setFormDisplayMode(request, form, FormUtils.EDIT_MODE);
      }
    }
    else {
      ConnectionServerBean connectionServerBean = (ConnectionServerBean) form;
      log.info("---> EditConnectionServerAction.java::execute() connectionServerBean = "+connectionServerBean);

      String startFlag = request.getParameter("startFlag");
      String stopFlag = request.getParameter("stopFlag");
      String assignFlag = request.getParameter("assignFlag");
      String submitFlag = request.getParameter("submitFlag");
      String addFlag = request.getParameter("addFlag");
      String deleteFlag = request.getParameter("deleteFlag");
      String confirmDeleteFlag = request.getParameter("confirmDeleteFlag");

      // Set before any branch runs, so the page re-renders with the submitted values whichever
      // flag was used.
      request.setAttribute("varConnectionServerBean", connectionServerBean);

      DAO dispatcherDAO = new DispatcherDAO();
      // Looked up on every submission, though only the start and stop branches use it, as the
      // relay's address.
      lorlelin.beans.RegisteredComputerBean authDispatcherBean = Dispatcher.findAuthoritativeDispatcher(dispatcherDAO);

      if (startFlag != null) {
        boolean updating = connectionServerBean.isUpdating();

        // A start is sent only for a server that has a MAC address and is not already updating;
        // for example, with updating true the start request does nothing.
        if (!StringFunctions.isEmpty(connectionServerBean.getMacAddress()) && !updating) {
          lorlelin.beans.MessageBean messageBean = new lorlelin.beans.MessageBean();
          messageBean.setSender(lorlelin.communication.failover.Commander.getMAC());
          messageBean.setRecipient(connectionServerBean.getMacAddress());

          messageBean.setMessageType("Commander.StartCSJob");
          messageBean.setMessage(connectionServerBean);

          // The message is addressed to the authoritative dispatcher as a RelayJob, and the target
          // server appears only as the MessageBean's recipient.
          lorlelin.communication.failover.Commander.sendMessage("Commander.RelayJob", messageBean, authDispatcherBean.getMacAddress(), authDispatcherBean.getIpAddress());
        }
      }
      else if (stopFlag != null) {
        boolean updating = connectionServerBean.isUpdating();

        // Mirror of the start rule: a stop is sent only when the server has a MAC address and
        // updating is true.
        if (!StringFunctions.isEmpty(connectionServerBean.getMacAddress()) && updating) {
          lorlelin.beans.MessageBean messageBean = new lorlelin.beans.MessageBean();
          messageBean.setSender(lorlelin.communication.failover.Commander.getMAC());
          messageBean.setRecipient(connectionServerBean.getMacAddress());

          messageBean.setMessageType("Commander.StopCSJob");
          messageBean.setMessage(connectionServerBean);

          lorlelin.communication.failover.Commander.sendMessage("Commander.RelayJob", messageBean, authDispatcherBean.getMacAddress(), authDispatcherBean.getIpAddress());
        }
      }
      else if (assignFlag != null) {
        // Assign only changes the destination page; nothing is saved here.
        actionForward = mapping.findForward("assign");
      }
      else if (addFlag != null) {
        // A newly added server is always stored as operational, whatever the form sent.
        connectionServerBean.setOperational(true);
        connectionServerDAO.executeInsert(connectionServerBean);
      }
      else if (submitFlag != null) {
        connectionServerDAO.executeUpdate(connectionServerBean);
      }
      else if (deleteFlag != null) {
        // Delete first goes to a confirmation page; only a later request carrying
        // confirmDeleteFlag removes the record.
        actionForward = mapping.findForward("confirmDelete");
      }
      else if (confirmDeleteFlag != null) {
        connectionServerDAO.executeDelete(connectionServerBean);
      }
    }

    return actionForward;
  }
}
