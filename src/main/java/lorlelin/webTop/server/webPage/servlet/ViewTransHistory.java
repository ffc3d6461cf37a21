/*
 * Shows the logged-in user's payment transactions for the current profile of their latest
 * subscription. doGet redirects to the Billing page with error=3 when there is no subscription or
 * no profile. Otherwise it reuses a non-empty transaction list cached in the session under
 * "Transactions", or loads a new one from the database. It then renders one row per transaction in
 * alternating colors, or a no-data view with the next billing date. The body is rendered into a
 * buffer and then placed, with the menu, into the shared page template.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.billingSystem.b;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class ViewTransHistory extends HttpServlet{

 public static String TITLE_STRING = "View Transaction History";
 private HtmlTemplate bodyHtmlMakerTemplate;
 private HtmlTemplate templateHtmlMakerTemplate;
 public static String ID = "ID";
 /**
  * Rows alternate between these two colors, with the odd color on the first row.
  */
 public static String ODD_ROW_COLOR = "#FFFFFF";
 public static String EVEN_ROW_COLOR = "#F5F5F5";



 public void init(ServletConfig config) throws ServletException {
  super.init(config);
  bodyHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1) + "ViewTransHistory.html");
  templateHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1) + "Template.html");

 }

 public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
  doGet(request, response);
 }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
   SessionManager sessionManager = new SessionManager(request);

   // Redirect them to Home if not logged in
   if (sessionManager.doFailedLoginForwarding(request, response))
    return;

    int useritemID = sessionManager.getUserItemID();

    HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
    HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);

    response.setContentType("text/html");
    RequestParams.setNoCaching(response);

    //bodyContents is pre-assambled with  the correctly repeated html
    StringBuffer bodyContents = new StringBuffer(4096);
    bodyHtmlMaker.reset(bodyContents);
    // A value of -1 means the user has no subscription and leads to the redirect near the end of
    // doGet.
    int subscriptionID = UserItemQueries.getLastSubscriptionID(useritemID);
    String profileID = "";

   if(subscriptionID != -1)//get the last subscriptionID of this user
   {
     // Stored under the key "SubcriptionID" exactly as spelled, so any code that reads it must use
     // the same key.
     sessionManager.setSessionInt("SubcriptionID", subscriptionID);//setSessionInt
     profileID = UserItemQueries.getCurrProfileID(subscriptionID);
     if(!StringFunctions.isEmpty(profileID)) //we have the current profileID that is not empty
     {
      System.out.println("***profileID: " + profileID);
      Vector transactionRecords = null;
      // A cached list is used only when it is non-empty; a null or empty cache triggers a fresh
      // query. Once a non-empty list is cached, later requests in the same session reuse it
      // without querying.
      if(sessionManager.getSessionObject("Transactions") != null && ((Vector)sessionManager.getSessionObject("Transactions")).size() > 0)
      {
        transactionRecords = (Vector)sessionManager.getSessionObject("Transactions");
      }
      else
      {
       Connection con = null;
        try
        {
         // On success the connection is closed right after the query. On SQLException it is closed
         // in the catch, transactionRecords stays null, and the page shows the no-data view.
         con = ConnectionPools.getConnection();
         //transactionRecords: get all transactions with profile ID
         transactionRecords = UserItemQueries.getUserTransactions(profileID, con);
         ConnectionPools.closeConnection(con);
        }
        catch(SQLException se)
        {
         se.printStackTrace();
         ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
      }

      if(transactionRecords != null && !transactionRecords.isEmpty())
      {
       bodyHtmlMaker.doSwitchDecision("1"); //doDataExist Switch
             // The list is stored back in the session on every render, which fills the cache after
             // a fresh query.
             sessionManager.setSessionObject("Transactions", transactionRecords);
             Enumeration elements = transactionRecords.elements();
             String trxType = "";
   String amount = "";
   String respmsg = "";

   String optionTrxType = "";
   String optionTrxAmt = "";
   String trxPnref = "";
   String trxRespmsg = "";

   String billingEmail = "";
   String timeStamp = "";
   Hashtable info = null;
   // Starts at 1 so the first row is odd: rows 1, 2 and 3 get #FFFFFF, #F5F5F5 and #FFFFFF.
   int rowCount = 1;

       while(bodyHtmlMaker.doContinueLoop(elements.hasMoreElements()))
       {
        info = (Hashtable)elements.nextElement();//get each row
        // Both amounts are cleared for each row, so a null AMT or OPTIONALTRXAMT does not reuse
        // the previous row's value.
        amount = "";
        optionTrxAmt = "";
        trxType = (String)info.get("TRXTYPE");

        if(info.get("AMT") != null) //deal with null object
        {
         // Rounded half up to two decimals, so 12.345 becomes 12.35 and 7 becomes 7.00.
         BigDecimal amt = ((BigDecimal)info.get("AMT")).setScale( 2, BigDecimal.ROUND_HALF_UP );
             System.out.println("***amt: " + amt);
         amount = amt.toString();
        }

        respmsg = (String)info.get("RESPMSG");

        optionTrxType = (String)info.get("OPTIONALTRX");

        if(info.get("OPTIONALTRXAMT") != null)
        {
         optionTrxAmt = ((BigDecimal)info.get("OPTIONALTRXAMT")).setScale( 2, BigDecimal.ROUND_HALF_UP ).toString();
        }

        trxPnref = (String)info.get("TRXPNREF");
        trxRespmsg = (String)info.get("TRXRESPMSG");

        billingEmail = (String)info.get("BILLINGEMAIL");
        timeStamp = (String)info.get("TIMESTAMP");

        /* Check for odd/even */
                if((rowCount % 2) != 0)
                    bodyHtmlMaker.doReplace(ODD_ROW_COLOR);
                else
                    bodyHtmlMaker.doReplace(EVEN_ROW_COLOR);


    // The PNREF fills two slots in a row, and the timestamp gets a " PST" suffix.
    bodyHtmlMaker.doReplace(trxPnref);
    bodyHtmlMaker.doReplace(trxPnref);
    bodyHtmlMaker.doReplace(timeStamp + " PST");
    // A non-empty optional amount makes the row show the optional transaction's type, its amount
    // and TRXRESPMSG; otherwise the row shows TRXTYPE, AMT and RESPMSG. A row with OPTIONALTRXAMT
    // 5.00 therefore shows 5.00 whatever its AMT is.
    if(!StringFunctions.isEmpty(optionTrxAmt)) //deal with optionTrxType and optionTrxAmt
    {
     bodyHtmlMaker.doReplace((String)b.transactionTypes.get(optionTrxType));
     bodyHtmlMaker.doReplace(optionTrxAmt);
     bodyHtmlMaker.doReplace(trxRespmsg);
    }
    else
    {
     bodyHtmlMaker.doReplace((String)b.transactionTypes.get(trxType));
     bodyHtmlMaker.doReplace(amount);
     bodyHtmlMaker.doReplace(respmsg);
    }
    bodyHtmlMaker.doReplace(billingEmail);

                rowCount++;
       }
      } //end if for if(transactionRecords != null && !transactionRecords.isEmpty())
      else
      {
       System.out.println("***NO data retrieved from database***");
             // Switch "0" selects the no-data layout, which gets the formatted next billing date
             // and closing markup instead of rows.
             bodyHtmlMaker.doSwitchDecision("0"); //doNoDataExist Switch
             String nextBillingDate = b.getNextBillingDate(sessionManager, request);
       bodyHtmlMaker.doReplace(b.getWebDisplayFormatDate(nextBillingDate) + " PST");
       bodyHtmlMaker.doReplace("<br><br><br></td></tr>");

       // Passing false ends the row loop without any iteration.
       bodyHtmlMaker.doContinueLoop(false);
      }

     }//end if for the non-empty profileID
     else //profileID is empty, abnormal exit
     {
      System.out.println("***NO ProfileID error***");
      // The missing-profile and missing-subscription cases use the same error code and return
      // before any page output is written.
      response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing" + "?error=3");
      return; //return the method doGet()
     }
   } //end if for subscriptionID != -1
   else //subscriptionID == -1, abnormal exit
   {
    System.out.println("***NO subscriptionID error***");
    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing" + "?error=3");
    return; //return the method doGet()
   }
    // Reached only after rows or the no-data view were rendered, because both redirect paths have
    // already returned.
    bodyHtmlMaker.close();

    /* Template Start */
    templateHtmlMaker.reset(response);

    // Set title
    templateHtmlMaker.doReplace(TITLE_STRING);
    WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);

    StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(15, sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());

    templateHtmlMaker.doReplace(menuContents.toString());

    templateHtmlMaker.doReplace(bodyContents.toString());
    templateHtmlMaker.close();

   } // end doGet()
}
