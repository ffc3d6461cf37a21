/*
 * Lets a logged-in user cancel a recurring subscription in up to two passes through doGet. Without
 * a CONFIRM_CANCEL parameter, it renders the confirmation body inside the shared page template.
 * With that parameter but a blank CANCEL_REASON, it sets a request attribute and forwards the
 * request back to this servlet, so the page is shown again with the empty-reason section. With
 * both values present, it works out the cancellation date and may mark the user inactive and
 * limited at once. It then calls processRecurCancelTransaction on the current profile, logs the
 * result and stores the cancellation through one committed connection, and redirects to the
 * Billing servlet.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class CancelSubscription extends HttpServlet {

  public static final String TITLE_STRING="Confirm Cancel";

  /**
   * Parsed once in init and only read afterwards; every request wraps them in its own local
   * HtmlMaker, so no per-request output is kept in these fields.
   */
  private HtmlTemplate
    bodyHtmlMakerTemplate,templateHtmlMakerTemplate;

  public static final String
    CONFIRM_CANCEL="CONFIRM_CANCEL",
    CANCEL_REASON="CANCEL_REASON",
    IS_CANCEL_REASON_EMPTY="IS_CANCEL_REASON_EMPTY";

  public void init(
		   ServletConfig config)
    throws ServletException
  {
    super.init(config);

    bodyHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"CancelSubscription.html");
    templateHtmlMakerTemplate=new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"Template.html");

  }

  public void doPost(
		     HttpServletRequest request,
		     HttpServletResponse response)
    throws ServletException,IOException
  {
      // POST and GET share one code path, so the confirmation form works with either method.
      doGet(request,response);
  }



  public void doGet(
		    HttpServletRequest request,
		    HttpServletResponse response)
    throws ServletException,IOException
  {

    SessionManager sessionManager=new SessionManager(request);

    // Should we do the forwarding
    if(sessionManager.doFailedLoginForwarding(request,response)) return;

    // Get incoming parametes
    final String CANCEL_REASON=lorlelin.servlet.util.RequestParams.getParameterString("CANCEL_REASON","",request);

    // This value is "1" only after this servlet forwards to itself because the reason was blank;
    // otherwise it defaults to "0".
    final String IS_CANCEL_REASON_EMPTY=lorlelin.servlet.util.RequestParams.getAttributeString("IS_CANCEL_REASON_EMPTY","0",request);

    // Allocate helpers
    HtmlMaker
      bodyHtmlMaker=new HtmlMaker(bodyHtmlMakerTemplate),
      templateHtmlMaker=new HtmlMaker(templateHtmlMakerTemplate);

    // Set the content type
    response.setContentType("text/html");
    lorlelin.servlet.util.RequestParams.setNoCaching(response);

    final String CONFIRM_CANCEL=lorlelin.servlet.util.RequestParams.getParameterString("CONFIRM_CANCEL","",request);

    // The flag check ends the self-forward: on the second pass CONFIRM_CANCEL is still set, but
    // the "1" flag routes the request back to the confirmation page instead of forwarding again.
    if(StringFunctions.isEmpty(CONFIRM_CANCEL) || IS_CANCEL_REASON_EMPTY.equals("1")){
      // ask user to confirm the cancellation
      StringBuffer
	bodyContents=new StringBuffer(4096);

      bodyHtmlMaker.reset(bodyContents);

      // The value "0" or "1" selects which switch section of the body template is emitted, so the
      // empty-reason warning appears only on the forwarded pass.
      bodyHtmlMaker.doSwitchDecision(IS_CANCEL_REASON_EMPTY);
    
      // The body is finished before the outer template is written, because its text is inserted as
      // the last replacement below.
      bodyHtmlMaker.close();

      // Get the final output
      templateHtmlMaker.reset(response);

      // Add the title
      templateHtmlMaker.doReplace(TITLE_STRING);

      // Set the focus code
      lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
      
      StringBuffer menuContents=MenuMaker.getMenuMaker().getMenu(12,sessionManager.getIsLoggedIn(),sessionManager.getUserItemStatus());
      
      templateHtmlMaker.doReplace(menuContents.toString());
      
      templateHtmlMaker.doReplace(bodyContents.toString());
      
      templateHtmlMaker.close();

    }else{

      if(StringFunctions.isEmpty(CANCEL_REASON)){
	lorlelin.servlet.util.RequestParams.setAttributeString("IS_CANCEL_REASON_EMPTY","1",request);
	RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.CancelSubscription");

	System.out.println("***cancel reason was not entered ***");

	try{
	  // The forward reuses this request and response, so it must happen before anything is written
	  // to the response; any failure is only printed.
	  dispatcher.forward(request,response);
	}catch(ServletException se){
	  se.printStackTrace();
	}catch(IOException ioe){
	  ioe.printStackTrace();
	}
      }else{
	// Here is where we update the db

	int useritemID=sessionManager.getUserItemID();
	UserStatus status=lorlelin.webTop.server.UserItemQueries.getUserStatus(useritemID);

	String nextBillingDate=lorlelin.webTop.server.billingSystem.b.getNextBillingDate(sessionManager,request);
System.out.println("***nextBillingDate: "+nextBillingDate);
	// The date string is built for the last second, 23:59:59, of the day returned by
	// getNextBillingDate.
	String cancelDate=lorlelin.webTop.server.billingSystem.b.getDBFormatDate(nextBillingDate,23,59,59);
System.out.println("***cancelDate: "+cancelDate);
	long cancelDateLong=0;
	// Characters 0-3, 5-6 and 8-9 are parsed as year, month and day, and the month is passed minus
	// one, so a month field of 03 goes in as 2; an empty cancelDate leaves cancelDateLong at 0.
	if(!StringFunctions.isEmpty(cancelDate))
	  cancelDateLong=SimpleDateFunctions.getTimeInMilliSeconds("PST",Integer.parseInt(cancelDate.substring(0,4)),Integer.parseInt(cancelDate.substring(5,7))-1,Integer.parseInt(cancelDate.substring(8,10)),23,59,59);

	// Because 0 is always in the past, an empty cancelDate also takes this branch; otherwise it
	// runs once the end of that day has passed, and the status change is written at once.
	if(cancelDateLong<System.currentTimeMillis()){// allready canceled
	  status.setActiveStatus(false);
	  status.setLimitedStatus(true);
	  DatabaseAction.updateUserStatus(sessionManager.getUserItemID(),status.getStatus());
	}

	String profileID=lorlelin.webTop.server.UserItemQueries.getCurrProfileID(sessionManager.getSubscriptionID());
	
	// The returned table is what gets logged below, after the effective date is added to it.
	Hashtable results=lorlelin.webTop.server.billingSystem.b.processRecurCancelTransaction("USD",profileID,sessionManager,request);

	// Log the result in the transaction table
	results.put("EFFECIVEDATE",nextBillingDate);
	Connection con=null;

	try{
	  // The transaction log and the cancellation info are both written through this connection and
	  // committed by the single commit that follows.
	  con=ConnectionPools.getConnection();
	  
	  String email=lorlelin.webTop.server.UserItemQueries.getEmail(useritemID);

	  lorlelin.webTop.server.billingSystem.b.logTransactionResults(sessionManager.getSubscriptionID(),"R","C",results,email,con,null,null,null,null,null,null,null);

	  DatabaseAction.updateCancellationInfo(sessionManager.getSubscriptionID(),cancelDate,CANCEL_REASON,con);

	  con.commit();
        
	  ConnectionPools.closeConnectionAndCatchExceptions(con);

	}catch(Throwable e){

	  e.printStackTrace();
	
	  ConnectionPools.closeConnectionAndCatchExceptions(con);

	  response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
	  return;

	}

	// forward to the billing page
	response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing");
      }



    } 
  }
}
