/*
 * Applies bulk changes chosen on the signup tracking page to the users ticked there. execute runs
 * the same three login checks as the export action but accepts only full admin status and the full
 * admin session flag. It then reads the requested change with loadBean and collects the ticked
 * user item ids. Finally it either marks those users as test accounts or moves their trial
 * expiration. Each change is written to the useritem table and also applied to the matching
 * RowData objects of the SearchResults bean cached under "SignupTrackingResultsBean".
 */
package lorlelin.marketingSystem.a;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.SearchResults;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class SignupTrackingUpdateAction extends Action {
	/**
	 * These are values of the updateType request parameter.
	 */
	public static final int SET_TO_TEST_ACCOUNT = 1;
	public static final int EXTEND_TRIAL_PERIOD = 2;
	/**
	 * These are values of extendFromDateType. They reuse 1 and 2, but they are compared against a
	 * different parameter from the update types above.
	 */
	public static final int EXTEND_FROM_SIGNUP_DATE = 1;
	public static final int EXTEND_FROM_TRIAL_EXPIRE_DATE = 2;
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SessionManager mgr = new SessionManager(request);
		int userItemID = mgr.getUserItemID();
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);
		
		// View-only admins are turned away here, unlike in the export and chart actions.
		if (!mgr.getIsLoggedIn()) {
			System.out.println("***failed log in, forward to login***");
			return mapping.findForward("notloggedin");
		} else if (!status.hasAdminStatus()) {
			System.out.println("***not admin, forward to home***");
			return mapping.findForward("nonadmin");
		} else if (!mgr.getIsAdminLoggedIn()) {
			System.out.println("***failed admin log in, forward to admin login***");
			return mapping.findForward("timeout");
		}

		
		ActionErrors errors = null;
		// An "errors" attribute already on the request sends it to "failure" before anything is
		// read or changed.
		if (request.getAttribute("errors") != null) {
			errors = (ActionErrors)request.getAttribute("errors");
			return mapping.findForward("failure");
		}
		
		lorlelin.marketingSystem.c.a_2 updateUsersBean = loadBean(request);
		// loadBean passes -1 as the default for updateType, so a request without it stops here.
		// Any other value outside the two cases falls through the switch to the final "success"
		// forward.
		if (updateUsersBean.getUpdateType() == -1)
			return mapping.findForward("failure");;
			
		StringBuffer uIDs = new StringBuffer();
		ArrayList userItemIDs = new ArrayList();
		String name = null;
		String value = null;
			
		// Selected users arrive as "check_*" parameters holding their user item ids
		for (Enumeration eId = request.getParameterNames(); eId.hasMoreElements();) { 
			name = (String)eId.nextElement();
			value = lorlelin.servlet.util.RequestParams.getParameterString(name,"",request);
			// Only parameters whose names start with "check_" and whose values are non-empty are
			// collected. The value, not the name's suffix, is taken as the user item id. Each id
			// goes into a comma list for the IN clause and into a list of Long keys for the cached
			// rows.
			if (name.startsWith("check_") && !StringFunctions.isEmpty(value)) {
				if (uIDs.length() > 0) {
					uIDs.append(",");
				}
				System.out.println("***name.substring(6): "+name.substring(6)+" value: "+value);

				uIDs.append(value);
				System.out.println("***add "+Long.parseLong(value)+" to userItemIDs");
				userItemIDs.add(new Long(Long.parseLong(value)));
			} 					
		}
		
		SearchResults resultsBean = null;
		// Without a cached results bean nothing is updated and the request forwards to "failure".
		if (mgr.getSessionObject("SignupTrackingResultsBean") != null) {
			resultsBean = (SearchResults)mgr.getSessionObject("SignupTrackingResultsBean");
			String sql = null;
			Connection con = null;
			PreparedStatement ps = null;
			System.out.println("***updateType: "+updateUsersBean.getUpdateType());
			switch (updateUsersBean.getUpdateType()) {
			case SET_TO_TEST_ACCOUNT:
				// One statement ORs bit 1024 into status for every selected id and leaves the
				// other bits unchanged. For example, status 4 becomes 1028.
				sql = "update useritem set status = status|1024 where useritemid in ("+uIDs+")";
				try {
					con = ConnectionPools.getConnection();
					ps = con.prepareStatement(sql);
					System.out.println("***set to test account sql: "+ps.toString());
					ps.executeUpdate();
					// The commit happens before the cached rows are marked, so if marking throws,
					// the table change still stands.
					con.commit();
					updateUserRowDataObjectsToTestAccounts(resultsBean,userItemIDs);
					updateUsersBean.setUpdateSuccessful(true);
					ConnectionPools.closeAndCatch(ps,con);
				} catch (Throwable t) {
					// On failure the connection is closed, the error flag is set, and the path
					// still forwards to "refetch" below.
					ConnectionPools.closeConnectionAndCatchExceptions(con);
					System.out.println("**Set to test account throws an exception!!!");
					updateUsersBean.setErrorEncountered(true);
					t.printStackTrace();
				}
				updateUsersBean.setUpdateSuccessful(true);
				return mapping.findForward("refetch");
				
			case EXTEND_TRIAL_PERIOD:
				sql = "update useritem set expiration = ? where useritemid = ?";
				try {
					con = ConnectionPools.getConnection();
					ps = con.prepareStatement(sql);
					// Each selected id is looked up by its Long key in the cached map to get the
					// row holding the dates that the extension starts from.
					HashMap userRowDataHashMap = resultsBean.getUserIDRowDataMap();
					RowData userRowData = null;
					long newExpiraionTime = -1;
					Long uerIDObject = null;
					for (int index = 0; userItemIDs!=null && index < userItemIDs.size(); index++) {
						uerIDObject = (Long)userItemIDs.get(index);
						userRowData = (RowData)(userRowDataHashMap.get(uerIDObject));
						
						switch (updateUsersBean.getExtendFromDateType()) {
						case EXTEND_FROM_SIGNUP_DATE:
							// The extension is numDays whole days of 86,400,000 ms added to the
							// chosen base date. For example, numDays 14 adds 1,209,600,000 ms to
							// the signup date.
							newExpiraionTime = userRowData.getSignupdate() + (86400000L*updateUsersBean.getNumDays());
							break;
						case EXTEND_FROM_TRIAL_EXPIRE_DATE:
							newExpiraionTime = userRowData.getTrialExpirationDate() + (86400000L*updateUsersBean.getNumDays());
							break;
						}
						
						ps.setLong(1, newExpiraionTime);
						ps.setLong(2, userRowData.getUseritemID());
						System.out.println("***extend trial sql: "+ps.toString());
						ps.executeUpdate();
						// Each row is committed separately, so rows handled before a failure keep
						// their new expiration.
						con.commit();
						// The cached row and the results bean are set to the value just stored,
						// passing 2 to updateUserRowData.
						userRowData.setTrialExpirationDate(newExpiraionTime);
						resultsBean.updateUserRowData(userRowData,2);
					
					}

					
					updateUsersBean.setUpdateSuccessful(true);
					ConnectionPools.closeAndCatch(ps,con);	
				} catch (Throwable t) {
					ConnectionPools.closeConnectionAndCatchExceptions(con);
					System.out.println("**Extend trial expire peirod throws an exception!!!");
					updateUsersBean.setErrorEncountered(true);
					t.printStackTrace();
				}
				// On both success and failure, the results bean is written back to the session and
				// both beans are put on the request for the "success" view.
				mgr.setSessionObject("SignupTrackingResultsBean", resultsBean);
				request.setAttribute("varSignupTrackingResultsBean", resultsBean);
				request.setAttribute("varSignupTrackingUpdateBean",updateUsersBean);
				return mapping.findForward("success");
			}
		} else {
			return mapping.findForward("failure");
		}

		return mapping.findForward("success");
		
	}
	

	
	/**
	 * Marks each selected user's cached RowData as a test account, matching the bit set in the
	 * table, and passes the row to updateUserRowData with 1. Every id in the list must be a key in
	 * the bean's user id map.
	 */
	public SearchResults updateUserRowDataObjectsToTestAccounts(SearchResults resultsBean, ArrayList userItemIDs) {
		Long userIDObject = null;
		RowData userRowData = null;
		UserStatus status = null;
		HashMap userRowDataHashMap = resultsBean.getUserIDRowDataMap();
		for (int index = 0; userItemIDs!=null && index < userItemIDs.size(); index++) {
			userIDObject = (Long)userItemIDs.get(index);
			userRowData = (RowData)(userRowDataHashMap.get(userIDObject));
			status = userRowData.getStatus();
			status.setTestAccountStatus(true);
			userRowData.setStatus(status);
			resultsBean.updateUserRowData(userRowData,1);
		}
		return resultsBean;
	}
	
	/**
	 * Copies updateType, extendFromDateType and numDays from the request into a new update bean,
	 * passing -1 as the default for each.
	 */
	public lorlelin.marketingSystem.c.a_2 loadBean(HttpServletRequest request) {
		lorlelin.marketingSystem.c.a_2 updateBean = new lorlelin.marketingSystem.c.a_2();
		
		int updateType = lorlelin.servlet.util.RequestParams.getParameterInt("updateType",-1,request);
		int extendFromDateType = lorlelin.servlet.util.RequestParams.getParameterInt("extendFromDateType",-1,request);
		int numDays = lorlelin.servlet.util.RequestParams.getParameterInt("numDays",-1,request);
		System.out.println("***updateType: "+updateType);
		System.out.println("***extendFromDateType: "+extendFromDateType);
		System.out.println("***numDays: "+numDays);
		
		updateBean.setUpdateType(updateType);
		updateBean.setNumDays(numDays);
		updateBean.setExtendFromDateType(extendFromDateType);
		
		return updateBean;
	}
	
	/**
	 * Builds a map from user item id, boxed as Long to match the Long keys used for lookups, to
	 * its RowData. A repeated id keeps the last row, and a null list gives an empty map.
	 */
	public HashMap createUserRowDataHashMap(ArrayList searchResults) {
		HashMap userRowDataMap = new HashMap();
		RowData userRowData = null;
		for (int index = 0; searchResults!=null&&index<searchResults.size(); index++) {
			userRowData = (RowData)searchResults.get(index);
			userRowDataMap.put(new Long(userRowData.getUseritemID()),userRowData);
		}
		return userRowDataMap;
	}
	
}
