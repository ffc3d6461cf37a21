/*
 * Handles a Struts search request over user records. It reads date ranges, filters and column
 * choices from request parameters, saves them to the session and copies them into new filter
 * beans. It then gets one QueryResults per table from bean managers and merges them per user into
 * one result set. execute fixes the order of calls: loadResultsBean must fill the beans before
 * processQueriesAndResults builds managers from them. That method picks a main set from the action
 * and the two date range types, then calls simpleMergeTableResults or mergeTableResults, which
 * edit the passed maps in place and leave field copying to copyUserData, keyed by a table ID.
 * Settings persist between requests through SessionManager, written by loadResultsBean and read by
 * loadResultsBeanFromSession, and the final SearchResults goes to both the request and the
 * session.
 */
package lorlelin.marketingSystem.a;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.marketingSystem.beanManagers.QueryResults;
import lorlelin.marketingSystem.c.DisplayFieldsBean;
import lorlelin.marketingSystem.c.UserRequestFilterBean;
import lorlelin.marketingSystem.c.UserItemReferralFilterBean;
import lorlelin.marketingSystem.c.NodeFilterBean;
import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.SearchResults;
import lorlelin.marketingSystem.c.TransactionInfoFilterBean;
import lorlelin.marketingSystem.c.SubscriptionFilterBean;
import lorlelin.marketingSystem.c.x;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;

/**
 * This class accepts criteria from administrators to find users or sort through users
 */
public class b extends Action{

    /**
     * Table IDs choose which field group copyUserData copies. processQueriesAndResults passes the
     * last four as tableID to the merge helpers. USERITEM_REFERRAL_TABLE_ID has no case in
     * copyUserData, so passing it copies nothing and returns the target unchanged.
     */
    public final static int USERITEM_REFERRAL_TABLE_ID = 1;
    public final static int NODE_TABLE_ID = 2;
    public final static int SUBSCRIPTION_TABLE_ID = 3;
    public final static int TRANSACTION_TABLE_ID = 4;
    public final static int USERREQUEST_TABLE_ID = 5;

    /**
     * Values for setAction. loadResultsBean picks START_SEARCH_1 when submit1 is non-empty by
     * StringFunctions.isEmpty, and START_SEARCH_2 otherwise. A request carrying neither submit
     * button therefore counts as the second search. processQueriesAndResults compares these with
     * equals against getAction().
     */
    public final static String START_SEARCH_1 = "StartSearch1";
    public final static String START_SEARCH_2 = "StartSearch2";

    /**
     * Runs one search. It returns "failure" at once if an earlier step left an "errors" request
     * attribute. Otherwise it fills new beans from the request, runs the queries and merge, and
     * forwards to "csv" or "success". Exceptions thrown while loading parameters are not caught
     * here and leave execute. Those from the query and merge step are printed and end in
     * "failure", because the result stays null.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        SearchResults resultsBean = null;

        x signupTrackingBean = null;
        UserItemReferralFilterBean userItemReferralFilterBean = null;
        NodeFilterBean nodeFilterBean = null;
        SubscriptionFilterBean subscriptionFilterBean = null;
        TransactionInfoFilterBean transactionInfoFilterBean = null;
        UserRequestFilterBean userRequestFilterBean = null;
        DisplayFieldsBean displayFieldsBean = null;

        ActionErrors errors = null;

        // Any non-null "errors" attribute ends the action before the session or any bean is
        // touched, so the settings of the previous search stay in the session as they were.
        if(request.getAttribute("errors") != null){
            errors = (ActionErrors) request.getAttribute("errors");
            return mapping.findForward("failure");
        }

        // All session reads and writes below go through this one SessionManager built from the
        // request. The same instance is handed to both loadResultsBean and
        // processQueriesAndResults.
        lorlelin.webTop.server.webPage.SessionManager beanManager = new lorlelin.webTop.server.webPage.SessionManager(request);
        // Each request gets new, empty beans. loadResultsBean fills them and
        // processQueriesAndResults hands them to the bean managers, so filter values carry over
        // between requests only through what loadResultsBean reads back from the session, such as
        // selectedGenerations.
        userItemReferralFilterBean = new UserItemReferralFilterBean();
        nodeFilterBean = new NodeFilterBean();
        subscriptionFilterBean = new SubscriptionFilterBean();
        transactionInfoFilterBean = new TransactionInfoFilterBean();
        userRequestFilterBean = new UserRequestFilterBean();
        displayFieldsBean = new DisplayFieldsBean();
        signupTrackingBean = new x();

        // Must run before processQueriesAndResults, because the bean managers read their filters
        // and the action and range types from these beans. resultsBean is still null here and this
        // call cannot assign it, since Java passes the reference by value.
        loadResultsBean(signupTrackingBean, resultsBean, userItemReferralFilterBean, nodeFilterBean,
                subscriptionFilterBean, transactionInfoFilterBean, userRequestFilterBean, displayFieldsBean,
                beanManager, request);

        // Only the query and merge step is guarded. Any Throwable, Errors included, is printed and
        // swallowed, which leaves resultsBean null so the request goes to "failure" just below.
        try{
            resultsBean = processQueriesAndResults(signupTrackingBean, resultsBean, userItemReferralFilterBean,
                    nodeFilterBean, subscriptionFilterBean, transactionInfoFilterBean, userRequestFilterBean, displayFieldsBean,
                    beanManager);

        }catch (Throwable t){
            t.printStackTrace();
        }

        // No results: the range types matched no case, or a query failed. Back to the search form.
        if(resultsBean == null){
            return mapping.findForward("failure");
        }

        System.out.println("***resultsBean: " + resultsBean);

        // The view reads the result under this name. The same object is also in the session under
        // "SignupTrackingResultsBean", put there inside processQueriesAndResults.
        request.setAttribute("varSignupTrackingResultsBean", resultsBean);

        // Carries only the results' distinct-users flag into the request under
        // "varSignupTrackingUpdateBean". No other value is set on it here.
        lorlelin.marketingSystem.c.a_2 updateBean = new lorlelin.marketingSystem.c.a_2();
        updateBean.setDisplayDistinctUsers(resultsBean.getDisplayDistinctUsers());
        request.setAttribute("varSignupTrackingUpdateBean", updateBean);

        // The forward is chosen from searchButton1Type alone, whichever search ran.
        // loadResultsBean falls back to 1 for that type when the parameter is absent.
        if(signupTrackingBean.getSearchButton1Type() == x.EXPORT_TO_CSV){
            return mapping.findForward("csv");
        }
        else{
            return mapping.findForward("success");
        }

    }

    /**
     * Runs all five table queries and picks one result set as the main set, based on the action
     * and the two date range types. It then merges the other tables' fields into that set. Only
     * users present in the main set reach the results bean, and rows that exist only in another
     * table are dropped. The results bean is also stored in the session under
     * "SignupTrackingResultsBean". Gives null, and stores nothing, when the action and range types
     * match no case.
     */
    public static SearchResults processQueriesAndResults(x signupTrackingBean,
        SearchResults resultsBean,
        UserItemReferralFilterBean userItemReferralFilterBean, NodeFilterBean nodeFilterBean,
        SubscriptionFilterBean subscriptionFilterBean, TransactionInfoFilterBean transactionInfoFilterBean, UserRequestFilterBean userRequestFilterBean, DisplayFieldsBean displayFieldsBean,
        lorlelin.webTop.server.webPage.SessionManager beanManager) {

        System.out.println("***processQueriesAndResults()***");

        // Every later manager is given the user/referral manager, and the transaction manager is
        // also given the subscription manager. The construction order follows those dependencies,
        // so a new manager must be built after any manager it is handed.
        lorlelin.marketingSystem.beanManagers.UserReferralBeanManager userItemReferralBeanManager = new lorlelin.marketingSystem.beanManagers.UserReferralBeanManager(userItemReferralFilterBean, displayFieldsBean, signupTrackingBean);
        lorlelin.marketingSystem.beanManagers.NodeBeanManager nodeBeanManager = new lorlelin.marketingSystem.beanManagers.NodeBeanManager(userItemReferralBeanManager, nodeFilterBean, displayFieldsBean);
        lorlelin.marketingSystem.beanManagers.SubscriptionBeanManager subscriptionBeanManager = new lorlelin.marketingSystem.beanManagers.SubscriptionBeanManager(userItemReferralBeanManager, subscriptionFilterBean, displayFieldsBean, signupTrackingBean);
        lorlelin.marketingSystem.beanManagers.TransactionInfoBeanManager transactionInfoBeanManager = new lorlelin.marketingSystem.beanManagers.TransactionInfoBeanManager(userItemReferralBeanManager, subscriptionBeanManager,
                transactionInfoFilterBean, displayFieldsBean, signupTrackingBean);
        lorlelin.marketingSystem.beanManagers.UserRequestBeanManager userRequestBeanManager = new lorlelin.marketingSystem.beanManagers.UserRequestBeanManager(userItemReferralBeanManager, userRequestFilterBean, displayFieldsBean, signupTrackingBean);

        // All five getQueryResults calls run before a branch is chosen, whatever the action and
        // range types. Each branch then uses some of these sets and ignores the rest.
        QueryResults userItemReferralResults = userItemReferralBeanManager.getQueryResults();
        QueryResults nodeResults = nodeBeanManager.getQueryResults();
        QueryResults subscriptionResults = subscriptionBeanManager.getQueryResults();
        QueryResults transactionResults = transactionInfoBeanManager.getQueryResults();
        QueryResults userRequestResults = userRequestBeanManager.getQueryResults();

        // Stays null unless one branch below assigns it. It is then the same object as one of the
        // five sets, so the merges change that set directly.
        QueryResults mainResults = null;


        //1. dateRange1type == 1
        //2. dateRange1type == 3
        //3. dateRange1type == 1, dateRange2type == 3
        //4. dateRange1type == 1, dateRange2type == 6 - 10
        //5. dateRange1type == 3, dateRange2type == 5
        //6. dateRange1type == 3, dateRange2type == 4

        if(signupTrackingBean.getDateRange1Type() == x.SIGNUP_DATE_TYPE && START_SEARCH_1.equals(signupTrackingBean.getAction())){//case 1, signup date
            // Case 1 keeps userItemReferralResults as the main set. It uses
            // simpleMergeTableResults, which casts every value to RowData, so both sides must be in
            // one-row-per-user form. Merge order matters here. User request and transaction both
            // write the tracking timestamp, and transaction runs last, so its value wins for users
            // in both. Subscription runs after user request, so its trackingRowCount wins.
            System.out.println("***Action 1 signup" +
                    "date***");
            mainResults = userItemReferralResults;
            //copy node
            System.out.println("***copy node results***");
            // simpleMergeTableResults neither reads nor writes isDistinctUser. After case 1 the
            // main set therefore keeps the flag that userItemReferralResults came with, even
            // though other tables' fields are copied into it.
            simpleMergeTableResults(nodeResults, mainResults, NODE_TABLE_ID);
            //copy user request
            System.out.println("***copy user request results***");
            simpleMergeTableResults(userRequestResults, mainResults, USERREQUEST_TABLE_ID);
            //copy subscription
            System.out.println("***copy Subscription results***");
            simpleMergeTableResults(subscriptionResults, mainResults, SUBSCRIPTION_TABLE_ID);
            //copy transaction
            System.out.println("***copy transactionInfo results***");

            simpleMergeTableResults(transactionResults, mainResults, TRANSACTION_TABLE_ID);

        }
        else if((signupTrackingBean.getDateRange1Type() == x.SUBSCRIPTION_DATE_TYPE
                && START_SEARCH_1.equals(signupTrackingBean.getAction()))
                || (START_SEARCH_2.equals(signupTrackingBean.getAction()) &&
                signupTrackingBean.getDateRange1Type() == x.SIGNUP_DATE_TYPE &&
                        signupTrackingBean.getDateRange2Type() == x.SUBSCRIPTION_DATE_TYPE)
                || (START_SEARCH_2.equals(signupTrackingBean.getAction()) && //proceed subscription results
                signupTrackingBean.getDateRange1Type() == x.SUBSCRIPTION_DATE_TYPE &&
                signupTrackingBean.getDateRange2Type() == x.CANCELLATION_EFFECTIVE_DATE_TYPE)){//cases 2 & 3 & 6
                // Cases 2, 3 and 6 share the subscription set as the main set. They use
                // mergeTableResults, which accepts one-row or many-rows-per-user data on either
                // side. The user/referral set is not merged into the main set in this branch.
                System.out.println("***Action 1 subscription date or Action 2 signupdate vs subscription date or" +
                        " Action 2 subscription date vs cancellation date");
                //copy subscription
                mainResults = subscriptionResults;
                //copy node
                mergeTableResults(nodeResults, mainResults, NODE_TABLE_ID);
                //copy transaction
                mergeTableResults(transactionResults, mainResults, TRANSACTION_TABLE_ID);
                //copy user request
                System.out.println("***copied transaction results ***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
                // User request is merged after transaction, and both copy the tracking timestamp,
                // so for a user present in both the user request value is the one kept. Its
                // trackingRowCount also replaces the subscription set's own count.
                mergeTableResults(userRequestResults, mainResults, USERREQUEST_TABLE_ID);
        }
        //case 4
        else if(START_SEARCH_2.equals(signupTrackingBean.getAction()) && signupTrackingBean.getDateRange1Type() == x.SIGNUP_DATE_TYPE &&
                signupTrackingBean.getDateRange2Type() >= 6){//signup date vs tracking
            // Any dateRange2Type of 6 or above reaches here, with no upper limit checked. The user
            // request set is the main set, and subscription then transaction are merged into it.
            // For users found in those sets, transaction's tracking timestamp replaces the user
            // request one, and subscription's trackingRowCount replaces the user request count.
            System.out.println("***Action 2 signup" +
                    "date vs tarcking***");
            //copy user request results
            mainResults = userRequestResults;
            System.out.println("***user request results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
            //copy node
            mergeTableResults(nodeResults, mainResults, NODE_TABLE_ID);
            System.out.println("***copied node results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
            //copy subscription
            mergeTableResults(subscriptionResults, mainResults, SUBSCRIPTION_TABLE_ID);
            System.out.println("***copied subscription results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
            //copy transaction
            mergeTableResults(transactionResults, mainResults, TRANSACTION_TABLE_ID);
            System.out.println("***copied transaction results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
        }
        //case 5
        else if(START_SEARCH_2.equals(signupTrackingBean.getAction()) && signupTrackingBean.getDateRange1Type() == x.SUBSCRIPTION_DATE_TYPE &&
                signupTrackingBean.getDateRange2Type() == x.PAYMENT_TRANSACTION_DATE_TYPE){//subscription date vs payment transaction date
            // The transaction set is the main set. Node and then user request are merged into it,
            // so the user request tracking timestamp replaces the transaction one for users in
            // both. Subscription and user/referral fields are not merged in this case.
            System.out.println("***Action 2 subscription date" +
                    " vs payment transaction date***");
            //copy transaction results
            mainResults = transactionResults;
            System.out.println("***transaction results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
            //copy node
            mergeTableResults(nodeResults, mainResults, NODE_TABLE_ID);
            System.out.println("***copied node results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
            //copy user request
            mergeTableResults(userRequestResults, mainResults, USERREQUEST_TABLE_ID);
            System.out.println("***copied user request results***display data count: " + mainResults.getDisplayRowData().size() +
                                    " results size: " + mainResults.getResults().size());
        }

        // A combination that matched none of the branches above has no main set, and so no
        // results. Examples are the second search with the default dateRange2Type of -1, or a
        // dateRange1Type other than 1 or 3.
        if(mainResults == null){
            // Returning before the SearchResults is built also leaves any
            // "SignupTrackingResultsBean" session entry from an earlier search in place.
            return null;
        }

        System.out.println("***all other cases instantiate results bean***" +
                "row count: " + mainResults.getTotalRowCount());

        // Built from the main set's display row data, distinct-users row data and user ID map, not
        // from getResults directly. It also takes the value of RowIdComparator.getId(), the
        // display fields, the excludeTestAccounts setting and the search bean.
        resultsBean = new SearchResults(
                                mainResults.getDisplayRowData(), mainResults.getDisplayDistinctUsersRowData(),
                                mainResults.getUserIDRowDataMap(), lorlelin.marketingSystem.b.RowIdComparator.getId(), displayFieldsBean,
                                userItemReferralFilterBean.getExcludeTestAccounts(), signupTrackingBean);

        // Kept in the session so later requests can reach the latest results. Each successful
        // search overwrites it.
        beanManager.setSessionObject("SignupTrackingResultsBean", resultsBean);

        return resultsBean;
    }

    /**
     * simply replace the existing user row data with new row data
     * @param tableResults
     * @param mainResults
     * @param tableID
     */
    public static void simpleMergeTableResults(QueryResults tableResults, QueryResults mainResults, int tableID){


        // Expects one RowData per user on both sides. Example: source {7: rowA} and main {7: rowM,
        // 9: rowN}. rowM receives rowA's fields for tableID, rowN stays as it was, and a source
        // user 8 that is absent from main is skipped.
        System.out.println("***Enter simpleMergeTableResults***");

        // A null QueryResults or a null result map on either side makes the call a no-op, not an
        // error.
        if(tableResults == null || mainResults == null){
            return;
        }

        if(tableResults.getResults() == null || mainResults.getResults() == null){
            return;
        }

        // An empty source map also returns early. size() is never negative, so the <= check acts
        // as == 0.
        if(tableResults.getResults().size() <= 0){
            return;//skip if there's no result from tableResultBean
        }
        else{
            System.out.println("***start processing***");
        }

        HashMap copiedResults = tableResults.getResults();
        HashMap targetResults = mainResults.getResults();

        RowData copiedUserRowData = null;
        RowData targetUserRowData = null;

        Long userItemIDObject = null;
        // Iterates the source table's user IDs, not the main set's. Users missing from the main
        // set are ignored, and main users without a source row keep their values. Keys must be
        // Long and values RowData.
        Set userItemIDSet = copiedResults.keySet();
        Iterator it = userItemIDSet.iterator();

        while(it.hasNext()){
            userItemIDObject = (Long)it.next();

            if(targetResults.get(userItemIDObject) != null){

                //assuming only one row for each accountID

                targetUserRowData = (RowData) targetResults.get(userItemIDObject);
                copiedUserRowData = (RowData) copiedResults.get(userItemIDObject);

                // copyUserData writes into the main RowData object itself and returns it. The put
                // therefore stores the same object back under its own key and leaves the map's
                // size unchanged.
                targetUserRowData = copyUserData(copiedUserRowData, targetUserRowData, tableID);

                targetResults.put(userItemIDObject, targetUserRowData);

            }
        }

        // The map was edited in place, so this hands mainResults the same map object it already
        // held.
        mainResults.setResults(targetResults);
    }

    /**
     * 1. if any row data in the mainTableResults is null, skip the row
     * 2. if the table results from tableResultsBean is null, remove the row
     * 3. otherwise merge the data from tableResultsBean
     * @param copiedResults
     * @param mainResults
     * @param tableID
     */
    public static void mergeTableResults(QueryResults copiedResults,
                                           QueryResults mainResults,
                                           int tableID){

        // Picks one of four shape pairs for each user: both sides single-row, main single with a
        // multi-row source, main multi-row with a single-row source, or both multi-row. Example
        // for both multi-row: main user 7 has {1: m1, 2: m2} and source user 7 has {2: s2}. The
        // result is {1: m1, 2: m2 with s2's fields}. If the source has no user 7, user 7 ends with
        // an empty row map.
        System.out.println("***Enter mergeTableResults() tableID: " + tableID);

        // These early returns leave the main set fully untouched, its isDistinctUser flag
        // included. They apply when either side or its map is null, or when the source map is
        // empty.
        if(mainResults == null || copiedResults == null){
            return;
        }

        if(mainResults.getResults() == null || copiedResults.getResults() == null){
            return;
        }

        if(copiedResults.getResults().size() <= 0){
            return;//skip if there's no result from tableResultBean
        }

        HashMap targetData = mainResults.getResults();
        HashMap copiedData = copiedResults.getResults();

        RowData copiedUserRowData = null;
        HashMap copiedSingleUserRows = null;

        RowData targetUserRowData = null;
        HashMap targetSingleUserRows = null;

        Long userItemIDObject = null;
        // Iterates the main set's user IDs and only ever puts back keys that already exist. That
        // changes values, not the map's structure, so the HashMap iterator does not throw
        // ConcurrentModificationException. In distinct form each value is a RowData. Otherwise each
        // value is a HashMap from an Integer row key to a RowData.
        Set userItemIDSet = targetData.keySet();
        Iterator it = userItemIDSet.iterator();

        // Written to mainResults after the loop. It becomes true only when the main set is
        // single-row and the source is single-row for at least one user whose main value is
        // non-null. Every other path leaves it false.
        boolean isDistinctUser = false;

        //copied data exists in target data
        while(it.hasNext()){
            userItemIDObject = (Long)it.next();

            //there's a possibility that there's not node or transaction info for the copied userItemID
            if(mainResults.getIsDistinctUser() && targetData.get(userItemIDObject) != null){//target data contains distinct userItemIDs only

                //assuming only one row for each accountID
                targetUserRowData = (RowData) targetData.get(userItemIDObject);

                // Both sides distinct: one RowData per user is merged field by field. A user missing
                // from the source keeps its main values.
                if(copiedResults.getIsDistinctUser() ){//copied results contain distinct userItemIDs
                    if(copiedData.get(userItemIDObject) != null){//copied data contains the user row data

                        copiedUserRowData = (RowData) copiedData.get(userItemIDObject);
                        targetUserRowData = copyUserData(copiedUserRowData, targetUserRowData, tableID);

                        targetData.put(userItemIDObject, targetUserRowData);
                    }
                    // Set for each user reaching this branch, whether or not the source had that
                    // user. A main set that stays single-row is therefore flagged that way after
                    // the loop.
                    isDistinctUser = true;
                }
                else{//copied results contain multiple rows of data per userItemID

                    // Main distinct, source multi-row: the user's single RowData is replaced by a new
                    // map keyed like the source rows. Each row comes from merging one source row
                    // into its own copy of the main RowData. The value changes shape from RowData to
                    // HashMap, which is why this path leaves the flag unset.
                    if(copiedData.get(userItemIDObject) != null){

                        // Cast to HashMap because a multi-row source stores each user's rows as a
                        // map from an Integer row key to a RowData.
                        copiedSingleUserRows = (HashMap) copiedData.get(userItemIDObject);

                        // The new inner map takes the source's row keys. The main user therefore
                        // ends with one row per non-null source row. Example: source rows {3: s3,
                        // 5: s5} for user 7 turn main user 7 into {3: m plus s3 fields, 5: m plus
                        // s5 fields}.
                        targetSingleUserRows = new HashMap();

                        Set keys = copiedSingleUserRows.keySet();
                        Iterator i = null;
                        Integer keyObj = null;
                        if(keys != null){
                            i = keys.iterator();
                            while(i.hasNext()){
                                keyObj = (Integer)i.next();
                                if(copiedSingleUserRows.get(keyObj) != null){

                                    copiedUserRowData = (RowData) copiedSingleUserRows.get(keyObj);
                                    // Each pass clones targetUserRowData, which after the first
                                    // pass holds the previous row's merged copy rather than the
                                    // original. copyUserData overwrites the same fields for a
                                    // given tableID every time, so each new row still ends with
                                    // its own source row's values on top of the main fields.
                                    targetUserRowData = copyUserData(copiedUserRowData, (RowData) targetUserRowData.clone(), tableID);

                                    targetSingleUserRows.put(keyObj, targetUserRowData);
                                }
                            }
                        }

                    }
                    else{//the copied data does not exist.  keep the original db column values
                        // With no source rows, the single RowData is wrapped in a one-entry map
                        // keyed by the user ID's int value, which keeps the value in the multi-row
                        // shape. Example: user 1234L gets the key Integer 1234. intValue keeps
                        // only the low 32 bits, so 4294967297L would get the key 1.
                        targetSingleUserRows = new HashMap();
                        targetSingleUserRows.put(new Integer(userItemIDObject.intValue()), targetUserRowData);//row keys are Integer
                    }
                    targetData.put(userItemIDObject, targetSingleUserRows);//replace the new results to the target data
                }
            }
            //target data contains multiple rows of data per userItemID
            else if(targetData.get(userItemIDObject) != null){

                // In a multi-row main set, each user's rows are rebuilt into a fresh map that uses
                // the same row keys, so no row ever changes key.
                targetSingleUserRows = (HashMap) targetData.get(userItemIDObject);

                HashMap newSingleUserRows = new HashMap();

                Set keys = targetSingleUserRows.keySet();
                Iterator i = null;
                Integer keyObj = null;
                if(keys != null){
                    i = keys.iterator();
                    while(i.hasNext()){
                        keyObj = (Integer)i.next();

                        targetUserRowData = (RowData) targetSingleUserRows.get(keyObj);

                        // A single-row source applies the same source RowData to every row of this
                        // user. Each row object is changed in place and then put into the new map.
                        if(copiedResults.getIsDistinctUser()){//copied data contains distinct userItemIDs

                            if(copiedData.get(userItemIDObject) != null){
                                copiedUserRowData = (RowData) copiedData.get(userItemIDObject);
                                targetUserRowData = copyUserData(copiedUserRowData, targetUserRowData, tableID);
                            }
                            //else equals to do nothing as keep the original db values

                            newSingleUserRows.put(keyObj, targetUserRowData);

                        }
                        else{//copied data contains multiple rows of data per userItemID
                            // A multi-row source is matched row by row on equal Integer keys. A
                            // main row whose key the source lacks is kept unchanged. When the
                            // source has no entry for the user at all, nothing is put, so the user
                            // is left with an empty row map.
                            if(copiedData.get(userItemIDObject) != null){

                                copiedSingleUserRows = (HashMap) copiedData.get(userItemIDObject);

                                if(copiedSingleUserRows.get(keyObj) != null){
                                    copiedUserRowData = (RowData) copiedSingleUserRows.get(keyObj);
                                    targetUserRowData = copyUserData(copiedUserRowData, targetUserRowData, tableID);
                                }
                                newSingleUserRows.put(keyObj, targetUserRowData);
                            }
                        }
                    }

                    targetData.put(userItemIDObject, newSingleUserRows);

                }
            }
        }

        // Overwrites the main set's flag on every call that gets past the early returns, even when
        // no user matched. For example, a multi-row main set comes out false whatever it is merged
        // with.
        mainResults.setIsDistinctUser(isDistinctUser);
        mainResults.setResults(targetData);
    }

    /**
     * Builds a new result map in newMainResults from the user IDs of mainResults. Fields of
     * mainResults, chosen by mainTableID, are merged into the matching rows of toBeMergedResults.
     * Only users present in mainResults appear in the new map. mainResults may be null, in which
     * case nothing changes. toBeMergedResults must not be null, and its values are cast to RowData, so
     * it must be in one-row-per-user form.
     */
    public static void moveAndMergeTableResults(QueryResults toBeMergedResults, QueryResults mainResults,
            QueryResults newMainResults, int mainTableID){
        // Works the other way round from mergeTableResults. Fields of mainResults are copied into
        // the RowData objects of toBeMergedResults, which are changed in place. The result map
        // goes to newMainResults instead of either input, and mainTableID names the table that
        // mainResults came from.
        System.out.println("***Enter moveAndMergeTableResults***" +
                "mainTableID: " + mainTableID);
        if(mainResults != null){
            System.out.println("***mainResults not null ");
                // copy other table results
            //targetData are user data that will be replaced by mainResults
            //and then a new Map will be instantiated to add the userItemID and HashMap (of user row data)
            //that stemmed from mainResults

            HashMap copiedData = mainResults.getResults();
            HashMap targetData = toBeMergedResults.getResults();//passed by reference

            HashMap newResults = new HashMap();

            Set keySet = copiedData.keySet();
            Iterator it = keySet.iterator();        
            
            Long userItemIDObject = null;
            HashMap copiedSingleUserRows = null;
            RowData copiedUserRowData = null;
            RowData targetUserRowData = null;

            while(it.hasNext()){
                userItemIDObject = (Long)it.next();

                // The mainResults flag decides the shape of every value read from its map. A value
                // of the other shape would fail the casts below with ClassCastException.
                if(mainResults.getIsDistinctUser()){//all values are RowData if distinct type

                    System.out.println("***main result distinct***userItemID: " + userItemIDObject.longValue());
                    if(copiedData.get(userItemIDObject) != null){//copied result set contains the userItemID

                        copiedUserRowData = (RowData) copiedData.get(userItemIDObject);//get the copied user row data

                        // When toBeMerged has the user, its RowData receives mainResults' fields
                        // and goes into the new map. Otherwise mainResults' own RowData object is
                        // put there unchanged. Example with NODE_TABLE_ID: main {7: node counts}
                        // and toBeMerged {7: user row} give new {7: user row with node counts}.
                        if(targetData.get(userItemIDObject) != null){//target data contains values
                            System.out.println("***start copying***userItemID: " + userItemIDObject.longValue());
                            //copy from the target user row data
                            targetUserRowData = (RowData) targetData.get(userItemIDObject);

                            targetUserRowData = copyUserData(copiedUserRowData, targetUserRowData, mainTableID);

                            newResults.put(userItemIDObject, targetUserRowData);

                        }
                        else{//target data does not contain values
                            //simply replace the copied data to the new results
                            newResults.put(userItemIDObject, copiedUserRowData);
                        }
                    }
                }
                else{//copied result set contains multiple rows of data corresponding to each userItemID

                    System.out.println("***main result not distinct***userItemID: " + userItemIDObject.longValue());
                    // For a multi-row main set, each row is merged with the single RowData that
                    // toBeMerged holds for the user. The merged object replaces the row inside
                    // mainResults' own inner map, so mainResults changes too, and that inner map
                    // is then put into the new results. If toBeMerged lacks the user, the rows go
                    // in unchanged.
                    if(copiedData.get(userItemIDObject) != null){
                        System.out.println("***copied result contains userItemID: " + userItemIDObject.longValue());

                        //multiple data for the userItemID
                        copiedSingleUserRows = null;

                        copiedSingleUserRows = (HashMap)copiedData.get(userItemIDObject);

                        Set keys = copiedSingleUserRows.keySet();
                        Integer keyObject = null;

                        if(keys != null){
                            Iterator i = keys.iterator();

                            while(i.hasNext()){
                                keyObject = (Integer)i.next();

                                if(copiedSingleUserRows.get(keyObject) != null){//check if the map contains key
                                    //copy the user row data to copiedSingleUserRows object
                                    copiedUserRowData = (RowData) copiedSingleUserRows.get(keyObject);

                                    //make sure the target result contains the userItemID
                                    if(targetData.get(userItemIDObject) != null){
                                        System.out.println("***target result contains userItemID: " + userItemIDObject.longValue());

                                        //copy to the target user row data
                                        targetUserRowData = (RowData) targetData.get(userItemIDObject);

                                        targetUserRowData = copyUserData(copiedUserRowData, targetUserRowData, mainTableID);

                                        copiedSingleUserRows.remove(keyObject);
                                        copiedSingleUserRows.put(keyObject, targetUserRowData);
                                    }
                                }
                            }
                            System.out.println("***put copied user data userItemID: " + userItemIDObject.longValue() + " to new results");
                            newResults.put(userItemIDObject, copiedSingleUserRows);
                        }
                    }
                }
                // Runs on every pass with the same map object, so newMainResults ends up holding
                // the complete map. If mainResults has no users, the loop never runs and
                // newMainResults is left unchanged.
                newMainResults.setResults(newResults);
                newMainResults.setIsDistinctUser(mainResults.getIsDistinctUser());

            }// end while
        }//end if
    }

    /**
     * Overwrites one fixed group of fields on targetUserData with the values from copiedUserData
     * and returns the same target object, so callers may ignore the return value. Fields outside
     * the group are kept. Both arguments must be non-null for the four handled IDs, since their
     * getters and setters are called directly. Any other tableID, USERITEM_REFERRAL_TABLE_ID
     * included, leaves the target unchanged.
     */
    public static RowData copyUserData(RowData copiedUserData, RowData targetUserData, int tableID){
        //user row data will be copied from another table
        switch(tableID){
            // Node group: the counts for nodes, Nas and PC, plus the online Nas and online PC
            // counts.
            case NODE_TABLE_ID:
                targetUserData.setNumNodes(copiedUserData.getNumNodes());
                targetUserData.setNumNas(copiedUserData.getNumNas());
                targetUserData.setNumPC(copiedUserData.getNumPC());
                targetUserData.setNumOnlineNas(copiedUserData.getNumOnlineNas());
                targetUserData.setNumOnlinePC(copiedUserData.getNumOnlinePC());
                break;
            // User request group: the tracking timestamp with its long form, tracking type and
            // tracking row count, plus the first and last PririTia client and web login values.
            // The timestamp and the row count also belong to other groups, so the later of two
            // merges decides which value stays.
            case USERREQUEST_TABLE_ID:
                targetUserData.setTrackingTimestamp(copiedUserData.getTrackingTimestamp());
                targetUserData.setTrackingTimestampLongWithValue(copiedUserData.getTrackingTimestampLong());
                targetUserData.setTrackingType(copiedUserData.getTrackingType());
                targetUserData.setTrackingRowCount(copiedUserData.getTrackingRowCount());

                targetUserData.setFirstPririTiaClientLogin(copiedUserData.getFirstPririTiaClientLogin());
                targetUserData.setLastPririTiaClientLogin(copiedUserData.getLastPririTiaClientLogin());
                targetUserData.setFirstPririTiaWebLogin(copiedUserData.getFirstPririTiaWebLogin());
                targetUserData.setLastPririTiaWebLogin(copiedUserData.getLastPririTiaWebLogin());
                break;
            // Subscription group: the subscription and cancellation dates are copied both through
            // their plain getters and in their Long form. Country, state, subscription type,
            // product name and trackingRowCount come along with them.
            case SUBSCRIPTION_TABLE_ID:
                targetUserData.setSubscriptionDate(copiedUserData.getSubscriptionDate());
                targetUserData.setCountry(copiedUserData.getCountry());
                targetUserData.setState(copiedUserData.getState());
                targetUserData.setSubscriptionDateLongWithValue(copiedUserData.getSubscriptionDateLong());
                targetUserData.setCancellationDate(copiedUserData.getCancellationDate());
                targetUserData.setCancellationDateLongWithValue(copiedUserData.getCancellationDateLong());

                targetUserData.setSubscriptionType(copiedUserData.getSubscriptionType());
                targetUserData.setProductName(copiedUserData.getProductName());
                targetUserData.setTrackingRowCount(copiedUserData.getTrackingRowCount());
                break;
            // Transaction group: these four fields only. It shares the tracking timestamp with the
            // user request group, but not the tracking type or the row count.
            case TRANSACTION_TABLE_ID:
                targetUserData.setNumPayments(copiedUserData.getNumPayments());
                targetUserData.setE5OrderNumber(copiedUserData.getE5OrderNumber());
                targetUserData.setTrackingTimestamp(copiedUserData.getTrackingTimestamp());
                targetUserData.setTrackingTimestampLongWithValue(copiedUserData.getTrackingTimestampLong());
                break;
            default:
                break;
        }

        return targetUserData;
    }

    /**
     * Reads each search parameter from the request with a fallback and writes the raw values to
     * the session. It then parses them into signupTrackingBean and sets the filter and display
     * beans that processQueriesAndResults uses. The session keys written here are the ones
     * loadResultsBeanFromSession reads back.
     */
    public void loadResultsBean(x signupTrackingBean, SearchResults resultsBean,
                                UserItemReferralFilterBean userItemReferralFilterBean, NodeFilterBean nodeFilterBean,
                                SubscriptionFilterBean subscriptionFilterBean, TransactionInfoFilterBean transactionInfoFilterBean,
                                UserRequestFilterBean userRequestFilterBean, DisplayFieldsBean displayFieldsBean,
                                lorlelin.webTop.server.webPage.SessionManager sessionBean,
                                HttpServletRequest request){
        System.out.println("***PublicTrackingAction.initializeBeans()***");
        // The current time, split into fields in the "PST" zone through SimpleDateFunctions,
        // supplies the default end of range one.
        long currentTimeMillis = System.currentTimeMillis();
        int year = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.YEAR);
        int month = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MONTH);
        int day = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.DAY_OF_MONTH);
        int hour = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.HOUR_OF_DAY);
        int minute = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MINUTE);

        // When the form omits range one, it starts by default at year 2006, month 1, day 1, hour
        // 0, minute 0.
        String startYear1 = RequestParams.getParameterString("startYear1", "2006", request);
        String startMonth1 = RequestParams.getParameterString("startMonth1", "1", request);
        String startDay1 = RequestParams.getParameterString("startDay1", "1", request);
        String startHour1 = RequestParams.getParameterString("startHour1", "0", request);
        String startMin1 = RequestParams.getParameterString("startMin1", "0", request);
        // One is added to the Calendar.MONTH field here, and the range-one parse below subtracts
        // it again before getTimeInMilliSeconds. Example: a field value of 2 gives the string "3",
        // and 3 - 1 = 2 is passed on.
        String endYear1 = RequestParams.getParameterString("endYear1", String.valueOf(year), request);
        String endMonth1 = RequestParams.getParameterString("endMonth1", String.valueOf(month+1), request);
        String endDay1 = RequestParams.getParameterString("endDay1", String.valueOf(day), request);
        String endHour1 = RequestParams.getParameterString("endHour1", String.valueOf(hour), request);
        String endMin1 = RequestParams.getParameterString("endMin1", String.valueOf(minute), request);

        String startYear2 = RequestParams.getParameterString("startYear2", "2006", request);
        String startMonth2 = RequestParams.getParameterString("startMonth2", "1", request);
        String startDay2 = RequestParams.getParameterString("startDay2", "1", request);
        String startHour2 = RequestParams.getParameterString("startHour2", "0", request);
        String startMin2 = RequestParams.getParameterString("startMin2", "0", request);
        // The end of range two falls back to an empty string. Integer.parseInt("") throws
        // NumberFormatException, so the request must carry endYear2 through endMin2 as integers.
        // This method runs outside the try in execute, so that exception leaves execute.
        String endYear2 = RequestParams.getParameterString("endYear2", "", request);
        String endMonth2 = RequestParams.getParameterString("endMonth2", "", request);
        String endDay2 = RequestParams.getParameterString("endDay2", "", request);
        String endHour2 = RequestParams.getParameterString("endHour2", "", request);
        String endMin2 = RequestParams.getParameterString("endMin2", "", request);

        int dateRange1Type = RequestParams.getParameterInt("dateRange1Type", 1, request);
        int dateRange2Type = RequestParams.getParameterInt("dateRange2Type", -1, request);
        // searchButton1Type later chooses both the count-only mode on the first search and the
        // "csv" forward in execute.
        int searchButton1Type = RequestParams.getParameterInt("searchButton1Type", 1, request);
        int searchButton2Type = RequestParams.getParameterInt("searchButton2Type", -1, request);
        boolean displayDistinctUsers = RequestParams.getParameterBoolean("displayDistinctUsers", false, request);
        String action = "";
        String submit1 = RequestParams.getParameterString("submit1", "", request);
        String submit2 = RequestParams.getParameterString("submit2", "", request);

        // Only submit1 decides the action. submit2 is read only so it can be saved in the session.
        if(!StringFunctions.isEmpty(submit1)){
            action = START_SEARCH_1;
        }
        else{
            action = START_SEARCH_2;
        }

        // Falls back to 7 when the form omits it. Here the value is only stored in the session and
        // on signupTrackingBean.
        int displayCountsFrequency = RequestParams.getParameterInt("displayCountsFrequency", 7, request);

        System.out.println("***dateRange1Type: " + dateRange1Type);
        System.out.println("***dateRange2Type: " + dateRange2Type);
        System.out.println("***searchButton1Type: " + searchButton1Type);
        System.out.println("***searchButton2Type: " + searchButton2Type);
        System.out.println("***action: " + action);

        // The raw strings are saved before any parsing, so even values that make the parse below
        // throw are already in the session.
        sessionBean.setSessionString("startYear1", startYear1);
        sessionBean.setSessionString("startMonth1", startMonth1);
        sessionBean.setSessionString("startDay1", startDay1);
        sessionBean.setSessionString("startHour1", startHour1);
        sessionBean.setSessionString("startMin1", startMin1);
        sessionBean.setSessionString("endYear1", endYear1);
        sessionBean.setSessionString("endMonth1", endMonth1);
        sessionBean.setSessionString("endDay1", endDay1);
        sessionBean.setSessionString("endHour1", endHour1);
        sessionBean.setSessionString("endMin1", endMin1);
        sessionBean.setSessionString("startYear2", startYear2);
        sessionBean.setSessionString("startMonth2", startMonth2);
        sessionBean.setSessionString("startDay2", startDay2);
        sessionBean.setSessionString("startHour2", startHour2);
        sessionBean.setSessionString("startMin2", startMin2);
        sessionBean.setSessionString("endYear2", endYear2);
        sessionBean.setSessionString("endMonth2", endMonth2);
        sessionBean.setSessionString("endDay2", endDay2);
        sessionBean.setSessionString("endHour2", endHour2);
        sessionBean.setSessionString("endMin2", endMin2);
        sessionBean.setSessionInt("dateRange1Type", dateRange1Type);
        sessionBean.setSessionInt("dateRange2Type", dateRange2Type);
        sessionBean.setSessionInt("searchButton1Type", searchButton1Type);
        sessionBean.setSessionInt("searchButton2Type", searchButton2Type);
        sessionBean.setSessionBoolean("displayDistinctUsers", displayDistinctUsers);
        sessionBean.setSessionString("submit1", submit1);
        sessionBean.setSessionString("submit2", submit2);
        sessionBean.setSessionInt("displayCountsFrequency", displayCountsFrequency);

            // Every date field is parsed as an int. A non-numeric value throws
            // NumberFormatException out of this method before any filter bean is set.
            signupTrackingBean.setStartYear1(Integer.parseInt(startYear1));
            signupTrackingBean.setStartMonth1(Integer.parseInt(startMonth1));
            signupTrackingBean.setStartDay1(Integer.parseInt(startDay1));
            signupTrackingBean.setStartHour1(Integer.parseInt(startHour1));
            signupTrackingBean.setStartMin1(Integer.parseInt(startMin1));
            signupTrackingBean.setEndYear1(Integer.parseInt(endYear1));
            signupTrackingBean.setEndMonth1(Integer.parseInt(endMonth1));
            signupTrackingBean.setEndDay1(Integer.parseInt(endDay1));
            signupTrackingBean.setEndHour1(Integer.parseInt(endHour1));
            signupTrackingBean.setEndMin1(Integer.parseInt(endMin1));

            signupTrackingBean.setStartYear2(Integer.parseInt(startYear2));
            signupTrackingBean.setStartMonth2(Integer.parseInt(startMonth2));
            signupTrackingBean.setStartDay2(Integer.parseInt(startDay2));
            signupTrackingBean.setStartHour2(Integer.parseInt(startHour2));
            signupTrackingBean.setStartMin2(Integer.parseInt(startMin2));
            signupTrackingBean.setEndYear2(Integer.parseInt(endYear2));
            signupTrackingBean.setEndMonth2(Integer.parseInt(endMonth2));
            signupTrackingBean.setEndDay2(Integer.parseInt(endDay2));
            signupTrackingBean.setEndHour2(Integer.parseInt(endHour2));
            signupTrackingBean.setEndMin2(Integer.parseInt(endMin2));

            signupTrackingBean.setDateRange1Type(dateRange1Type);
            signupTrackingBean.setDateRange2Type(dateRange2Type);
            signupTrackingBean.setDisplayDistinctUsers(displayDistinctUsers);
            signupTrackingBean.setAction(action);
            signupTrackingBean.setSearchButton1Type(searchButton1Type);
            signupTrackingBean.setSearchButton2Type(searchButton2Type);
            signupTrackingBean.setDisplayDistinctUsers(displayDistinctUsers);
            signupTrackingBean.setDisplayCountsFrequency(displayCountsFrequency);

        //prepare the query filter criteria according to action and date range type
        switch(dateRange1Type){//signup date
            // Range one filters a single table. Signup date sets millisecond bounds on the
            // user/referral filter, subscription date sets text bounds on the subscription filter,
            // and any other type sets no range-one filter.
            case x.SIGNUP_DATE_TYPE:

                // One is subtracted from the month string, and every bound uses second 59.
                // Example: the default start becomes getTimeInMilliSeconds(2006, 0, 1, 0, 0, 59)
                // in the "PST" zone.
                userItemReferralFilterBean.setSignupStartDate1(getTimeInMilliSeconds(Integer.parseInt(startYear1),
                        Integer.parseInt(startMonth1) - 1,   Integer.parseInt(startDay1),   Integer.parseInt(startHour1),
                        Integer.parseInt(startMin1),   59));

                userItemReferralFilterBean.setSignupEndDate1(getTimeInMilliSeconds(Integer.parseInt(endYear1),
                        Integer.parseInt(endMonth1) - 1,   Integer.parseInt(endDay1),   Integer.parseInt(endHour1),
                        Integer.parseInt(endMin1),   59));

                break;
            case x.SUBSCRIPTION_DATE_TYPE:

                // The text bound is built without zero padding, so the defaults give "2006-1-1
                // 0:0:59". The month is not reduced by one on this path.
                subscriptionFilterBean.setSubscriptionStartDate1(startYear1 + "-" +
                        startMonth1 + "-" + startDay1 + " " + startHour1 + ":" + startMin1 + ":59");
                subscriptionFilterBean.setSubscriptionEndDate1(endYear1 + "-" + endMonth1 + "-" + endDay1 + " " + endHour1
                + ":" + endMin1 + ":59");

                break;
            default:
                break;
        }

        // Built as year-month-day hour:minute:59 for either action, but read only by the
        // second-search switch below.
        String startDate2 = startYear2 + "-" + startMonth2 + "-" + startDay2 + " " + startHour2 + ":" + startMin2 + ":59";
        String endDate2 = endYear2 + "-" + endMonth2 + "-" + endDay2 + " " + endHour2 + ":" + endMin2 + ":59";

        // These flags only change defaults. Each becomes the fallback for the matching display
        // checkbox below, so a second range on subscription date shows the subscription date
        // column unless the form says otherwise.
        boolean selectSubscriptionDate = false;
        boolean selectCancellationDate = false;
        boolean selectTrackingTimestamp = false;

        // Second-range filters apply only to the second search. For the first search this switch
        // is skipped and only the count-only check in the else branch applies.
        if(START_SEARCH_2.equals(action)){
            switch(dateRange2Type){
                case x.SUBSCRIPTION_DATE_TYPE://subscription date
                    subscriptionFilterBean.setSubscriptionStartDate2(startDate2);
                    subscriptionFilterBean.setSubscriptionEndDate2(endDate2);

                    selectSubscriptionDate = true;
                    break;
                case x.CANCELLATION_EFFECTIVE_DATE_TYPE://cancellation date
                    subscriptionFilterBean.setCancellationEffectiveStartDate2(startDate2);
                    subscriptionFilterBean.setCancellationEffectiveEndDate2(endDate2);

                    selectCancellationDate = true;
                    break;
                // The payment transaction type and each user-request type below set
                // selectTrackingTimestamp, which makes the tracking timestamp column shown by
                // default.
                case x.PAYMENT_TRANSACTION_DATE_TYPE://payment transaction date
                    transactionInfoFilterBean.setStartPaymentTimestamp2(startDate2);
                    transactionInfoFilterBean.setEndPaymentTimestamp2(endDate2);

                    selectTrackingTimestamp = true;
                    break;
                case x.SIGN_UP_FROM_WEB_DATE_TYPE:
                    userRequestFilterBean.setSignupFromWebStartTime(startDate2);
                    userRequestFilterBean.setSignupFromWebEndTime(endDate2);

                    selectTrackingTimestamp = true;
                    break;
                case x.PRIRITIA_CLIENT_LOGIN_DATE_TYPE:
                    userRequestFilterBean.setPririTiaClientLoginStartTime(startDate2);
                    userRequestFilterBean.setPririTiaClientLoginEndTime(endDate2);

                    selectTrackingTimestamp = true;
                    break;
                case x.PRIRITIA_WEB_LOGIN_DATE_TYPE:
                    userRequestFilterBean.setPririTiaWebLoginStartTime(startDate2);
                    userRequestFilterBean.setPririTiaWebLoginEndTime(endDate2);

                    selectTrackingTimestamp = true;

                    break;
                case x.VISIT_MY_ACCCOUNT_DATE_TYPE:

                    userRequestFilterBean.setVisitedMyAccountStartTime(startDate2);
                    userRequestFilterBean.setVisitedMyAccountEndTime(endDate2);

                    selectTrackingTimestamp = true;
                    break;
                case x.REGISTER_NODE_DATE_TYPE:
                    userRequestFilterBean.setRegisterNodeStartTime(startDate2);
                    userRequestFilterBean.setRegisterNodeEndTime(endDate2);

                    selectTrackingTimestamp = true;
                    break;
                default:
                    break;
            }
        }
        else{//action 1

            // Counts-only mode is chosen from searchButton1Type on the first search only.
            // loadResultsBeanFromSession makes the same choice from searchButton2Type on the
            // second search.
            if(searchButton1Type == x.DISPLAY_COUNT){//display counts only if on action 1
                displayFieldsBean.setSelectCountsOnly(true);
            }
        }

        // The user filters are plain strings read from the request, with fallbacks such as "Y" or
        // "N". Each one is written back to the session further down.
        userItemReferralFilterBean.setExcludeInvitee(RequestParams.getParameterString("excludeInvitee", "Y", request));

        userItemReferralFilterBean.setSelectAlliances(RequestParams.getParameterString("selectAlliances", "N", request));
        // The selected alliances are the available IDs whose own request parameter equals "Y";
        // getSelectedItemsFromRequest does the matching.
        userItemReferralFilterBean.setSelectedAlliances(getSelectedItemsFromRequest(signupTrackingBean.getAllAvailableAllianceIDs(),
                request));

        userItemReferralFilterBean.setSelectAllowEmails(RequestParams.getParameterString("selectAllowEmails", "", request));
        userItemReferralFilterBean.setSelectEmailOptOut(RequestParams.getParameterString("selectEmailOptOut", "", request));
        userItemReferralFilterBean.setSelectPririTiaOptOut(RequestParams.getParameterString("selectPririTiaOptOut", "", request));
        userItemReferralFilterBean.setSelectPaymentMessageOptOut(RequestParams.getParameterString("selectPaymentMessageOptOut", "", request));

        userItemReferralFilterBean.setSelectGenerations(RequestParams.getParameterString("selectGenerations", "N", request));
        // Unlike the other lists, the selected generations come from the session, not the request.
        // They are written back under the same key below.
        userItemReferralFilterBean.setSelectedGenerations(SignupTrackingAction.getSelectedItemsFromSession("selectedGenerations", sessionBean));
        userItemReferralFilterBean.setExcludeTestAccounts(RequestParams.getParameterString("excludeTestAccounts", "Y", request));
        userItemReferralFilterBean.setSelectEmailVerifiedStatus(RequestParams.getParameterString("selectEmailVerifiedStatus", "", request));
        userItemReferralFilterBean.setSelectBetaStatus(RequestParams.getParameterString("selectBetaStatus", "", request));
        // Read from the request parameter "selectInvalidEmail" but saved to the session as
        // "excludeInvalidEmail", which is the key loadResultsBeanFromSession reads.
        userItemReferralFilterBean.setExcludeInvalidEmail(RequestParams.getParameterString("selectInvalidEmail", "", request));

        userItemReferralFilterBean.setSelectAllBillingStatuses(RequestParams.getParameterString("selectAllBillingStatuses", "Y", request));
        userItemReferralFilterBean.setSelectedBillingStatuses(getSelectedItemsFromRequest(signupTrackingBean.getAllAvailableBillingStatuses(),
                request));

        userItemReferralFilterBean.setSelectEmployees(RequestParams.getParameterString("selectEmployees", "N", request));
        userItemReferralFilterBean.setSelectAdmin(RequestParams.getParameterString("selectAdmin", "N", request));
        userItemReferralFilterBean.setSelectSystemAdmin(RequestParams.getParameterString("selectSystemAdmin", "N", request));
        // The request parameter and the session key are both the singular
        // "selectConnectionServer".
        userItemReferralFilterBean.setSelectConnectionServers(RequestParams.getParameterString("selectConnectionServer", "N", request));
        userItemReferralFilterBean.setSelectedConnectionServers(getSelectedItemsFromRequest(signupTrackingBean.getAllAvailableConnectionServers(),
                request));

        userItemReferralFilterBean.setSelectLocales(RequestParams.getParameterString("selectLocales", "N", request));
        // Locales come back as a String[] rather than a list, built by
        // getSelectedLocalesFromRequest.
        userItemReferralFilterBean.setSelectedLocales(getSelectedLocalesFromRequest(signupTrackingBean.getAllAvailableLocales(),
                request));

        // Display checkboxes: identity and signup fields are shown by default and the rest are
        // hidden. The exceptions are the three checkboxes whose fallback is a flag set in the
        // range-two switch.
        displayFieldsBean.setSelectUserItemID(RequestParams.getParameterBoolean("selectUserItemID", true, request));//just in case
        displayFieldsBean.setSelectUsername(RequestParams.getParameterBoolean("selectUsername", true, request));
        displayFieldsBean.setSelectFirstname(RequestParams.getParameterBoolean("selectFirstname", true, request));
        displayFieldsBean.setSelectLastname(RequestParams.getParameterBoolean("selectLastname", true, request));
        displayFieldsBean.setSelectEmail(RequestParams.getParameterBoolean("selectEmail", true, request));
        displayFieldsBean.setSelectAllianceID(RequestParams.getParameterBoolean("selectAllianceID", true, request));
        displayFieldsBean.setSelectSignupDate(RequestParams.getParameterBoolean("selectSignupDate", true, request));
        displayFieldsBean.setSelectTrialExpirationDate(RequestParams.getParameterBoolean("selectTrialExpirationDate", true, request));
        displayFieldsBean.setSelectSubscriptionDate(RequestParams.getParameterBoolean("selectSubscriptionDate", selectSubscriptionDate, request));
        displayFieldsBean.setSelectNumNodes(RequestParams.getParameterBoolean("selectNumNodes", false, request));
        displayFieldsBean.setSelectNumPC(RequestParams.getParameterBoolean("selectNumPC",false, request));
        displayFieldsBean.setSelectNumNas(RequestParams.getParameterBoolean("selectNumNas", false, request));
        displayFieldsBean.setSelectOnlineNumPC(RequestParams.getParameterBoolean("selectOnlineNumPC", false, request));
        displayFieldsBean.setSelectOnlineNumNas(RequestParams.getParameterBoolean("selectOnlineNumNas", false, request));
        displayFieldsBean.setSelectFirstPririTiaClientLoginTime(RequestParams.getParameterBoolean("selectFirstPririTiaClientLoginTime", false, request));
        displayFieldsBean.setSelectLastPririTiaClientLoginTime(RequestParams.getParameterBoolean("selectLastPririTiaClientLoginTime", false, request));
        displayFieldsBean.setSelectFirstPririTiaWebLoginTime(RequestParams.getParameterBoolean("selectFirstPririTiaWebLoginTime", false, request));
        displayFieldsBean.setSelectLastPririTiaWebLoginTime(RequestParams.getParameterBoolean("selectLastPririTiaWebLoginTime", false, request));
        displayFieldsBean.setSelectNumPririTiaClientLogin(RequestParams.getParameterBoolean("selectNumPririTiaClientLogin", false, request));
        displayFieldsBean.setSelectE5OrderNumber(RequestParams.getParameterBoolean("selectE5OrderNumber", false, request));
        displayFieldsBean.setSelectTrackingTimestamp(RequestParams.getParameterBoolean("selectTrackingTimestamp", selectTrackingTimestamp, request));
        // Logs the raw parameter with a false fallback. When selectTrackingTimestamp is absent,
        // the logged value can differ from the one just set.
        System.out.println("***selectTrackingTimestamp from request: " +
                RequestParams.getParameterBoolean("selectTrackingTimestamp", false, request));
        displayFieldsBean.setSelectTrackingType(RequestParams.getParameterBoolean("selectTrackingType", false, request));
        displayFieldsBean.setSelectSubscriptionType(RequestParams.getParameterBoolean("selectSubscriptionType", false, request));
        displayFieldsBean.setSelectCountry(RequestParams.getParameterBoolean("selectCountry", false, request));
        displayFieldsBean.setSelectState(RequestParams.getParameterBoolean("selectState", false, request));
        displayFieldsBean.setSelectCancellationEffectiveDate(RequestParams.getParameterBoolean("selectCancellationEffectiveDate", selectCancellationDate, request));
        displayFieldsBean.setSelectBillingStatus(RequestParams.getParameterBoolean("selectBillingStatus", false, request));
        displayFieldsBean.setSelectCSName(RequestParams.getParameterBoolean("selectCSName", false, request));
        displayFieldsBean.setSelectLocale(RequestParams.getParameterBoolean("selectLocale", false, request));
        displayFieldsBean.setSelectReferral(RequestParams.getParameterBoolean("selectReferral", false, request));
        displayFieldsBean.setSelectGeneration(RequestParams.getParameterBoolean("selectGeneration", false, request));
        displayFieldsBean.setSelectNumRenewals(RequestParams.getParameterBoolean("selectNumRenewals", false, request));
        displayFieldsBean.setSelectProductName(RequestParams.getParameterBoolean("selectProductName", false, request));

        // Follows the displayDistinctUsers parameter read earlier, which is already saved under
        // "displayDistinctUsers". The same key is written again below from this bean.
        displayFieldsBean.setSelectDisplayDistinctUsers(displayDistinctUsers);
        displayFieldsBean.setSelectDisplayGraphic(RequestParams.getParameterBoolean("selectDisplayGraphic", false, request));
        displayFieldsBean.setSelectDisplayCountsTimeseries(RequestParams.getParameterBoolean("selectDisplayCountsTimeseries", false, request));

        //remember to set session attribute if applicable

        sessionBean.setSessionString("excludeInvitee", userItemReferralFilterBean.getExcludeInvitee());
        // Values are written back from the beans rather than the request, so the saved values
        // match what the filters use, fallbacks included.
        sessionBean.setSessionString("selectAlliances", userItemReferralFilterBean.getSelectAlliances());
        // Lists are stored as objects under "selected..." keys. loadResultsBeanFromSession reads
        // them back through SignupTrackingAction.
        sessionBean.setSessionObject("selectedAlliances", userItemReferralFilterBean.getSelectedAlliances());
        sessionBean.setSessionString("selectAllowEmails", userItemReferralFilterBean.getSelectAllowEmails());
        sessionBean.setSessionString("selectEmailOptOut", userItemReferralFilterBean.getSelectEmailOptOut());
        sessionBean.setSessionString("selectPririTiaOptOut", userItemReferralFilterBean.getSelectPririTiaOptOut());
        sessionBean.setSessionString("selectPaymentMessageOptOut", userItemReferralFilterBean.getSelectPaymentMessageOptOut());
        sessionBean.setSessionString("selectGenerations", userItemReferralFilterBean.getSelectGenerations());
        sessionBean.setSessionObject("selectedGenerations", userItemReferralFilterBean.getSelectedGenerations());
        sessionBean.setSessionString("excludeTestAccounts", userItemReferralFilterBean.getExcludeTestAccounts());
        sessionBean.setSessionString("selectEmailVerifiedStatus", userItemReferralFilterBean.getSelectEmailVerifiedStatus());
        sessionBean.setSessionString("selectBetaStatus", userItemReferralFilterBean.getSelectBetaStatus());
        sessionBean.setSessionString("excludeInvalidEmail", userItemReferralFilterBean.getExcludeInvalidEmail());
        sessionBean.setSessionString("selectAllBillingStatuses", userItemReferralFilterBean.getSelectAllBillingStatuses());
        sessionBean.setSessionObject("selectedBillingStatuses", userItemReferralFilterBean.getSelectedBillingStatuses());
        sessionBean.setSessionString("selectEmployees", userItemReferralFilterBean.getSelectEmployees());
        sessionBean.setSessionString("selectAdmin", userItemReferralFilterBean.getSelectAdmin());
        sessionBean.setSessionString("selectSystemAdmin", userItemReferralFilterBean.getSelectSystemAdmin());
        sessionBean.setSessionString("selectConnectionServer", userItemReferralFilterBean.getSelectConnectionServers());
        sessionBean.setSessionObject("selectedConnectionServers", userItemReferralFilterBean.getSelectedConnectionServers());
        sessionBean.setSessionString("selectLocales", userItemReferralFilterBean.getSelectLocales());
        sessionBean.setSessionObject("selectedLocales", userItemReferralFilterBean.getSelectedLocales());
        // Display settings are saved under "display..." keys, not the "select..." parameter names,
        // and loadResultsBeanFromSession reads these keys.
        sessionBean.setSessionBoolean("displayUserItemID", displayFieldsBean.getSelectUserItemID());//just in case
        sessionBean.setSessionBoolean("displayUsername", displayFieldsBean.getSelectUsername());
        sessionBean.setSessionBoolean("displayFirstname", displayFieldsBean.getSelectFirstname());
        sessionBean.setSessionBoolean("displayLastname", displayFieldsBean.getSelectLastname());
        sessionBean.setSessionBoolean("displayEmail", displayFieldsBean.getSelectEmail());
        sessionBean.setSessionBoolean("displayAllianceID", displayFieldsBean.getSelectAllianceID());
        sessionBean.setSessionBoolean("displaySignupDate", displayFieldsBean.getSelectSignupDate());
        sessionBean.setSessionBoolean("displayTrialExpirationDate", displayFieldsBean.getSelectTrialExpirationDate());
        sessionBean.setSessionBoolean("displaySubscriptionDate", displayFieldsBean.getSelectSubscriptionDate());
        sessionBean.setSessionBoolean("displayNumNodes", displayFieldsBean.getSelectNumNodes());
        sessionBean.setSessionBoolean("displayNumPC", displayFieldsBean.getSelectNumPC());
        sessionBean.setSessionBoolean("displayOnlineNumNas", displayFieldsBean.getSelectOnlineNumNas());
        sessionBean.setSessionBoolean("displayOnlineNumPC", displayFieldsBean.getSelectOnlineNumPC());
        sessionBean.setSessionBoolean("displayNumNas", displayFieldsBean.getSelectNumNas());
        sessionBean.setSessionBoolean("displayFirstPririTiaClientLoginTime", displayFieldsBean.getSelectFirstPririTiaClientLoginTime());
        sessionBean.setSessionBoolean("displayLastPririTiaClientLoginTime", displayFieldsBean.getSelectLastPririTiaClientLoginTime());
        sessionBean.setSessionBoolean("displayFirstPririTiaWebLoginTime", displayFieldsBean.getSelectFirstPririTiaWebLoginTime());
        sessionBean.setSessionBoolean("displayLastPririTiaWebLoginTime", displayFieldsBean.getSelectLastPririTiaWebLoginTime());
        sessionBean.setSessionBoolean("displayNumPririTiaClientLogin", displayFieldsBean.getSelectNumPririTiaClientLogin());
        sessionBean.setSessionBoolean("displayE5OrderNumber", displayFieldsBean.getSelectE5OrderNumber());
        sessionBean.setSessionBoolean("displayTrackingTimestamp", displayFieldsBean.getSelectTrackingTimestamp());
        sessionBean.setSessionBoolean("displayTrackingType", displayFieldsBean.getSelectTrackingType());
        sessionBean.setSessionBoolean("displaySubscriptionType", displayFieldsBean.getSelectSubscriptionType());
        sessionBean.setSessionBoolean("displayCountry", displayFieldsBean.getSelectCountry());
        sessionBean.setSessionBoolean("displayState", displayFieldsBean.getSelectState());
        sessionBean.setSessionBoolean("displayCancellationEffectiveDate", displayFieldsBean.getSelectCancellationEffectiveDate());
        sessionBean.setSessionBoolean("displayBillingStatus", displayFieldsBean.getSelectBillingStatus());
        sessionBean.setSessionBoolean("displayCSName", displayFieldsBean.getSelectCSName());
        sessionBean.setSessionBoolean("displayLocale", displayFieldsBean.getSelectLocale());
        sessionBean.setSessionBoolean("displayReferral", displayFieldsBean.getSelectReferral());
        sessionBean.setSessionBoolean("displayGeneration", displayFieldsBean.getSelectGeneration());
        sessionBean.setSessionBoolean("displayNumRenewals", displayFieldsBean.getSelectNumRenewals());
        sessionBean.setSessionBoolean("displayProductName", displayFieldsBean.getSelectProductName());
        sessionBean.setSessionBoolean("displayDistinctUsers", displayFieldsBean.getSelectDisplayDistinctUsers());
        sessionBean.setSessionBoolean("displayGraphic", displayFieldsBean.getSelectDisplayGraphic());
        sessionBean.setSessionBoolean("displayCountsTimeseries", displayFieldsBean.getSelectDisplayCountsTimeseries());

        System.out.println("***select locale from bean: " + displayFieldsBean.getSelectLocale() + " from request: " +
                RequestParams.getParameterBoolean("selectLocale", false, request));
    }

    /**
     * Rebuilds signupTrackingBean and the filter and display beans from the session keys that
     * loadResultsBean writes, and writes nothing back to the session. It takes no NodeFilterBean
     * and sets no node filters.
     */
    public static void loadResultsBeanFromSession(x signupTrackingBean, SearchResults resultsBean,
                                UserItemReferralFilterBean userItemReferralFilterBean,
                                SubscriptionFilterBean subscriptionFilterBean, TransactionInfoFilterBean transactionInfoFilterBean,
                                UserRequestFilterBean userRequestFilterBean, DisplayFieldsBean displayFieldsBean,
                                lorlelin.webTop.server.webPage.SessionManager sessionBean,
                                HttpServletRequest request){

        System.out.println("***PublicTrackingAction.initializeBeans()***");
        long currentTimeMillis = System.currentTimeMillis();
        int year = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.YEAR);
        int month = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MONTH);
        int day = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.DAY_OF_MONTH);
        int hour = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.HOUR_OF_DAY);
        int minute = SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MINUTE);

        // The session fallbacks for the dates match loadResultsBean's request fallbacks, so a
        // session with no saved search gives the same default range one.
        String startYear1 = sessionBean.getSessionString("startYear1", "2006");
        String startMonth1 = sessionBean.getSessionString("startMonth1", "1");
        String startDay1 = sessionBean.getSessionString("startDay1", "1");
        String startHour1 = sessionBean.getSessionString("startHour1", "0");
        String startMin1 = sessionBean.getSessionString("startMin1", "0");
        String endYear1 = sessionBean.getSessionString("endYear1", String.valueOf(year));
        String endMonth1 = sessionBean.getSessionString("endMonth1", String.valueOf(month+1));
        String endDay1 = sessionBean.getSessionString("endDay1", String.valueOf(day));
        String endHour1 = sessionBean.getSessionString("endHour1", String.valueOf(hour));
        String endMin1 = sessionBean.getSessionString("endMin1", String.valueOf(minute));

        String startYear2 = sessionBean.getSessionString("startYear2", "2006");
        String startMonth2 = sessionBean.getSessionString("startMonth2", "1");
        String startDay2 = sessionBean.getSessionString("startDay2", "1");
        String startHour2 = sessionBean.getSessionString("startHour2", "0");
        String startMin2 = sessionBean.getSessionString("startMin2", "0");
        String endYear2 = sessionBean.getSessionString("endYear2", "");
        String endMonth2 = sessionBean.getSessionString("endMonth2", "");
        String endDay2 = sessionBean.getSessionString("endDay2", "");
        String endHour2 = sessionBean.getSessionString("endHour2", "");
        String endMin2 = sessionBean.getSessionString("endMin2", "");

        // Here the range types and both button types fall back to -1, while loadResultsBean uses 1
        // for range one and for the first button. A session without saved types therefore gets
        // different defaults than a fresh request.
        int dateRange1Type = sessionBean.getSessionInt("dateRange1Type", -1);
        int dateRange2Type = sessionBean.getSessionInt("dateRange2Type", -1);
        int searchButton1Type = sessionBean.getSessionInt("searchButton1Type", -1);
        int searchButton2Type = sessionBean.getSessionInt("searchButton2Type", -1);
        boolean displayDistinctUsers = sessionBean.getSessionBoolean("displayDistinctUsers", false);
        String action = "";
        String submit1 = sessionBean.getSessionString("submit1", "");
        String submit2 = sessionBean.getSessionString("submit2", "");

        // Rebuilds the action from the saved submit1 string, using the same rule as
        // loadResultsBean.
        if(!StringFunctions.isEmpty(submit1)){
            action = START_SEARCH_1;
        }
        else{
            action = START_SEARCH_2;
        }

        int displayCountsFrequency = sessionBean.getSessionInt("displayCountsFrequency", 7);

        // The end of range two falls back to an empty string here too. Parsing endYear2 through
        // endMin2 therefore needs those keys saved as integer strings, or NumberFormatException is
        // thrown.
        signupTrackingBean.setStartYear1(Integer.parseInt(startYear1));
        signupTrackingBean.setStartMonth1(Integer.parseInt(startMonth1));
        signupTrackingBean.setStartDay1(Integer.parseInt(startDay1));
        signupTrackingBean.setStartHour1(Integer.parseInt(startHour1));
        signupTrackingBean.setStartMin1(Integer.parseInt(startMin1));
        signupTrackingBean.setEndYear1(Integer.parseInt(endYear1));
        signupTrackingBean.setEndMonth1(Integer.parseInt(endMonth1));
        signupTrackingBean.setEndDay1(Integer.parseInt(endDay1));
        signupTrackingBean.setEndHour1(Integer.parseInt(endHour1));
        signupTrackingBean.setEndMin1(Integer.parseInt(endMin1));

        signupTrackingBean.setStartYear2(Integer.parseInt(startYear2));
        signupTrackingBean.setStartMonth2(Integer.parseInt(startMonth2));
        signupTrackingBean.setStartDay2(Integer.parseInt(startDay2));
        signupTrackingBean.setStartHour2(Integer.parseInt(startHour2));
        signupTrackingBean.setStartMin2(Integer.parseInt(startMin2));
        signupTrackingBean.setEndYear2(Integer.parseInt(endYear2));
        signupTrackingBean.setEndMonth2(Integer.parseInt(endMonth2));
        signupTrackingBean.setEndDay2(Integer.parseInt(endDay2));
        signupTrackingBean.setEndHour2(Integer.parseInt(endHour2));
        signupTrackingBean.setEndMin2(Integer.parseInt(endMin2));

        signupTrackingBean.setDateRange1Type(dateRange1Type);
        signupTrackingBean.setDateRange2Type(dateRange2Type);
        signupTrackingBean.setDisplayDistinctUsers(displayDistinctUsers);
        signupTrackingBean.setAction(action);
        signupTrackingBean.setSearchButton1Type(searchButton1Type);
        signupTrackingBean.setSearchButton2Type(searchButton2Type);

        signupTrackingBean.setDisplayCountsFrequency(displayCountsFrequency);

        //prepare the query filter criteria according to action and date range type
        switch(dateRange1Type){//signup date
            case x.SIGNUP_DATE_TYPE:

                userItemReferralFilterBean.setSignupStartDate1(getTimeInMilliSeconds(Integer.parseInt(startYear1),
                        Integer.parseInt(startMonth1) - 1,   Integer.parseInt(startDay1),   Integer.parseInt(startHour1),
                        Integer.parseInt(startMin1),   59));

                userItemReferralFilterBean.setSignupEndDate1(getTimeInMilliSeconds(Integer.parseInt(endYear1),
                        Integer.parseInt(endMonth1) - 1,   Integer.parseInt(endDay1),   Integer.parseInt(endHour1),
                        Integer.parseInt(endMin1),   59));

                break;
            case x.SUBSCRIPTION_DATE_TYPE:

                subscriptionFilterBean.setSubscriptionStartDate1(startYear1 + "-" +
                        startMonth1 + "-" + startDay1 + " " + startHour1 + ":" + startMin1 + ":59");
                subscriptionFilterBean.setSubscriptionEndDate1(endYear1 + "-" + endMonth1 + "-" + endDay1 + " " + endHour1
                + ":" + endMin1 + ":59");

                break;
            default:
                break;
        }

        String startDate2 = startYear2 + "-" + startMonth2 + "-" + startDay2 + " " + startHour2 + ":" + startMin2 + ":59";
        String endDate2 = endYear2 + "-" + endMonth2 + "-" + endDay2 + " " + endHour2 + ":" + endMin2 + ":59";

        if(START_SEARCH_2.equals(action)){

            // On the second search, counts-only mode is chosen from searchButton2Type.
            if(searchButton2Type == x.DISPLAY_COUNT){
                displayFieldsBean.setSelectCountsOnly(true);
            }

            switch(dateRange2Type){
                // As for range one, the month string is reduced by one and second 59 is used,
                // giving millisecond bounds on the user/referral filter's second signup range.
                case x.SIGNUP_DATE_TYPE://signup date
                    userItemReferralFilterBean.setSignupStartDate2(getTimeInMilliSeconds(Integer.parseInt(startYear2),
                            Integer.parseInt(startMonth2) - 1,   Integer.parseInt(startDay2),   Integer.parseInt(startHour2),
                            Integer.parseInt(startMin2),   59));

                    userItemReferralFilterBean.setSignupEndDate2(getTimeInMilliSeconds(Integer.parseInt(endYear2),
                            Integer.parseInt(endMonth2) - 1,   Integer.parseInt(endDay2),   Integer.parseInt(endHour2),
                            Integer.parseInt(endMin2),   59));

                    break;
                case x.SUBSCRIPTION_DATE_TYPE://subscription date
                    subscriptionFilterBean.setSubscriptionStartDate2(startDate2);
                    subscriptionFilterBean.setSubscriptionEndDate2(endDate2);
                    break;
                case x.CANCELLATION_EFFECTIVE_DATE_TYPE://cancellation date
                    subscriptionFilterBean.setCancellationEffectiveStartDate2(startDate2);
                    subscriptionFilterBean.setCancellationEffectiveEndDate2(endDate2);
                    break;
                case x.PAYMENT_TRANSACTION_DATE_TYPE://payment transaction date
                    transactionInfoFilterBean.setStartPaymentTimestamp2(startDate2);
                    transactionInfoFilterBean.setEndPaymentTimestamp2(endDate2);
                    break;
                case x.SIGN_UP_FROM_WEB_DATE_TYPE:
                    userRequestFilterBean.setSignupFromWebStartTime(startDate2);
                    userRequestFilterBean.setSignupFromWebEndTime(endDate2);
                    break;
                case x.PRIRITIA_CLIENT_LOGIN_DATE_TYPE:
                    userRequestFilterBean.setPririTiaClientLoginStartTime(startDate2);
                    userRequestFilterBean.setPririTiaClientLoginEndTime(endDate2);
                    break;
                case x.PRIRITIA_WEB_LOGIN_DATE_TYPE:
                    userRequestFilterBean.setPririTiaWebLoginStartTime(startDate2);
                    userRequestFilterBean.setPririTiaWebLoginEndTime(endDate2);
                    break;
                case x.VISIT_MY_ACCCOUNT_DATE_TYPE:

                    userRequestFilterBean.setVisitedMyAccountStartTime(startDate2);
                    userRequestFilterBean.setVisitedMyAccountEndTime(endDate2);
                    break;
                case x.REGISTER_NODE_DATE_TYPE:
                    userRequestFilterBean.setRegisterNodeStartTime(startDate2);
                    userRequestFilterBean.setRegisterNodeEndTime(endDate2);
                    break;
                default:
                    break;
            }
        }

        // Filter strings come back from the saved keys, mostly with the same fallbacks that
        // loadResultsBean uses for the request.
        userItemReferralFilterBean.setExcludeInvitee(sessionBean.getSessionString("excludeInvitee", "Y"));

        userItemReferralFilterBean.setSelectAlliances(sessionBean.getSessionString("selectAlliances", "N"));
        userItemReferralFilterBean.setSelectedAlliances(SignupTrackingAction.getSelectedItemsFromSession("selectedAlliances",
                sessionBean));

        userItemReferralFilterBean.setSelectAllowEmails(sessionBean.getSessionString("selectAllowEmails", ""));
        userItemReferralFilterBean.setSelectEmailOptOut(sessionBean.getSessionString("selectEmailOptOut", ""));
        userItemReferralFilterBean.setSelectPririTiaOptOut(sessionBean.getSessionString("selectPririTiaOptOut", ""));
        userItemReferralFilterBean.setSelectPaymentMessageOptOut(sessionBean.getSessionString("selectPaymentMessageOptOut", ""));


        userItemReferralFilterBean.setSelectGenerations(sessionBean.getSessionString("selectGenerations", "N"));
        userItemReferralFilterBean.setSelectedGenerations(SignupTrackingAction.getSelectedItemsFromSession("selectedGenerations", sessionBean));
        userItemReferralFilterBean.setExcludeTestAccounts(sessionBean.getSessionString("excludeTestAccounts", "Y"));
        userItemReferralFilterBean.setSelectEmailVerifiedStatus(sessionBean.getSessionString("selectEmailVerifiedStatus", ""));
        userItemReferralFilterBean.setSelectBetaStatus(sessionBean.getSessionString("selectBetaStatus", ""));
        userItemReferralFilterBean.setExcludeInvalidEmail(sessionBean.getSessionString("excludeInvalidEmail", ""));

        userItemReferralFilterBean.setSelectAllBillingStatuses(sessionBean.getSessionString("selectAllBillingStatuses", "Y"));
        userItemReferralFilterBean.setSelectedBillingStatuses(SignupTrackingAction.getSelectedItemsFromSession("selectedBillingStatuses",
                sessionBean));

        userItemReferralFilterBean.setSelectEmployees(sessionBean.getSessionString("selectEmployees", "N"));
        userItemReferralFilterBean.setSelectAdmin(sessionBean.getSessionString("selectAdmin", "N"));
        userItemReferralFilterBean.setSelectSystemAdmin(sessionBean.getSessionString("selectSystemAdmin", "N"));
        // The fallback here is an empty string, while loadResultsBean uses "N" for this setting
        // and for selectLocales.
        userItemReferralFilterBean.setSelectConnectionServers(sessionBean.getSessionString("selectConnectionServer", ""));
        userItemReferralFilterBean.setSelectedConnectionServers(SignupTrackingAction.getSelectedItemsFromSession("selectedConnectionServers",
                sessionBean));

        userItemReferralFilterBean.setSelectLocales(sessionBean.getSessionString("selectLocales", ""));
        userItemReferralFilterBean.setSelectedLocales(SignupTrackingAction.getSelectedLocalesFromSession("selectedLocales",
                sessionBean));

        // Display flags are read from the "display..." keys. The subscription-date,
        // tracking-timestamp and cancellation-date fallbacks are a plain false here, because no
        // range-two flags are computed in this method.
        displayFieldsBean.setSelectUserItemID(sessionBean.getSessionBoolean("displayUserItemID", true));//just in case
        displayFieldsBean.setSelectUsername(sessionBean.getSessionBoolean("displayUsername", true));
        displayFieldsBean.setSelectFirstname(sessionBean.getSessionBoolean("displayFirstname", true));
        displayFieldsBean.setSelectLastname(sessionBean.getSessionBoolean("displayLastname", true));
        displayFieldsBean.setSelectEmail(sessionBean.getSessionBoolean("displayEmail", true));
        displayFieldsBean.setSelectAllianceID(sessionBean.getSessionBoolean("displayAllianceID", true));
        displayFieldsBean.setSelectSignupDate(sessionBean.getSessionBoolean("displaySignupDate", true));
        displayFieldsBean.setSelectTrialExpirationDate(sessionBean.getSessionBoolean("displayTrialExpirationDate", true));
        displayFieldsBean.setSelectSubscriptionDate(sessionBean.getSessionBoolean("displaySubscriptionDate", false));
        displayFieldsBean.setSelectNumNodes(sessionBean.getSessionBoolean("displayNumNodes", false));
        displayFieldsBean.setSelectNumPC(sessionBean.getSessionBoolean("displayNumPC",false));
        displayFieldsBean.setSelectNumNas(sessionBean.getSessionBoolean("displayNumNas", false));
        displayFieldsBean.setSelectOnlineNumPC(sessionBean.getSessionBoolean("displayOnlineNumPC", false));
        displayFieldsBean.setSelectOnlineNumNas(sessionBean.getSessionBoolean("displayOnlineNumNas", false));
        displayFieldsBean.setSelectFirstPririTiaClientLoginTime(sessionBean.getSessionBoolean("displayFirstPririTiaClientLoginTime", false));
        displayFieldsBean.setSelectLastPririTiaClientLoginTime(sessionBean.getSessionBoolean("displayLastPririTiaClientLoginTime", false));
        displayFieldsBean.setSelectFirstPririTiaWebLoginTime(sessionBean.getSessionBoolean("displayFirstPririTiaWebLoginTime", false));
        displayFieldsBean.setSelectLastPririTiaWebLoginTime(sessionBean.getSessionBoolean("displayLastPririTiaWebLoginTime", false));
        displayFieldsBean.setSelectNumPririTiaClientLogin(sessionBean.getSessionBoolean("displayNumPririTiaClientLogin", false));
        displayFieldsBean.setSelectE5OrderNumber(sessionBean.getSessionBoolean("displayE5OrderNumber", false));
        displayFieldsBean.setSelectTrackingTimestamp(sessionBean.getSessionBoolean("displayTrackingTimestamp", false));
        displayFieldsBean.setSelectTrackingType(sessionBean.getSessionBoolean("displayTrackingType", false));
        displayFieldsBean.setSelectSubscriptionType(sessionBean.getSessionBoolean("displaySubscriptionType", false));
        displayFieldsBean.setSelectCountry(sessionBean.getSessionBoolean("displayCountry", false));
        displayFieldsBean.setSelectState(sessionBean.getSessionBoolean("displayState", false));
        displayFieldsBean.setSelectCancellationEffectiveDate(sessionBean.getSessionBoolean("displayCancellationEffectiveDate", false));
        displayFieldsBean.setSelectBillingStatus(sessionBean.getSessionBoolean("displayBillingStatus", false));
        displayFieldsBean.setSelectCSName(sessionBean.getSessionBoolean("displayCSName", false));
        displayFieldsBean.setSelectLocale(sessionBean.getSessionBoolean("displayLocale", false));
        displayFieldsBean.setSelectReferral(sessionBean.getSessionBoolean("displayReferral", false));
        displayFieldsBean.setSelectGeneration(sessionBean.getSessionBoolean("displayGeneration", false));
        displayFieldsBean.setSelectNumRenewals(sessionBean.getSessionBoolean("displayNumRenewals", false));
        displayFieldsBean.setSelectProductName(sessionBean.getSessionBoolean("displayProductName", false));

        // Taken from the displayDistinctUsers boolean read from the session at the top.
        displayFieldsBean.setSelectDisplayDistinctUsers(displayDistinctUsers);
        displayFieldsBean.setSelectDisplayGraphic(sessionBean.getSessionBoolean("displayGraphic", false));
        displayFieldsBean.setSelectDisplayCountsTimeseries(sessionBean.getSessionBoolean("displayCountsTimeseries", false));
    }

    /**
     * Delegates to SimpleDateFunctions with the zone id "PST". Callers in this class pass the
     * month already reduced by one and a second of 59.
     */
    public static long getTimeInMilliSeconds(int year, int month, int dayOfMonth, int hourOfDay,  int minute,  int second){
        return SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month,dayOfMonth, hourOfDay, minute, second);
    }



    /**
     * 1. create an ArrayList
     * 2. iterate through the allAvailableItems - add to the arrayList if the selected value is 'Y'
     * @param allAvailableValues
     * @param request
     * @return
     */
    public static ArrayList getSelectedItemsFromRequest(Vector allAvailableValues, HttpServletRequest request){
        // Keeps the order of allAvailableValues, which must not be null. Example: available [4,
        // "a"] with request 4=Y and a=N gives [4]. Entries that are neither String nor Integer are
        // skipped.
        ArrayList selectedItems = new ArrayList();

        for(int i=0; i< allAvailableValues.size(); i++){
            if(allAvailableValues.get(i) instanceof String){
                // The match is exact and case-sensitive, so "y" or "yes" does not select an item.
                if(RequestParams.getParameterString((String)allAvailableValues.get(i), "", request).equals("Y")){
                    selectedItems.add(allAvailableValues.get(i));
                }
            }
            else if(allAvailableValues.get(i) instanceof Integer){
                // An Integer is looked up by its decimal text, so 12 is checked through the
                // parameter "12", and the Integer itself is added.
                if(RequestParams.getParameterString(allAvailableValues.get(i).toString(), "", request).equals("Y")){
                    selectedItems.add(allAvailableValues.get(i));
                }
            }
        }
        return selectedItems;
    }

    /**
     * Same selection as getSelectedItemsFromRequest, copied into an array of the list's size. An
     * empty selection gives a zero-length array, not null.
     */
    public static String[] getSelectedLocalesFromRequest(Vector allAvailableItems, HttpServletRequest request){

        ArrayList selectedItemsFromRequest = new ArrayList();
        String[] selectedItems = null;

        selectedItemsFromRequest = getSelectedItemsFromRequest(allAvailableItems, request);

        selectedItems = new String[selectedItemsFromRequest.size()];

        for(int i=0; i<selectedItemsFromRequest.size(); i++){
            // Throws ClassCastException if a selected entry is an Integer, so the available
            // locales must hold only Strings.
            selectedItems[i] = (String)selectedItemsFromRequest.get(i);
        }

        return selectedItems;
    }
}
