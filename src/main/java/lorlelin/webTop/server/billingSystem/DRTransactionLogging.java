/*
 * Handles a purchase callback. It reads the buyer and order fields from request parameters and
 * decrypts the user item ID. On one manual-commit connection it activates the user, creates or
 * replaces the subscription, adds billing info and one transaction row, then commits. It then
 * streams a success or error license text file, chosen by outcome and alliance ID, back as the
 * response. Only after that reply is flushed does it send the purchase message for new
 * subscriptions and notify the transaction processor. GET and POST follow the same path.
 */
package lorlelin.webTop.server.billingSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

/**
 * All request data lives in local variables of doGet, so concurrent callbacks share only the
 * database and the static logger.
 */
public class DRTransactionLogging extends HttpServlet {
    /**
     * Request parameter names read by doGet; a missing CURRENCY defaults to USD, and every other
     * missing field becomes an empty string.
     */
    public static final String PURCHASE_ID = "PURCHASE_ID";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String REG_NAME = "REG_NAME";
    public static final String ADDITIONAL1 = "ADDITIONAL1";
    public static final String ADDITIONAL2 = "ADDITIONAL2";
    public static final String LASTNAME = "LASTNAME";
    public static final String FIRSTNAME = "FIRSTNAME";
    public static final String EMAIL = "EMAIL";
    public static final String PHONE = "PHONE";
    public static final String STREET = "STREET";
    public static final String CITY = "CITY";
    public static final String FAX = "FAX";
    public static final String ZIP = "ZIP";
    public static final String STATE = "STATE";
    public static final String COUNTRY = "COUNTRY";
    public static final String LANGUAGE_ID = "LANGUAGE_ID";
    public static final String CURRENCY = "CURRENCY";
    public static final String RUNNING_NO = "RUNNING_NO";
    public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
    public static final String TENDER_TYPE = "TENDER_TYPE";
    public static final String ELEMENT5 = "ELEMENT 5";
    private static Log log = LogFactory.getLog(DRTransactionLogging.class);

    public static final String THANK_YOU_EMAIL_TEMPLATE =
        WebPageConstants.getRootTemplateDirectory(1) + "BillingSystem/ThankYou.html";
    public static final String THANK_YOU_FROM_ADDRESS =
        "billing@shop.example";
    public static final String THANK_YOU_FIRSTNAME = "PririTia";
    public static final String THANK_YOU_LASTNAME = "Team";
    public static final String THANK_YOU_SUBJECT = "Thank You";
    /**
     * Half the length of a 32-character ADDITIONAL2 value; when both halves match, doGet keeps
     * only the first 16 characters before decrypting.
     */
    public static final int HADDITION2_LENGTH = 16;

    public DRTransactionLogging() {
    }

    public void init(ServletConfig sc) throws ServletException {
        super.init(sc);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST is routed to doGet, so the callback may use either method with the same parameters.
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //***** gather element 5 row information *****
        String purchaseId = lorlelin.servlet.util.RequestParams.getParameterString(PURCHASE_ID, "", request);
        // Each field is logged with a timestamp formatted in the PST zone as it is read.
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === purchaseId: " + purchaseId);
        String productId = lorlelin.servlet.util.RequestParams.getParameterString(PRODUCT_ID, "", request);
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === productId: " + productId);
        String regName = lorlelin.servlet.util.RequestParams.getParameterString(REG_NAME, "", request);
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === regName: " + regName);
        String buyLinkSource = lorlelin.servlet.util.RequestParams.getParameterString(ADDITIONAL1, "", request);
        String userId = lorlelin.servlet.util.RequestParams.getParameterString(ADDITIONAL2, "", request);
        System.out.println("***userId: " + userId);
        // A 32-character value made of the same 16 characters twice is cut to one copy, so a
        // doubled ID decrypts like a single one; any other length, or halves that differ, passes
        // through unchanged.
        if (userId.length() == 32 && userId.substring(0, HADDITION2_LENGTH).equals(userId.substring(HADDITION2_LENGTH)))
            userId = userId.substring(0, HADDITION2_LENGTH);
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === userId: " + userId);
        String lastname = lorlelin.servlet.util.RequestParams.getParameterString(LASTNAME, "", request);
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === lastname: " + lastname);
        String firstname = lorlelin.servlet.util.RequestParams.getParameterString(FIRSTNAME, "", request);
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === firstname: " + firstname);
        String email = lorlelin.servlet.util.RequestParams.getParameterString(EMAIL, "", request);
        log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + " === DRTransactionLogging === email: " + email);
        String phone = lorlelin.servlet.util.RequestParams.getParameterString(PHONE, "", request);
        log.info("==== DRTransactionLogging***phone: " + phone);
        String fax = lorlelin.servlet.util.RequestParams.getParameterString(FAX, "", request);
        log.info("==== DRTransactionLogging***fax: " + fax);
        String zip = lorlelin.servlet.util.RequestParams.getParameterString(ZIP, "", request);
        log.info("==== DRTransactionLogging***zip: " + zip);
        String street = lorlelin.servlet.util.RequestParams.getParameterString(STREET, "", request);
        System.out.println("==== DRTransactionLogging***street: " + street);
        String city = lorlelin.servlet.util.RequestParams.getParameterString(CITY, "", request);
        System.out.println("==== DRTransactionLogging***city: " + city);
        String state = lorlelin.servlet.util.RequestParams.getParameterString(STATE, "", request);
        System.out.println("==== DRTransactionLogging***state: " + state);
        String country = lorlelin.servlet.util.RequestParams.getParameterString(COUNTRY, "", request);
        log.info("==== DRTransactionLogging***country: " + country);
        String language = lorlelin.servlet.util.RequestParams.getParameterString(LANGUAGE_ID, "", request);
        System.out.println("==== DRTransactionLogging***language: " + language);
        // A missing currency falls back to USD, which then selects the price looked up by
        // getPaymentAmount.
        String currency = lorlelin.servlet.util.RequestParams.getParameterString(CURRENCY, "USD", request);
        System.out.println("==== DRTransactionLogging***currency: " + currency);
        String paymentType = lorlelin.servlet.util.RequestParams.getParameterString(PAYMENT_TYPE, "", request);
        System.out.println("==== DRTransactionLogging***paymentType: " + paymentType);
        String tenderType = lorlelin.servlet.util.RequestParams.getParameterString(TENDER_TYPE, "", request);
        System.out.println("==== DRTransactionLogging***tenderType: " + tenderType);

        //***** start setting the needed variables to update database *****
        BigDecimal amount = null;
        // The result is fixed at approved for every transaction row written here; the -1 values
        // below mean not found or not yet set.
        String result = "approved";
        int paymentOptionId = -1;
        int userItemID = -1;
        UserStatus status = null;
        int subscriptionId = -1;
        int billingInfoId = -1;

        //***** Start getting userItemID *****
        if (!StringFunctions.isEmpty(userId))
            userItemID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString(userId));

        //***** Determine if user is already a PririTia user *****
        boolean userExists = false;
        // Becomes true only after the commit, and together with userExists it selects the success
        // or error license file below.
        boolean updateSuccessful = false;
        // Set when no open subscription exists or the paid option changed; it also decides whether
        // the purchase message is sent after the reply.
        boolean newSubscription = false;
        // Stays null when the user is unknown or when the database work fails before the alliance
        // ID is read.
        String allianceID = null;
        Connection con = null;
        try {
            //***gets a "manual commit" connection***
            con = ConnectionPools.getConnection();

            // Every write below uses this one connection, and none becomes permanent until the
            // commit; for an unknown user all writes are skipped and no commit happens.
            userExists = UserItemQueries.doesUserExist(userItemID,
                                                        con);
            if (userExists) {
                allianceID = UserItemQueries.getUserAllianceID(userItemID);
                //***** Start gathering variable data *****
                if (!StringFunctions.isEmpty(productId)) {
                    // productId must parse as an int; a non-numeric value throws
                    // NumberFormatException, which the SQLException handler below does not catch,
                    // so it leaves doGet.
                    amount = UserItemQueries.getPaymentAmount(
                        Integer.parseInt(productId), currency);
                    System.out.println("==== amount: " + amount);
                    paymentOptionId = UserItemQueries.getPaymentIDFromExternId(
                        Integer.parseInt(productId));
                    System.out.println("==== paymentOptionId: " + paymentOptionId);
                }

                // -1 means the user has no subscription that is not cancelled, which leads to a
                // new subscription below.
                subscriptionId = UserItemQueries.getNonCancelledSubscriptionID(
                    userItemID);
                if (subscriptionId == -1)
                    newSubscription = true;
                else {
                    //check if the paid option currently stored is the same as the paid option that just got paid for.
                    int optionIdFromDB = UserItemQueries.getPaymentOptionID(
                        subscriptionId);
                    // When productId was empty, paymentOptionId is still -1, so any stored option
                    // other than -1 counts as a plan change. Example: subscription 7 is stored
                    // with option 3 and the purchase maps to option 5, so subscription 7 is
                    // cancelled with reason Change plan and a new one is inserted below.
                    if (optionIdFromDB != paymentOptionId) {
                        //Change plan scenario
                        //cancel current subscription and add a new subscription
                        newSubscription = true;
                        DatabaseAction.updateCancellationInfo(
                            subscriptionId,
                            SimpleDateFunctions.
                            getFormattedDate(
                            "yyyy-MM-dd hh:mm:ss", "PST",
                            System.currentTimeMillis()),
                            "Change plan", con);
                    }
                }

                // The new subscription records the ADDITIONAL1 buy-link source, and the message
                // history for that source is marked paid; subscriptionId then refers to the new
                // row for the billing and transaction steps.
                if (newSubscription) {
                    subscriptionId = DatabaseAction.
                        insertUserSubscriptionInfo(userItemID,
                        paymentOptionId, "",
                        "ELEMENT 5",
                        buyLinkSource, con);
                    log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + "***new subscriptionId: " + subscriptionId);

                    MessageManager.
                        updateMessageHistoryTimePaid
                        (buyLinkSource);
                    log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + "***New account***set useritemid: " + userItemID + " to active. SubscriptionID: " + subscriptionId);
                }

                // A purchase makes the user active and clears every trial, limited and evaluator
                // flag before the combined status value is written back.
                status = UserItemQueries.getUserStatus(userItemID,
                                                        con);
                status.setActiveStatus(true);
                status.setTrialStatus(false);
                status.setTrial45Status(false);
                status.setTrial60Status(false);
                status.setTrial90Status(false);
                status.setTrial365Status(false);
                status.setLimitedStatus(false);
                status.setLorlelinEvaluatorStatus(false);
                DatabaseAction.updateUserStatus(
                    userItemID,
                    status.getStatus(), con);

                //***** Billing info *****
                billingInfoId = UserItemQueries.getBillingInfoID(subscriptionId,
                    con);
                if (billingInfoId == -1) {
                    billingInfoId = DatabaseAction.insertBillingInfo(
                        subscriptionId,
                        street, city, state,
                        zip,
                        country, phone, fax,
                        con);
                    log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + "***Insert new billinginfo row billingInfoId: " + billingInfoId);
                }

                //***** Transaction info *****
                //Avoid writing a duplicate transaction row for the same purchase.
                if (!transactionInfoInserted(purchaseId,
                                             subscriptionId, con)) {
                    // Most columns are null. The duplicate check matches on purchase ID and
                    // subscription ID, so a repeated callback for the same purchase inserts no
                    // second row, while the status update above still runs again.
                    DatabaseAction.insertTransactionInfo("Sale",
                                            null,
                                            result, purchaseId,
                                            amount, null,
                                            null,
                                            null, null,
                                            null, null,
                                            null,
                                            null, null,
                                            email, null,
                                            null,
                                            street, city,
                                            zip, tenderType,
                                            regName,
                                            null, null, -1,
                                            paymentType,
                                            subscriptionId,
                                            con);
                }

                // Makes all writes above permanent together; an SQLException thrown earlier skips
                // this commit and goes straight to the handler.
                con.commit();

                updateSuccessful = true;
            } else {
                log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + "==== User does not exists***userItemID: " + userItemID);
            }

            // Reached only when no exception was thrown; on the failure path the catch below
            // closes the connection instead.
            ConnectionPools.closeConnection(con);
        }

        catch (SQLException se) {
            // Any SQLException from the lookups or writes lands here, so the reply uses an error
            // license file.
            updateSuccessful = false;
            ConnectionPools.closeConnectionAndCatchExceptions(con);
            log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST ", System.currentTimeMillis()) + "==== Logging Element 5 transaction data did not go well userItemID: " + userItemID);
            se.printStackTrace();
        }

        String fileName = null;
        log.info("==== userExists: " + userExists +
                           " updateSuccessful: " + updateSuccessful);
        // Success needs both a known user and a completed commit; the alliance ID then chooses
        // between the two success license files.
        if (userExists && updateSuccessful) {
            log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + "==== Logging Element 5 transaction data successful userItemID: " + userItemID);
            if (allianceID.equals("AWDNAS")) {
                fileName = "AWDNASLicense.txt";
            } else {
                fileName = "PririTiaLicense.txt";
            }
        } else {
            log.info("==== "+SimpleDateFunctions.getFormattedDate("yyyy-MM-dd 'at' HH:mm:ss", "PST", System.currentTimeMillis()) + "==== Logging Element 5 transaction data failed userItemID: " + userItemID);
            // allianceID stays null when the user is unknown
            if ("AWDNAS".equals(allianceID)) {
                fileName = "AWDNASLicenseError.txt";
            } else {
                fileName = "PririTiaLicenseError.txt";
            }
        }

        try {
            // The file is resolved from the root template directory. If it cannot be read,
            // readStringBufferFromFile returns null, toString throws, and the generic catch logs
            // it, leaving the response without a body.
            String fileContents = this.readStringBufferFromFile(WebPageConstants.getRootTemplateDirectory(1) + fileName).toString();
            log.info("=== fileContents: " + fileContents);
            byte[] downloadBytes = fileContents.getBytes();
            log.info("=== downloadBytes: " + downloadBytes.toString());
            OutputStream out = response.getOutputStream();
            response.setHeader("Content-Disposition",
                               "inline; filename=" +
                               fileName);

            // Content length is the byte count of the text in the platform default encoding, which
            // matches exactly what is written next.
            response.setContentLength(downloadBytes.length);
            out.write(downloadBytes, 0, downloadBytes.length);
            out.flush();

            log.info("==== " + "Response FLUSHED =======");
        } catch (IOException err) {
            log.info("==== Oops, reply to Element 5 throws an IOException");
            err.printStackTrace();
        } catch (Exception err) {
            log.info("==== Oops, reply to Element 5 throws an Exception");
            err.printStackTrace();
        }

        // Runs whenever the user exists, even if the database work failed, so the alliance ID is
        // read again here instead of reusing the value from the try block.
        if (userExists) {
            allianceID = UserItemQueries.
                getUserAllianceID(userItemID);
            // The purchase message goes only to new or replaced subscriptions outside the matching
            // alliance; a failure is logged with its stack trace and does not stop the
            // notification below.
            if (newSubscription) { //send email when the user exists and it's a new subscription
                System.out.println("***user exist and update successful send email***");
                if (!allianceID.equals("AWDNAS")) {
                    lorlelin.util.b.IntVector tmpList = new
                        lorlelin.util.b.IntVector();
                    tmpList.add(userItemID);
                    try {
                        MessageManager.sendEventDrivenMessages(5, tmpList);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        StringWriter sw =
                            new StringWriter();
                        PrintWriter pw =
                            new PrintWriter(sw);
                        ex.printStackTrace(pw);
                        log.info("==== Oops, send purchase Thank You email throws an Exception: " +
                                           sw.toString());
                    }
                }
            }

            // Called for every known user once the reply has been sent, whatever the outcome of
            // the database work.
            lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(
                userItemID);
        }
    }

    /**
     * Checks whether a transaction row already exists for the purchase and subscription.
     *
     * @param purchaseID String
     * @param subscriptionID int
     * @param con Connection
     * @return boolean
     */
    public boolean transactionInfoInserted(String purchaseID,
                                           int subscriptionID,
                                           Connection con) {
        // Returns true only when at least one row matches both the purchase ID and the
        // subscription ID; any error is swallowed and yields false, so the caller goes on to
        // insert.
        boolean retVal = false;
        String sql =
            "select count(*) from transactioninfo where rpref = ? and subscriptionid = ?";
        try {

            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, purchaseID);
            ps.setInt(2, subscriptionID);
            ResultSet rs = ps.executeQuery();

            if (rs != null) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    if (count > 0) {
                        retVal = true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return retVal;

    }

    /**
     * Looks up the name first as a class path resource, then as a file system path. It returns the
     * text with every line ending as CRLF, or null when neither source opens or reading fails.
     * Example: a two-line file with LF endings becomes a, CRLF, b, CRLF, so a CRLF is added after
     * the last line too.
     */
    public StringBuffer readStringBufferFromFile(String sourceFileName) {
        // Identify an input stream from which we can read the file.
        ClassLoader cl = this.getClass().getClassLoader();
        InputStream in;
        if (cl != null)
            in = cl.getResourceAsStream(sourceFileName);
        else
            in = ClassLoader.getSystemResourceAsStream(sourceFileName);
        if (in == null) {
            // not on the class path: the file in the template folder, where the other templates are read
            try {
                in = new java.io.FileInputStream(sourceFileName);
            } catch (IOException e) {
                System.out.println("HTMLMaker could not load " + sourceFileName);
            }
        }

        // Create a new StringBuffer to hold the contents of the file.
        StringBuffer sourceFileStringBuffer = new StringBuffer(16 * 1024);
        try {
            // If both lookups failed, in is null here; the reader constructor then throws and the
            // catch returns null.
            BufferedReader inFile = new BufferedReader(new InputStreamReader(in));

            String inputLine;
            while ((inputLine = inFile.readLine()) != null) {
                sourceFileStringBuffer.append(inputLine);
                sourceFileStringBuffer.append("\r\n"); // BufferedReader.readLine removes the line terminator
            }
            inFile.close();
        } catch (Exception e) {
            return null;
        }
        return sourceFileStringBuffer;
    }

	/**
	 * The template writes into the buffer passed to reset, and that buffer is returned as text
	 * after the first name and then the last name have been given to doReplace.
	 */
	private static String prepareEmailBody(
		HtmlMaker emailTemplate,
		int userItemID) {

		StringBuffer emailBuffer = new StringBuffer(4096);
		emailTemplate.reset(emailBuffer);
		emailTemplate.doReplace(UserItemQueries.getFirstName(
			userItemID));
		emailTemplate.doReplace(UserItemQueries.getLastName(
			userItemID));
		return emailBuffer.toString();
	}
}
