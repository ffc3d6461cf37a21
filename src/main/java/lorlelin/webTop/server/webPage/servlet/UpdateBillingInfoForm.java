/*
 * Handles the billing-update form posts, routing on the PAGE_ID parameter to the address step or
 * the card step; any other value redirects to the Billing servlet with error=1. The address step
 * validates the posted fields through OrderForm and compares them case-insensitively with the
 * stored billing row. It writes the address only when something differs, then either finishes at
 * Billing or forwards on to UpdateCCI. The card step validates the payment option and card fields,
 * then either replaces the subscription and its recurring profiles (payment option changed) or
 * modifies each existing profile, and finally stores a masked card number. Both steps share the
 * session keys "SubcriptionID" and "BillingInfoID".
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.billingSystem.b;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.webPage.SessionManager;

public class UpdateBillingInfoForm extends HttpServlet {

    /**
     * PAGE_ID values that doGet routes on; any other value, or a missing PAGE_ID, sends the user
     * back to Billing with error=1.
     */
    public static String UPDATE_ADDRESS = "UPDATE_ADDRESS";
    public static String UPDATE_BILLINGINFO = "UPDATE_BILLINGINFO";
    /**
     * Name of the submit-button parameter and its two accepted values: UPDATE finishes after the
     * address step, UPDATE_AND_CONTINUE forwards on to the card form, and processCCI accepts only
     * UPDATE.
     */
    public static String ACTION = "Action";
    public static String UPDATE = "Update";
    public static String UPDATE_AND_CONTINUE = "Update and Continue";
    /**
     * Read as a request parameter by processCCI and as a request attribute by UpdateCCI.
     */
    public static String START_DATE = "START_DATE";

    public void init(ServletConfig config)
        throws ServletException {
        super.init(config);
    }

    /** Process the HTTP Post request */

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // POST and GET are handled identically.
        doGet(request, response);
    }

     public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // A new SessionManager per request gives both steps access to the session values they read
        // and write.
        SessionManager sessionManager = new SessionManager(request);

        // The constant is the receiver of equals, so a missing PAGE_ID (null) simply falls through
        // to the error redirect.
        if ( UPDATE_ADDRESS.equals(request.getParameter("PAGE_ID")) )
            processAddress( sessionManager, request, response);
        else if ( UPDATE_BILLINGINFO.equals(request.getParameter("PAGE_ID")) )
            processCCI( sessionManager, request, response);
        else
            response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
     }

     public void processAddress(SessionManager sessionManager, HttpServletRequest request,  HttpServletResponse response) throws IOException {
        // A missing parameter becomes an empty string, so the null test below is a second guard;
        // any action other than the two update values falls through to a plain redirect to
        // Billing.
        String action = lorlelin.servlet.util.RequestParams.getParameterString(ACTION, "", request);

        if ( action != null && (action.equals( UPDATE) || action.equals( UPDATE_AND_CONTINUE) ) ) {
            String address = lorlelin.servlet.util.RequestParams.getParameterString( "address", "", request);
            String city = lorlelin.servlet.util.RequestParams.getParameterString( "city", "", request);
            String state = lorlelin.servlet.util.RequestParams.getParameterString( "state", "", request);
            String other_region = lorlelin.servlet.util.RequestParams.getParameterString( "other_region", "", request);
            String zip = lorlelin.servlet.util.RequestParams.getParameterString( "zipcode", "", request);
            String country = lorlelin.servlet.util.RequestParams.getParameterString( "country", "", request);
            String other_country = lorlelin.servlet.util.RequestParams.getParameterString( "other_country", "", request);
            String phone = lorlelin.servlet.util.RequestParams.getParameterString( "phone_number", "", request);

            // The raw posted values are validated, before other_region and other_country are
            // folded into state and country.
            boolean errorExist = OrderForm.checkAddressErrors( address, city, state, other_region, zip, country, other_country, phone, request);

            if (errorExist) {
                // On a validation failure the same request, carrying ERROR_EXIST=1 as an
                // attribute, is forwarded back to the address form, and nothing is written to the
                // database.
                RequestDispatcher dispatcher =  getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.UpdateBillingAddress");
                System.out.println("***update address has errors***");
                lorlelin.servlet.util.RequestParams.setAttributeString("ERROR_EXIST", "1", request);
                try {
                    dispatcher.forward(request, response);
                } catch (ServletException se) {
                    se.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                int useritemID = sessionManager.getUserItemID();
                // The subscription ID is cached in the session; when it is absent (-1) it is
                // looked up by user item and stored, so later steps, including processCCI, find it
                // there.
                int subscriptionID = sessionManager.getSessionInt("SubcriptionID", -1);
                if (subscriptionID == -1) {
                    subscriptionID = lorlelin.webTop.server.UserItemQueries.getCurSubscriptionID(useritemID);
                    sessionManager.setSessionInt("SubcriptionID", subscriptionID);
                }

                Connection con = null;
                try {
                    con = ConnectionPools.getConnection();

                    // A non-empty free-text region or country overrides the selected value, e.g.
                    // state "" with other_region "Ontario" stores "Ontario" as the state.
                    if ( !StringFunctions.isEmpty(other_region) ) state = other_region;
                    if ( !StringFunctions.isEmpty(other_country) ) country = other_country;

                    // Without a billing row ID in the session there is nothing to compare, so the
                    // update flag is set at once; with one, the stored fields are read and stay
                    // empty if the lookup returns no row.
                    int billingInfoID = sessionManager.getSessionInt("BillingInfoID", -1);
                    String addressFromDB = "";
                    String cityFromDB = "";
                    String stateFromDB = "";
                    String zipFromDB = "";
                    String countryFromDB = "";
                    String phoneFromDB = "";
                    boolean updateBillingInfo = false;

                    if ( billingInfoID != -1) {
                        Hashtable addressInfo = lorlelin.webTop.server.UserItemQueries.getUserAddressInfo( con, useritemID, billingInfoID);
                        if ( !addressInfo.isEmpty() ) {
                             addressFromDB = (String)addressInfo.get("ADDRESS");
                             cityFromDB = (String)addressInfo.get("CITY");
                             stateFromDB = (String)addressInfo.get("STATE");
                             zipFromDB = (String)addressInfo.get("ZIPCODE");
                             countryFromDB = (String)addressInfo.get("COUNTRY");
                             phoneFromDB = (String)addressInfo.get("PHONENUMBER");
                        }
                    } else {
                        updateBillingInfo = true;
                    }

                    System.out.println("***addressFromDB: "+addressFromDB+" address: "+address);
                    System.out.println("***cityFromDB: "+cityFromDB+" city: "+city);
                    System.out.println("***stateFromDB: "+stateFromDB+" state: "+state);
                    System.out.println("***countryFromDB: "+countryFromDB+" country: "+country);
                    System.out.println("***phoneFromDB: "+phoneFromDB+" phone: "+phone);

                    // Address, city, state and country each force an update when the stored value
                    // is empty or differs ignoring case, so stored "Main St" against posted "MAIN
                    // ST" does not trigger one.
                    if ( StringFunctions.isEmpty(addressFromDB) || ( !StringFunctions.isEmpty(addressFromDB)
                            && !addressFromDB.equalsIgnoreCase(address) )  ) {
                        updateBillingInfo = true;
                    }
                    if ( StringFunctions.isEmpty(cityFromDB ) || ( !StringFunctions.isEmpty(cityFromDB)
                            && !cityFromDB.equalsIgnoreCase(city) ) ) {
                        updateBillingInfo = true;
                    }

                    if ( StringFunctions.isEmpty(stateFromDB) || ( !StringFunctions.isEmpty(stateFromDB)
                            && !stateFromDB.equalsIgnoreCase(state) ) ) {
                        updateBillingInfo = true;
                    }
                    if ( StringFunctions.isEmpty(countryFromDB) || ( !StringFunctions.isEmpty(countryFromDB)
                            && !countryFromDB.equalsIgnoreCase(country) ) ) {
                        updateBillingInfo = true;
                    }

                    // Phone follows a different rule: an empty posted phone never triggers an
                    // update, so a stored number survives when the field is left blank.
                    if ( (StringFunctions.isEmpty(phoneFromDB) &&  !StringFunctions.isEmpty(phone) )
                            || ( !StringFunctions.isEmpty(phoneFromDB)
                            && !StringFunctions.isEmpty(phone) && !phone.equalsIgnoreCase(phoneFromDB) ) ) {
                        updateBillingInfo = true;
                    }

                    // Once any compared field changed, all posted fields, zip included, are
                    // written together on the same connection.
                    if (updateBillingInfo)
                        DatabaseAction.updateBillingAddress( billingInfoID, address, city, state, zip, country, phone, con);
                    
                    // Plain Update ends here: the current profile ID for the cached subscription
                    // goes to b.processRecurModifyTransaction, then the user is redirected to
                    // Billing with update=1. Update and Continue instead forwards the same request
                    // to UpdateCCI, which reads the posted address, city, state and zipcode again.
                    if ( action.equals( UPDATE) ) { 
                        System.out.println("***Update billing address only***");

                        String profileID = lorlelin.webTop.server.UserItemQueries.getCurrProfileID( sessionManager.getSessionInt("SubcriptionID", -1));
                        b.processRecurModifyTransaction( "USD", sessionManager, request, profileID);

                        response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?update=1");
                    } else {
                        System.out.println("***proceed to CC info update***");
                        RequestDispatcher dispatcher =  getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.UpdateCCI");
                        try {
                            dispatcher.forward(request, response);
                        } catch (ServletException se) {
                            se.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    // Commit and release happen only after either branch has run; any Throwable
                    // from the lookups, the write or the forward skips the commit, closes the
                    // connection and redirects with error=1.
                    con.commit();
                    ConnectionPools.closeConnection(con);
                } catch (Throwable e) {
                    e.printStackTrace();
                    ConnectionPools.closeConnectionAndCatchExceptions(con);
                    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
                }
            }
        } else
            response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing");
    }

    public void processCCI(SessionManager sessionManager, HttpServletRequest request,  HttpServletResponse response) throws IOException {
        // START_DATE is read here only for the log line.
        String startDateTransFormat = lorlelin.servlet.util.RequestParams.getParameterString(START_DATE, "", request);
        System.out.println("***startDateTransFormat: "+startDateTransFormat);
        String action = lorlelin.servlet.util.RequestParams.getParameterString(ACTION, "", request);
        System.out.println("***ProcessCCI() action: "+action);

        // Only UPDATE proceeds; any other action is forwarded back to the address form at the
        // bottom of this method.
        if ( action != null && action.equals( UPDATE)) {
            String address = lorlelin.servlet.util.RequestParams.getParameterString( "address", "", request);
            String city = lorlelin.servlet.util.RequestParams.getParameterString( "city", "", request);
            String state = lorlelin.servlet.util.RequestParams.getParameterString( "state", "", request);
            // other_region and other_country are read but not kept, so this step stores state and
            // country exactly as posted.
            lorlelin.servlet.util.RequestParams.getParameterString( "other_region", "", request);
            String zip = lorlelin.servlet.util.RequestParams.getParameterString( "zipcode", "", request);
            String country = lorlelin.servlet.util.RequestParams.getParameterString( "country", "", request);
            lorlelin.servlet.util.RequestParams.getParameterString( "other_country", "", request);
            String phone = lorlelin.servlet.util.RequestParams.getParameterString( "phone_number", "", request);
            String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString( "payment_option_id", "", request );
            String ccType= lorlelin.servlet.util.RequestParams.getParameterString( "cc_type", "" , request);
            String ccNum = lorlelin.servlet.util.RequestParams.getParameterString( "cc_num", "", request  );
            String ccExpireMonth = lorlelin.servlet.util.RequestParams.getParameterString( "exp_month", "", request );
            String ccExpireYear = lorlelin.servlet.util.RequestParams.getParameterString( "exp_year", "", request  );
            String nameOnCard = lorlelin.servlet.util.RequestParams.getParameterString( "name_on_card", "", request  );
            String cvv = lorlelin.servlet.util.RequestParams.getParameterString( "cvv_value", "" , request );

            // Card fields are checked only when the payment option passes, so at most one group of
            // errors is reported per submission.
            boolean errorExist = OrderForm.checkPaymentOptionErrors( paymentOptionID, request);
            if ( !errorExist) errorExist = OrderForm.checkCCIErrors( ccType, ccNum, ccExpireMonth, ccExpireYear, nameOnCard, cvv, request );

            if (errorExist) {
            // Errors forward to OrderFormAddress with ERROR_EXIST=1, not back to the card form.
            RequestDispatcher dispatcher =  getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.OrderFormAddress");
                System.out.println("***order form checkout has errors***");
                lorlelin.servlet.util.RequestParams.setAttributeString("ERROR_EXIST", "1", request);
                try {
                    dispatcher.forward(request, response);
                } catch (ServletException se) {
                    se.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                int useritemID = sessionManager.getUserItemID();
                int subscriptionID = sessionManager.getSessionInt("SubcriptionID", -1);
                int billingInfoID = sessionManager.getSessionInt("BillingInfoID", -1);
                
                // Both IDs must already be cached in the session; if either is missing the user
                // goes back to Billing with error=1 before any database work.
                if ( subscriptionID == -1 || billingInfoID == -1 ) {
                    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
                    return;
                }

                int paymentOptionIDInDB = lorlelin.webTop.server.UserItemQueries.getPaymentOptionID(subscriptionID);
                boolean newSubscription = false;
                // A payment option different from the one stored for the subscription means a new
                // subscription, e.g. stored 3 against posted "5" sets newSubscription.
                if (paymentOptionIDInDB != Integer.parseInt(paymentOptionID) )
                    newSubscription = true;
                
                System.out.println("***subscriptionID: "+subscriptionID);

                int newSubscriptionID = -1;
                // Starts as the profile ID cached in the session and is replaced by PROFILEID from
                // the results when a new subscription is created.
                String recurProfileID = sessionManager.getSessionString("ProfileID", "");
                Vector results = null;
                Hashtable resultFields = null;
                
                Connection con = null;
                try {
                    con = ConnectionPools.getConnection();
                    String email = lorlelin.webTop.server.UserItemQueries.getEmail(useritemID);

                    // New payment option: every profile ID of the old subscription is passed to
                    // b.processRecurCancelTransaction, then b.processRecurAddTransaction is called
                    // with a start time taken from b.getNextBillingDate.
                    if ( newSubscription ) {
                        System.out.println("***new subscription***");

                        String startDate = b.getNextBillingDate(sessionManager, request);
                        System.out.println("***startDate of new profile: "+startDate);

                        /** cancel the old recurring profiles */
                        Vector profileIDs = lorlelin.webTop.server.UserItemQueries.getAllProfileIDs( subscriptionID);
                        if (profileIDs != null) {
                            for (int i=0; i < profileIDs.size(); i++) {
                                String oldProfileID = (String)profileIDs.get(i);
                                b.processRecurCancelTransaction( "USD", oldProfileID, sessionManager, request );
                            }
                        }

                        /** new subscription info*/
                        long startTime = b.getDateInMilliSecond(startDate);
                        results =  b.processRecurAddTransaction( "USD", startTime, sessionManager, request);

                        // When results come back, a new subscription row is inserted and both the
                        // session's SubcriptionID and the local subscriptionID switch to it, so
                        // the profile, billing row and log entries below attach to the new
                        // subscription.
                        if (results != null) {
                            resultFields = (Hashtable)results.get(0);
                            recurProfileID = (String)resultFields.get("PROFILEID");

                            /** insert new subscription */
                            newSubscriptionID = DatabaseAction.insertUserSubscriptionInfo( useritemID , Integer.parseInt(paymentOptionID), "", b.VERISIGN, "", con);
                            System.out.println("***newSubscriptionID: "+newSubscriptionID);
                            sessionManager.setSessionInt("SubcriptionID", newSubscriptionID);
                            subscriptionID = newSubscriptionID; // reassign it
                            
                            /** insert new profile info */
                            b.insertNewProfileInfo(resultFields, paymentOptionID, "", sessionManager, con);

                            /** insert new billing address */
                            int newBillingInfoID = DatabaseAction.insertBillingInfo( subscriptionID, address, city, state, zip, country, phone, "" ,con);
                            // The new billing row gets the posted address, and its ID replaces
                            // BillingInfoID so the card details written at the end go to this row,
                            // not the old one.
                            billingInfoID = newBillingInfoID;
                            sessionManager.setSessionInt( "BillingInfoID", newBillingInfoID );


                            // A second entry in results gets its own profile record and a
                            // transaction log entry under the new subscription.
                            if (results.size() > 1) {  /** a second result is returned */

                                Hashtable resultFields2 = (Hashtable)results.get(1);
                                recurProfileID = (String)resultFields.get("PROFILEID");
                                b.getDBFormatDate((String)resultFields.get("START"));

                                /** insert profile info of the second result */
                                b.insertNewProfileInfo(resultFields2, paymentOptionID, "", sessionManager, con);

                                b.logTransactionResults(subscriptionID, "R", "A", resultFields2,
                                    email, con, address, city, zip, ccType, nameOnCard, ccNum, ccExpireMonth+"/"+ccExpireYear);
                            }
                            // This commit covers the inserts; when results is null nothing is
                            // inserted and subscriptionID and billingInfoID keep their old values.
                            con.commit();
                        }
                    } else { // just come back to update credit card info, not change payment option
                        /** get old profileID and modify them with new CCI */
                        Vector profileIDs = lorlelin.webTop.server.UserItemQueries.getAllProfileIDs( subscriptionID);
                        if (profileIDs != null) {
                            for (int i=0; i < profileIDs.size(); i++) {
                                String profId = (String)profileIDs.get(i);
                                resultFields = b.processRecurModifyTransaction( "USD", sessionManager, request, profId);
                                b.logTransactionResults(subscriptionID, "R", "A", resultFields,
                                    email, con, address, city, zip, ccType, nameOnCard, ccNum, ccExpireMonth+"/"+ccExpireYear);
                            }
                        }
                    }
                    
                    /** update payment info */
                    StringBuffer recordedCCNum = new StringBuffer("XXXX-XXXX-XXXX-");
                    // Only the characters from index 12 on are kept behind a fixed mask, e.g.
                    // "1234567812345678" is stored as "XXXX-XXXX-XXXX-5678", on whichever billing
                    // row billingInfoID now names.
                    recordedCCNum.append( ccNum.substring(12));
                    DatabaseAction.updateBillingInfo( billingInfoID, nameOnCard, ccExpireMonth, ccExpireYear, ccType, recordedCCNum.toString(), con);
                    con.commit();
                    ConnectionPools.closeConnection(con);
                } catch (Throwable e) {
                    // On any failure the connection is closed without a further commit and the
                    // method returns before the result check and forward.
                    ConnectionPools.closeConnectionAndCatchExceptions(con);
                    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
                    return;
                }

                // The RESULT field of the last result fields decides the message: 0 sets update=1
                // as a request attribute, anything else sets fail_update=1, and both cases forward
                // to Billing.
                if ( Integer.parseInt((String)resultFields.get("RESULT")) == 0)
                    lorlelin.servlet.util.RequestParams.setAttributeString("update", "1", request);
                else
                    lorlelin.servlet.util.RequestParams.setAttributeString("fail_update", "1", request);

                RequestDispatcher dispatcher =  getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.Billing");
                try {
                    dispatcher.forward(request, response);
                } catch (ServletException se) {
                    se.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

            }
        } else {
            // Any action other than Update returns to the address form.
            RequestDispatcher dispatcher =  getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.UpdateBillingAddress");
            try {
                dispatcher.forward(request, response);
            } catch (ServletException se) {
                se.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

}
