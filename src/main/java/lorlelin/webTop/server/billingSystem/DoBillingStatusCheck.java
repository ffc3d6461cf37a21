/*
 * Runs the billing status check when posted to: it calls BillingStatusManager.main synchronously,
 * logs any exception without failing the request, and then redirects to /MessageSets.jsp.
 */
package lorlelin.webTop.server.billingSystem;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoBillingStatusCheck extends HttpServlet {
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    System.out.println("***DoBillingStatusCheck.doPost()***");
    try {
      BillingStatusManager.main(null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    res.sendRedirect("/MessageSets.jsp");
  }
}
