/*
 * Renders the details page for one billing transaction, or sends the user back to the Billing
 * servlet with error 3 when the ID parameter is missing or no row comes back. init loads two HTML
 * templates once and every request shares them. Each request builds the body into a buffer from
 * the fetched transaction row. It then writes the outer page, with title, menu and that buffered
 * body, straight to the response. Login checking comes first, so nothing is rendered for a session
 * that fails it.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.billingSystem.b;
import lorlelin.webTop.server.billingSystem.TransactionResults;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class TransactionDetails extends HttpServlet {
  
  public static String TITLE_STRING = "Transaction Details";
  /**
   * Loaded once in init and shared by all requests; each request wraps them in its own HtmlMaker,
   * so per-request fill state stays out of these fields.
   */
  private HtmlTemplate bodyHtmlMakerTemplate;
  private HtmlTemplate templateHtmlMakerTemplate;
  
  /**
   * Name of the request parameter that carries the transaction key.
   */
  public static String ID = "ID";

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
     bodyHtmlMakerTemplate = new HtmlTemplate(new StringBuffer()
      .append(WebPageConstants.getRootTemplateDirectory(1))
      .append("TransactionDetails.html").toString());
     templateHtmlMakerTemplate = new HtmlTemplate(new StringBuffer()
      .append(WebPageConstants.getRootTemplateDirectory(1))
      .append("Template.html").toString());

  }

  /**
   * POST is served exactly like GET.
   */
  public void doPost (HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
    doGet(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {
    
    SessionManager sessionManager = new SessionManager(request);
    // When the session fails the login check, that call deals with the response and this servlet
    // must not write anything more.
    if (sessionManager.doFailedLoginForwarding(request, response)) {
      return;
    }
    
    sessionManager.getUserItemID();
    HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
    HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);

    response.setContentType("text/html");
                          //set browser to not cache
    RequestParams.setNoCaching(response);
    // The body goes into this buffer instead of the response so it can be dropped into the outer
    // template after that template's title and menu.
    StringBuffer bodyContents = new StringBuffer(1024 * 4);
    bodyHtmlMaker.reset(bodyContents);
    
    // A missing parameter defaults to "", which takes the same redirect path as an empty one.
    String transactionID = RequestParams.getParameterString(ID, "", request);

    if(!StringFunctions.isEmpty(transactionID)) {
      System.out.println(new StringBuffer().append("***transactionID: ")
        .append(transactionID).toString());

      // variables to fill template
      String profileID = "";
      String name = "";
      String trxType = "";
      String result = "";
      String amount = "";
      String ccType = "";
      String ccNum = "";
      String ccExpireDate = "";
      String respmsg = "";
      String authCode = "";
      String trxPnref = "";
      String trxRespmsg= "";
      String billingEmail = "";
      String timeStamp = "";
      String avsAddr = "";
      String avsZip = "";
      String cvv2Match = "";

      String respDetails = "";

      Hashtable transactionInfo = null;

      Connection con = null;
      // The connection is returned to the pool on both the success and the SQLException path;
      // after an exception transactionInfo stays null, so the user gets the same redirect as when
      // no row is found.
      try {
        con = ConnectionPools.getConnection();
        transactionInfo = UserItemQueries.getSingleTransactionInfo(transactionID,
          con);
        ConnectionPools.closeConnection(con);
      }catch(SQLException se) {
        se.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(con);
      }

      if(transactionInfo != null)   {
        profileID = (String)transactionInfo.get("PROFILEID");

        trxType = (String)transactionInfo.get("TRXTYPE");

        // an optional transaction amount takes precedence over the base one
        if(transactionInfo.get("OPTIONALTRXAMT") != null) {
          trxType = (String)transactionInfo.get("OPTIONALTRX");
          // Two decimals, half up: 12.345 shows as "12.35" and 7 shows as "7.00".
          amount = ((java.math.BigDecimal)transactionInfo.get("OPTIONALTRXAMT"))
            .setScale(2, BigDecimal.ROUND_HALF_UP).toString();
          respmsg = (String)transactionInfo.get("TRXRESPMSG");
          result = (String)transactionInfo.get("TRXRESULT");
        }
        else {
          trxType = (String)transactionInfo.get("TRXTYPE");
          amount = ((java.math.BigDecimal)transactionInfo.get("AMT"))
            .setScale(2, BigDecimal.ROUND_HALF_UP).toString();
          respmsg = (String)transactionInfo.get("RESPMSG");
          result = (String)transactionInfo.get("RESULT");
        }

        // retrieve result details if not '0'
        if(!result.equals("0")) {
          TransactionResults transResults = b.getTransactionResults();
          // Starts with the result text and adds the detailed message only when one exists.
          StringBuffer details = new StringBuffer(transResults.getResult(result));
          if(!StringFunctions.isEmpty(transResults.getDetailedMessage(result))) {
            details.append("br");
            details.append(transResults.getDetailedMessage(result));
          }
          respDetails = details.toString();
        }

        authCode = (String)transactionInfo.get("AUTHCODE");
        trxPnref = (String)transactionInfo.get("TRXPNREF");
        billingEmail = (String)transactionInfo.get("BILLINGEMAIL");
        timeStamp = (String)transactionInfo.get("TIMESTAMP");
        avsAddr = (String)transactionInfo.get("AVSADDR");
        avsZip = (String)transactionInfo.get("AVSZIP");
        cvv2Match = (String)transactionInfo.get("CVV2MATCH");
        ccType = (String)transactionInfo.get("CCTYPE");
        ccNum = (String)transactionInfo.get("CCNUM");
        // Month and year joined with a slash, e.g. "03" and "25" give "03/25".
        ccExpireDate = new StringBuffer()
          .append((String)transactionInfo.get("CCEXPIRMONTH"))
          .append("/")
          .append((String)transactionInfo.get("CCEXPIREYEAR")).toString();

        name = (String)transactionInfo.get("NAME");

        // fill in the template now
        bodyHtmlMaker.doReplace(trxPnref);// transactionID display
        // None of these calls names a placeholder, so their order is what places each value in the
        // body template; reordering them moves values into the wrong fields.
        bodyHtmlMaker.doReplace(profileID);
        bodyHtmlMaker.doReplace(name);
        // Shows the text looked up for trxType instead of the raw code.
        bodyHtmlMaker.doReplace((String)b.transactionTypes
          .get(trxType));
        bodyHtmlMaker.doReplace(authCode);
        // The stored timestamp is shown with " PST" appended, e.g. "10:15" becomes "10:15 PST".
        bodyHtmlMaker.doReplace(new StringBuffer().append(timeStamp)
          .append(" PST").toString());
        bodyHtmlMaker.doReplace(amount);
        // A null or empty card type shows blank; otherwise it is upper-cased, e.g. "visa" becomes
        // "VISA".
        bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(ccType) 
          ? ccType.toUpperCase() : "");
        bodyHtmlMaker.doReplace(ccNum);
        bodyHtmlMaker.doReplace(ccExpireDate);
        bodyHtmlMaker.doReplace(billingEmail);
        bodyHtmlMaker.doReplace(respmsg);
        bodyHtmlMaker.doReplace(avsAddr);
        bodyHtmlMaker.doReplace(avsZip);
        bodyHtmlMaker.doReplace(cvv2Match);
       
        // respDetails is still "" when result was "0", so the details section is only filled for
        // non-zero results and is otherwise ended right away.
        if(!StringFunctions.isEmpty(respDetails)) {
          bodyHtmlMaker.doContinueLoop(true);
          bodyHtmlMaker.doReplace(respDetails);
          bodyHtmlMaker.doContinueLoop(false);
        }
        else {
          bodyHtmlMaker.doContinueLoop(false);
        }

        // The body must be closed before bodyContents is copied into the outer page below.
        bodyHtmlMaker.close();

        // Unlike the body, the outer page writes directly to the response.
        templateHtmlMaker.reset(response);
        templateHtmlMaker.doReplace(TITLE_STRING);

        WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);

        StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(
          16, sessionManager.getIsLoggedIn(),
          sessionManager.getUserItemStatus());

        // Menu first, then body, matching the order of the outer template's slots.
        templateHtmlMaker.doReplace(menuContents.toString());
        templateHtmlMaker.doReplace(bodyContents.toString());
        templateHtmlMaker.close();
      }
      else {
        System.out.println("***NO data retrieved from database***");
        // Reached when the query found nothing or threw; the user goes to the Billing servlet with
        // error=3.
        response.sendRedirect(new StringBuffer()
          .append("/servlet/")
          .append("lorlelin.webTop.server.webPage.servlet.Billing")
          .append("?error=")
          .append(3).toString());
        return;
      }     
    }
    else {
      System.out.println("***NO transactionID***");
      // A missing or empty ID gets the same Billing redirect with error 3.
      response.sendRedirect(new StringBuffer()
        .append("/servlet/")
        .append("lorlelin.webTop.server.webPage.servlet.Billing")
        .append("?error=")
        .append(3).toString());
      return;
    }
  }
}
