/*
 * Renders the page for updating a subscription's billing address inside the shared site template.
 * It reads the subscription and billing-info IDs from the session, finding the billing info
 * through two database fallbacks when the session has none. The address form is filled by
 * OrderFormAddress into a body buffer, and a switch marks whether the subscription is cancelled.
 * That buffer is then placed into the outer template with title and menu, which writes to the
 * response.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class UpdateBillingAddress extends HttpServlet {

  public static String TITLE_STRING = "Update Billing Address";

  private HtmlTemplate bodyHtmlMakerTemplate;
  private HtmlTemplate templateHtmlMakerTemplate;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    bodyHtmlMakerTemplate = new HtmlTemplate(new StringBuffer()
      .append(WebPageConstants.getRootTemplateDirectory(1))
      .append("UpdateBillingAddress.html").toString());
    templateHtmlMakerTemplate = new HtmlTemplate(new StringBuffer()
      .append(WebPageConstants.getRootTemplateDirectory(1))
      .append("Template.html").toString());
  }

  public void doPost (HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
    doGet(request, response);
  }

  public void doGet (HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
    SessionManager sessionManager = new SessionManager(request);
    if (sessionManager.doFailedLoginForwarding(request, response)) {
      return;
    }
    HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
    HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
    int useritemID = sessionManager.getUserItemID();
    // Both session reads yield -1 when the key is absent, and -1 is what the checks below test
    // for.
    int billingInfoID = sessionManager.getSessionInt("BillingInfoID", -1);
    int subscriptionID = sessionManager.getSessionInt("SubcriptionID", -1);

    // First fallback, by subscription. The result goes into the session even when it is -1, so a
    // later request with no match repeats this lookup.
    if(billingInfoID == -1) {
      billingInfoID = UserItemQueries.getBillingInfoID(subscriptionID);
      sessionManager.setSessionInt("BillingInfoID", billingInfoID);
    }
    if (billingInfoID == -1) {
      // Second fallback, an earlier billing record for this user item and subscription; this value
      // is not saved in the session.
      billingInfoID = UserItemQueries.getPreviousBillingInfoID(useritemID,
        subscriptionID);
    }

    response.setContentType("text/html");
    //set browser to not cache the currently displayed HTML document
    RequestParams.setNoCaching(response);
    StringBuffer bodyContents = new StringBuffer(1024 * 4);

    bodyHtmlMaker.reset(bodyContents);
    // do Address display
    OrderFormAddress.populateAddressInfo(subscriptionID, billingInfoID,
                                         useritemID, bodyHtmlMaker, request,
                                         response);

    // Add info for if subscription has cancelled or not.
    boolean subscriptiuonCancelled =
      Billing.isSubscriptionCancelled(subscriptionID);

    // "1" selects the template branch for a cancelled subscription, "0" the one for an active
    // subscription; it must follow the address fill so the template is consumed in order.
    bodyHtmlMaker.doSwitchDecision(subscriptiuonCancelled ? "1" : "0");

    // Closing the body finishes bodyContents before it is copied into the outer page at the end.
    bodyHtmlMaker.close();
    templateHtmlMaker.reset(response);
    templateHtmlMaker.doReplace(TITLE_STRING);

    WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);

    StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(
      14,
      sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());

    templateHtmlMaker.doReplace(menuContents.toString());
    // The menu goes in before the body, following the slot order of the outer template.
    templateHtmlMaker.doReplace(bodyContents.toString());
    templateHtmlMaker.close();
  }
}
