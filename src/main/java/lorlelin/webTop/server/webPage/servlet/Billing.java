/*
 * Renders the billing page for the logged-in user, choosing one of several include templates by
 * the user's stored status. The templates are loaded once in init and shared by all requests,
 * while each request wraps them in fresh HtmlMaker instances. doGet picks exactly one populate
 * method, which fills the shared billingInclude buffer. That buffer goes into the billing body,
 * and the body is placed last into the site template with the title and menu. The
 * active-subscription path also reads and writes subscription, billing-info and profile IDs in the
 * session, and may change the user's status in the database.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;
import lorlelin.webTop.server.billingSystem.b;
import lorlelin.webTop.server.billingSystem.Element5Entry;
import lorlelin.webTop.server.billingSystem.TransactionResults;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

/**
 * Holds no per-request state in fields, so the shared templates are only read after init finishes.
 */
public class  Billing extends HttpServlet
{
    /**
     * Placed into the site template's first replacement slot in doGet, ahead of the menu and the
     * body.
     */
    public static String TITLE_STRING         = "PririTia Billing Information";

    /**
     * Outer billing body; its single slot receives whichever include was filled for the user's
     * status.
     */
    private HtmlTemplate bodyHtmlMakerTemplate;
    /**
     * One include per status branch in doGet; each is filled by its matching populate method.
     */
    private HtmlTemplate trialBodyHtmlMakerTemplate;
    private HtmlTemplate evaluatorBodyHtmlMakerTemplate;
    private HtmlTemplate activeBodyHtmlMakerTemplate;
    private HtmlTemplate limitedBodyHtmlMakerTemplate;
    private HtmlTemplate lifeTimeBodyHtmlMakerTemplate;

    /**
     * Accept and reject templates are loaded here, but doGet builds no maker from them.
     */
    private HtmlTemplate acceptResponseHtmlMakerTemplate;
    private HtmlTemplate rejectResponseHtmlMakerTemplate;
    private HtmlTemplate failUpdateHtmlMakerTemplate;
    private HtmlTemplate templateHtmlMakerTemplate;

    public static String TRANSACTION_RESPONSE = "TRANS_RESPONSE";

    public static final String ACCEPT         = "accepted";
    public static final String REJECT         = "rejected";
    public static final String ERROR          = "error";
    public static final String SUCCESSFUL_UPDATE           = "update";
    public static final String FAIL_UPDATE    = "fail_update";

    /**
     * Labels written into the lifetime include, chosen in populateLifeTimeInclude with employee
     * first, then VIP, then lifetime.
     */
    public static final String LORLELIN_EMPLOYEE_MEMBERSHIP = "Lorlelin Employee Membership";
    public static final String LIFE_TIME_MEMBERSHIP       = "Life Time Membership";
    public static final String VIP_MEMBERSHIP             = "VIP Membership";
    public static final long EVALUATOR_OFFER_LENGTH = 60L;
    public static final long BILLING_PILOT_DATE = SimpleDateFunctions.getTimeInMilliSeconds("PST",2005,5,1,0,0,0);


    public void init( ServletConfig config ) throws ServletException
    {
        // super.init must run first so the servlet keeps its config before any template loading
        // can fail.
        super.init( config );

        // All template paths are joined onto the same root template directory.
        bodyHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Billing.html" );

        trialBodyHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/BillingTrialInclude.html" );

        evaluatorBodyHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/BillingEvaluatorInclude.html" );

        activeBodyHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/BillingActiveInclude.html" );

        limitedBodyHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/BillingLimitedInclude.html" );

        lifeTimeBodyHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/BillingLifeTimeInclude.html" );

        acceptResponseHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/AcceptedTransactionInclude.html" );

        rejectResponseHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/RejectedTransactionInclude.html" );

        failUpdateHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Includes/FailUpdateInclude.html" );

        templateHtmlMakerTemplate =
            new HtmlTemplate( WebPageConstants.getRootTemplateDirectory( 1 ) +
                              "Template.html" );
    }

    public void doPost( HttpServletRequest request,
                        HttpServletResponse response) throws ServletException,IOException
    {
        // POST is served exactly like GET, so update or fail_update values sent by a form render
        // the same page.
        doGet(request,response);
    }


    public void doGet( HttpServletRequest request,
                       HttpServletResponse response ) throws ServletException, IOException
    {
        SessionManager  hrm                  = new SessionManager( request );

        // Stops here when the session is not logged in and the request has been forwarded; the
        // same value 12 is passed to the menu builder below.
        if ( hrm.doFailedLoginForwarding( request, response, 12 ) ) return;

        int    useritemID     = hrm.getUserItemID();
        // The status is read from the database on every request rather than taken from the
        // session.
        UserStatus userStatus = UserItemQueries.getUserStatus(useritemID);

        // Stored before the branch below, so a status change made later in this request by the
        // evaluator branch is not reflected in this session value.
        hrm.setSessionInt("UserItemStatus",userStatus.getStatus());

        HtmlMaker bodyHtmlMaker        = new HtmlMaker( bodyHtmlMakerTemplate );
        HtmlMaker trialBodyHtmlMaker   = new HtmlMaker( trialBodyHtmlMakerTemplate );
        HtmlMaker evaluatorBodyHtmlMaker   = new HtmlMaker( evaluatorBodyHtmlMakerTemplate );
        HtmlMaker activeBodyHtmlMaker  = new HtmlMaker( activeBodyHtmlMakerTemplate );
        HtmlMaker limitedBodyHtmlMaker  = new HtmlMaker( limitedBodyHtmlMakerTemplate );
        HtmlMaker lifeTimeBodyHtmlMaker  = new HtmlMaker( lifeTimeBodyHtmlMakerTemplate );
        HtmlMaker failUpdateHtmlMaker  = new HtmlMaker( failUpdateHtmlMakerTemplate );
        HtmlMaker templateHtmlMaker    = new HtmlMaker( templateHtmlMakerTemplate );

        response.setContentType( "text/html" );
        RequestParams.setNoCaching( response );

        // Receives the rendered billing body; it is copied into the site template only after
        // bodyHtmlMaker is closed.
        StringBuffer bodyContents = new StringBuffer( 4096 );

        bodyHtmlMaker.reset( bodyContents );

        // Filled by exactly one populate method below. It stays empty if the active branch returns
        // early.
        StringBuffer billingInclude = new StringBuffer( 4096 );

        // Branch order sets precedence. A user flagged both active and trial gets the active page,
        // and anyone matching none of the first four cases is shown the evaluator page.
        if (userStatus.hasActiveStatus()) {

            populateActiveInclude(useritemID, activeBodyHtmlMaker, failUpdateHtmlMaker, billingInclude, hrm, request);

        } else if (userStatus.hasLimitedStatus()) {

            populateLimitedInclude(useritemID, limitedBodyHtmlMaker, billingInclude, hrm);

        } else if (BillingStatusManager.isTrial(userStatus)){

            System.out.println("***Trial status: " + BillingStatusManager.isTrial(userStatus));
            populateTrialInclude(useritemID, trialBodyHtmlMaker, billingInclude);

        }else if (userStatus.hasLorlelinEmpStatus() ||
                  userStatus.hasLifeTimeStatus() ||
                  userStatus.hasVIPStatus() ){

            populateLifeTimeInclude(useritemID, userStatus, lifeTimeBodyHtmlMaker, billingInclude);

        } else {
            //Lorlelin Evaluator or New user
            if (!userStatus.hasLorlelinEvaluatorStatus()) {
                //initilize evaluator status
                userStatus.setLorlelinEvaluatorStatus(true);
                DatabaseAction.updateUserStatus(useritemID, userStatus.getStatus());
            }
            populateEvaluatorInclude(useritemID, evaluatorBodyHtmlMaker, billingInclude);
        }

        // Closing the body maker after its one replacement completes bodyContents before it is
        // read at the end of doGet.
        bodyHtmlMaker.doReplace(billingInclude);
        bodyHtmlMaker.close();

        // The site template writes straight to the response, so its replacements must follow in
        // order: title, focus, menu, then body.
        templateHtmlMaker.reset( response );
        templateHtmlMaker.doReplace( TITLE_STRING );
        WebPageConstants.setFocus( templateHtmlMaker, bodyHtmlMaker );
        StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(12,hrm.getIsLoggedIn(), hrm.getUserItemStatus());
        templateHtmlMaker.doReplace( menuContents.toString() );
        templateHtmlMaker.doReplace( bodyContents.toString() );
        templateHtmlMaker.close();
    }


    /**
     * Fills the active-subscription include. Each doReplace and doSwitchDecision call is made in a
     * fixed sequence, with empty strings filling slots that have nothing to show, so the sequence
     * stays aligned with the template.
     */
    public void populateActiveInclude(int useritemID, HtmlMaker activeBodyHtmlMaker, HtmlMaker failUpdateHtmlMaker, StringBuffer billingInclude,
                                      SessionManager hrm, HttpServletRequest request){

        System.out.println("***Has active status***");
        // -1 means the session has no subscription ID yet, and the last subscription for the user
        // is looked up instead.
        int subscriptionID = hrm.getSessionInt("SubcriptionID", -1);

        if (subscriptionID == -1){
            subscriptionID = UserItemQueries.getLastSubscriptionID(useritemID);
        }

        System.out.println("***subscriptionID: " + subscriptionID);

        UserStatus userStatus = UserItemQueries.getUserStatus(useritemID);
        // A subscription counts as cancelled when it has a non-empty cancellation date; that date
        // is reused below as the expiry date.
        boolean subscriptiuonCancelled = isSubscriptionCancelled(subscriptionID);
        String expiredDate = null;
        if(subscriptiuonCancelled){
            expiredDate = UserItemQueries.getCancellationDate(subscriptionID);
            // If the cancellation date is past according to b.isSubscriptionExpired, the user is
            // moved from active to limited and saved. The method then returns before resetting the
            // maker, so billingInclude stays empty on this request and the limited page appears
            // only on a later one.
            if(b.isSubscriptionExpired(expiredDate)){
                userStatus.setActiveStatus(false);
                userStatus.setLimitedStatus(true);
                DatabaseAction.updateUserStatus(useritemID, userStatus.getStatus());
                return;
            }
        }

        // An empty session value falls back to the profile tied to the current subscription.
        String profileID = hrm.getSessionString("ProfileID", "");

        if (StringFunctions.isEmpty(profileID)){
            profileID  = UserItemQueries.getCurrProfileID(subscriptionID);
        }

        System.out.println("***profileID: " + profileID);

        int billingInfoID = UserItemQueries.getBillingInfoID(subscriptionID);
        // The IDs are cached in the session. The profile ID is stored only when non-empty, so an
        // empty lookup never overwrites an earlier value.
        hrm.setSessionInt("BillingInfoID", billingInfoID);
        hrm.setSessionInt("SubcriptionID", subscriptionID);
        if (!StringFunctions.isEmpty(profileID)){
            hrm.setSessionString("ProfileID", profileID);
        }

        // A missing update parameter defaults to "0", which picks the first switch branch of the
        // include.
        String successfulUpdate = RequestParams.getParameterString(SUCCESSFUL_UPDATE, "0", request);

        activeBodyHtmlMaker.reset(billingInclude);
        activeBodyHtmlMaker.doSwitchDecision(successfulUpdate);

        String failUpdate = RequestParams.getParameterString(FAIL_UPDATE, "", request);

        // The failure text is looked up from the RESULT request attribute, not a parameter. It is
        // present only if it was set on the request before this servlet ran. Both lookups use the
        // same key.
        if(!StringFunctions.isEmpty(failUpdate)){

            StringBuffer failMessage = new StringBuffer();
            failUpdateHtmlMaker.reset(failMessage);
            TransactionResults transactionResults = b.getTransactionResults();
            String failureMessage = transactionResults.getResult(RequestParams.getAttributeString("RESULT", "", request));
            String detailedMessage = transactionResults.getDetailedMessage(RequestParams.getAttributeString("RESULT", "", request));
            failUpdateHtmlMaker.doReplace(failureMessage);
            failUpdateHtmlMaker.doReplace(detailedMessage);
            failUpdateHtmlMaker.close();
            activeBodyHtmlMaker.doReplace(failMessage);
        }
        else{
            // An empty fill keeps the slot count aligned when there is no failure to show.
            activeBodyHtmlMaker.doReplace("");
        }

        String susbcriptionDate = UserItemQueries.getSubscriptionDate(subscriptionID);
        activeBodyHtmlMaker.doReplace(susbcriptionDate + " PST");
        System.out.println("***susbcriptionDate: " + susbcriptionDate);

        // The shown cancel date is looked up by profile ID, while the expiry check above used the
        // cancellation date by subscription ID.
        if(subscriptiuonCancelled){
            System.out.println("***profileID: " + profileID);
            String cancelDate = UserItemQueries.getLastCancelDate(profileID);
            System.out.println("***cancelDate: " + cancelDate);
            activeBodyHtmlMaker.doReplace("<br>Subscription cancelled on " + cancelDate + " PST");
        }else{
            activeBodyHtmlMaker.doReplace("");
        }

        int paymentOptionID = UserItemQueries.getPaymentOptionID(subscriptionID);

        // -1 means the subscription has no payment option, and the option-name slot is left empty.
        if(paymentOptionID != -1){
            activeBodyHtmlMaker.doReplace(UserItemQueries.getOptionName(paymentOptionID));
        }else{
            activeBodyHtmlMaker.doReplace("");
        }
        // Two slots, a label and a date, are both emptied when the subscription is not cancelled.
        if(subscriptiuonCancelled){
            activeBodyHtmlMaker.doReplace("Membership expires on: ");
            activeBodyHtmlMaker.doReplace(expiredDate);
        }else{
            activeBodyHtmlMaker.doReplace("");
            activeBodyHtmlMaker.doReplace("");
        }

        String testAccountSwitch = "0";
        if(userStatus.hasTestAccountStatus()){
            testAccountSwitch = "1";
        }
        activeBodyHtmlMaker.doSwitchDecision(testAccountSwitch);

        // Shows the ID of the subscription's last transaction of type "Sale".
        String purchaseId = UserItemQueries.getLastTransactionId(subscriptionID, "Sale");
        activeBodyHtmlMaker.doReplace(purchaseId);

        activeBodyHtmlMaker.close();
    }


    /**
     * Fills the limited include: a test-account switch, then the subscribe button, in the order
     * the template expects.
     */
    public void populateLimitedInclude(int useritemID, HtmlMaker limitedBodyHtmlMaker, StringBuffer billingInclude, SessionManager hrm){

        System.out.println("***Has limited status***");

        limitedBodyHtmlMaker.reset(billingInclude);

        int subscriptionID = UserItemQueries.getLastSubscriptionID(useritemID);

        UserItemQueries.getBillingInfoID(subscriptionID);
        UserItemQueries.getCancellationDate(subscriptionID);
        String profileID = UserItemQueries.getCurrProfileID(subscriptionID);

        // The profile ID is stored in the session even when the lookup returns nothing.
        hrm.setSessionString("ProfileID", profileID);


        String testAccountSwitch = "0";
        UserStatus userStatus = UserItemQueries.getUserStatus(useritemID);
        if(userStatus.hasTestAccountStatus()){
            testAccountSwitch = "1";
        }
        limitedBodyHtmlMaker.doSwitchDecision(testAccountSwitch);

        populateSubscribeButton(limitedBodyHtmlMaker, useritemID);
        limitedBodyHtmlMaker.close();
    }

    /**
     * Fills the trial include with the trial's expiry date. The expiry time comes from
     * b.getTrialExpireTime, using the signup date and the current status.
     */
    public void populateTrialInclude(int useritemID, HtmlMaker trialBodyHtmlMaker, StringBuffer billingInclude){

        System.out.println("***Has trial status***");

        trialBodyHtmlMaker.reset(billingInclude);

        long signupDate = UserItemQueries.getSignupDate(useritemID);

        UserStatus userStatus = UserItemQueries.getUserStatus(useritemID);

        long trialExpireTime = b.getTrialExpireTime(signupDate, userStatus, useritemID);

        String messageSwitchDeciscion = null;
        // The trial still counts when its expiry time equals the current time. For example, with
        // expiry and now both at 1000 ms, switch "1" with "Trial"/"will expire" is chosen.
        if(trialExpireTime >= System.currentTimeMillis()){
            messageSwitchDeciscion = "1";
            trialBodyHtmlMaker.doReplace("Trial");
            trialBodyHtmlMaker.doReplace("will expire");
        }else{
            messageSwitchDeciscion = "2";
            trialBodyHtmlMaker.doReplace("Basic");
            trialBodyHtmlMaker.doReplace("expired");
            // The status flags are changed only on the local object, which the test-account check
            // below reads.
            userStatus.setLimitedStatus(true);
            userStatus.setTrialStatus(false);
            userStatus.setTrial45Status(false);
            userStatus.setTrial60Status(false);
            userStatus.setTrial90Status(false);
        }

        // The date is formatted as year-month-day in PST whether the trial is running or has
        // expired.
        trialBodyHtmlMaker.doReplace(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", trialExpireTime) +
                                     " PST");

        // The message switch comes after the three replacements above, matching the include's
        // layout.
        trialBodyHtmlMaker.doSwitchDecision(messageSwitchDeciscion);

        String testAccountSwitch = "0";
        if(userStatus.hasTestAccountStatus()){
            testAccountSwitch = "1";
        }

        trialBodyHtmlMaker.doSwitchDecision(testAccountSwitch);

        populateSubscribeButton(trialBodyHtmlMaker, useritemID);
        trialBodyHtmlMaker.close();
    }

    /**
     * Fills the evaluator include with the offer end date from b.getPririTiaPreferredEndDate. The
     * status is re-read here, so it includes any evaluator flag doGet has just saved.
     */
    public void populateEvaluatorInclude(int useritemID, HtmlMaker evaluatorBodyHtmlMaker, StringBuffer billingInclude){

        System.out.println("***Has Lorlelin Evaluator status***");

        evaluatorBodyHtmlMaker.reset(billingInclude);

        long offerExpireTime = b.getPririTiaPreferredEndDate();

        // The "MMMMM" pattern prints the full month name, unlike the numeric dates in the other
        // includes.
        evaluatorBodyHtmlMaker.doReplace(SimpleDateFunctions.getFormattedDate("MMMMM dd, yyyy", "PST", offerExpireTime) +
                                         " PST");
        String testAccountSwitch = "0";
        UserStatus userStatus = UserItemQueries.getUserStatus(useritemID);
        if(userStatus.hasTestAccountStatus()){
            testAccountSwitch = "1";
        }
        evaluatorBodyHtmlMaker.doSwitchDecision(testAccountSwitch);

        populateSubscribeButton(evaluatorBodyHtmlMaker, useritemID);
        evaluatorBodyHtmlMaker.close();
    }

    /**
     * Writes the subscribe switch and link into any include. Callers invoke it after their
     * test-account switch and before close.
     */
    public void populateSubscribeButton(HtmlMaker bodyHtmlMaker, int useritemId){

        String allianceId = UserItemQueries.getUserAllianceID(useritemId);
        String swithDecision = "1";
        // Alliance "AP" selects the second switch branch; every other alliance ID selects the
        // first.
        if (allianceId.equals("AP")) {
            swithDecision = "2";
        }

        bodyHtmlMaker.doSwitchDecision(swithDecision);

        // The console line omits the parameter name that the real link below includes.
        System.out.println("***prcing url: " +
                           Element5Entry.getPricingUrl(allianceId) + "?" + PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(useritemId)));
        // The user ID is DES-encrypted and hex-encoded into the hadditional2 query value on the
        // pricing URL for the user's alliance.
        bodyHtmlMaker.doReplace(Element5Entry.getPricingUrl(allianceId) + "?hadditional2=" + PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(useritemId)));

    }


    /**
     * Uses the status object passed from doGet instead of re-reading it, so the label matches the
     * branch that chose this method.
     */
    public void populateLifeTimeInclude(int useritemID, UserStatus userStatus, HtmlMaker lifeTimeBodyHtmlMaker, StringBuffer billingInclude){

        System.out.println("***Has VIP, LorlelinEmp or LifeTime statuses***");

        lifeTimeBodyHtmlMaker.reset(billingInclude);

        long signupDate = UserItemQueries.getSignupDate(useritemID);
        // Employee takes precedence over VIP, and any other user reaching here is labelled
        // lifetime.
        if(userStatus.hasLorlelinEmpStatus()){

            System.out.println("***Has  LorlelinEmp  statuse***");
            lifeTimeBodyHtmlMaker.doReplace(LORLELIN_EMPLOYEE_MEMBERSHIP);
        }else if(userStatus.hasVIPStatus()){

            lifeTimeBodyHtmlMaker.doReplace(VIP_MEMBERSHIP);
        }else{
            lifeTimeBodyHtmlMaker.doReplace(LIFE_TIME_MEMBERSHIP);
        }
        // The signup date is shown with its time of day, but without the " PST" suffix the other
        // includes add.
        lifeTimeBodyHtmlMaker.doReplace(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", signupDate));

        String testAccountSwitch = "0";
        if(userStatus.hasTestAccountStatus()){
            testAccountSwitch = "1";
        }
        lifeTimeBodyHtmlMaker.doSwitchDecision(testAccountSwitch);

        lifeTimeBodyHtmlMaker.close();
    }


    /**
     * Returns true exactly when the subscription's cancellation date is non-empty by
     * StringFunctions.isEmpty.
     */
    public static boolean isSubscriptionCancelled(int subscriptionID){
        String expiredDate = UserItemQueries.getCancellationDate(subscriptionID);
        if(!StringFunctions.isEmpty(expiredDate)){
            return true;
        }
        return false;
    }
}
