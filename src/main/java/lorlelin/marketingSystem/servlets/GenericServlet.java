/*
 * Runs session access checks before handing a request to a subclass. POST and GET both go through
 * doGet, which builds a SessionManager from the request and tries three forwarding checks in turn.
 * process runs only when none of those checks returns true. Subclasses implement process and can
 * call doForward to pass the request on to another path.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.webPage.SessionManager;

public abstract class GenericServlet extends HttpServlet {


   public void doPost ( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {
      
      // POST gets the same treatment as GET, so posted requests pass the same access checks.
      doGet(request,response);
   }

   public void doGet ( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {

      SessionManager mgr = new SessionManager(request);

      // stop here if one of the access checks has already forwarded the request

      if (mgr.doFailedLoginForwardingAdmin(request, response))
         return;

      if (mgr.doNonAdminForwarding(mgr.getUserItemID(), request, response))
         return;

      if (mgr.doFailedAdminForwarding(request, response))
         return;

      process(request, response);

   }


   public abstract void process(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException ;


   public void doForward(HttpServletRequest request, HttpServletResponse response, String urlPath)
            throws ServletException, IOException {

      RequestDispatcher rd = request.getRequestDispatcher(urlPath);
      // forward throws IllegalStateException if the response has already been committed, so
      // nothing may be flushed before this call.
      rd.forward(request, response);
   }

}
