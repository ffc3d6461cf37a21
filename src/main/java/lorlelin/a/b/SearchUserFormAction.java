/*
 * Checks that the session user is logged in and may view accounts, then builds a search-form bean
 * from session state and request parameters and puts it in request scope for the page. execute
 * gates access and picks the "failure" or "success" forward, and it calls loadBean to fill the
 * bean. loadBean gathers several things: the alliance IDs the user is authorized for, with a
 * selection flag for each, a start/end date range, account-type flags, and account-creation
 * permissions and messages. Session keys written by earlier requests are the state shared between
 * those requests and this form.
 */
package lorlelin.a.b;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.b.StringVector;

public class SearchUserFormAction  extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	    throws Exception {
		System.out.println("***SearchUserFormAction.execute()***");
		
		// The session manager supplies the user ID and username; the password is then looked up by
		// that ID so the pair can be passed to the permission check.
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		int userID = mgr.getUserItemID();
		String username = mgr.getUsername();
		String password = lorlelin.webTop.server.UserItemQueries.getPassword(userID);
		// The || short-circuits, so the view-accounts permission is only queried for a logged-in
		// user; failing either test returns the "failure" forward.
		if(!mgr.getIsLoggedIn() || !lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasViewAccountsPermission(username, password)){
			System.out.println("***failed log in or doesn not have view accounts right***");
	    	return mapping.findForward("failure");
    	}
		else{
			lorlelin.beans.a.SearchUserBean  searchBean =  null;
			lorlelin.beans.a.SearchUsernameBean searchUsernameBean = null;
			// Reuses a username search bean already placed in this request under the same key,
			// otherwise starts an empty one; either way it is stored back before forwarding.
			if(request.getAttribute("varSearchUsernameBean")!=null){
				searchUsernameBean = (lorlelin.beans.a.SearchUsernameBean)request.getAttribute("varSearchUsernameBean");
			}
			else{
				searchUsernameBean = new lorlelin.beans.a.SearchUsernameBean();
			}
			
		    if(request.getAttribute("varSearchUserBean")!=null){
		        searchBean = (lorlelin.beans.a.SearchUserBean)request.getAttribute("varSearchUserBean");
		    }
		    else{
		        searchBean = new lorlelin.beans.a.SearchUserBean();
		    }
		    
			// loadBean always returns a newly built bean, so the bean stored in the request is the
			// one loadBean builds.
			searchBean = loadBean(mgr,request);
		    
		    request.setAttribute("varSearchUsernameBean", searchUsernameBean);
		    request.setAttribute("varSearchUserBean", searchBean);
			System.out.println("***SearchUserAction forward to searchUser.jsp***");
	    	return mapping.findForward("success");
		}	
	}

	/**
	 * Builds a new SearchUserBean from the session, the current clock and two request parameters;
	 * mgr must be non-null because it is used on the first lines.
	 */
	public static lorlelin.beans.a.SearchUserBean loadBean(lorlelin.webTop.server.webPage.SessionManager mgr, HttpServletRequest request){
		lorlelin.beans.a.SearchUserBean userBean = new lorlelin.beans.a.SearchUserBean();
		System.out.println("***SearchUserFormAction.loadBean()***");
		
		//alliance
		StringVector authorizedAllianceIDs = lorlelin.webTop.server.allianceManagement.AllianceFunctions.getAuthorizedAllianceIDs(mgr.getUserItemID(), lorlelin.webTop.server.allianceManagement.AllianceFunctions.PERMISSION_VIEW_ACCOUNTS);
		// True as soon as at least one authorized alliance ID exists, e.g. a single ID already
		// gives true.
		userBean.setHasMultipleAlliaces(authorizedAllianceIDs.size()>0);
		userBean.setAuthAllianceIDs(authorizedAllianceIDs);
		
		//alliance selection flags from the session selection
		lorlelin.util.b.BooleanVector allianceSelectBooleans = new lorlelin.util.b.BooleanVector();
		boolean selected = false;
		StringVector selectedAllianceIDs = (StringVector)mgr.getSessionObject("selectedAllianceIDs");
		// Produces one flag per authorized ID in the same order, so index i of the flags matches
		// index i of the IDs; e.g. authorized [a, b, c] with session selection [b] gives [false,
		// true, false], and a missing or empty selection gives all false.
		for(int i=0; i<authorizedAllianceIDs.size(); i++){
			selected = false;
			if(selectedAllianceIDs!=null && selectedAllianceIDs.size()>0 && selectedAllianceIDs.contains(authorizedAllianceIDs.getString(i))){
				selected = true;
			}
			allianceSelectBooleans.add(selected);
		}
		userBean.setAllianceIDsSelectBooleans(allianceSelectBooleans);
		
		//get info to set date	
		long now = System.currentTimeMillis();
		// Current date and time fields in the named zone supply the defaults for the end of the
		// range.
		int year 	= SimpleDateFunctions.getField(now, "PST", Calendar.YEAR);
		int month 	= SimpleDateFunctions.getField(now, "PST", Calendar.MONTH);
		int day 	= SimpleDateFunctions.getField(now, "PST", Calendar.DAY_OF_MONTH);
		int hour 	= SimpleDateFunctions.getField(now, "PST", Calendar.HOUR_OF_DAY);
		int min 	= SimpleDateFunctions.getField(now, "PST", Calendar.MINUTE);
		
		//get date from session if exist
		String startYear  =  mgr.getSessionString("startYear", "2006");
		String startMonth =  mgr.getSessionString("startMonth", "1");
		String startDay   =  mgr.getSessionString("startDay", "1");
		String startHour  =  mgr.getSessionString("startHour", "0");
		String startMin   =  mgr.getSessionString("startMin", "0");
		String endYear    =  mgr.getSessionString("endYear", String.valueOf(year));
		// Calendar.MONTH counts from zero, so one is added to give a 1-based month like the start
		// default of "1"; e.g. a field value of 0 becomes "1".
		String endMonth   =  mgr.getSessionString("endMonth", String.valueOf(month+1));
		String endDay     =  mgr.getSessionString("endDay", String.valueOf(day));
		String endHour    =  mgr.getSessionString("endHour", String.valueOf(hour));
		String endMin     =  mgr.getSessionString("endMin", String.valueOf(min));
		
		//get accType from session
		boolean selectTrial =  mgr.getSessionBoolean("selectTrial", false);
		boolean selectPaid  =  mgr.getSessionBoolean("selectPaid", false);
		boolean selectLimited = mgr.getSessionBoolean("selectLimited", false);
		boolean selectVIP   =  mgr.getSessionBoolean("selectVIP", false);
		boolean selectTestAccount=  mgr.getSessionBoolean("selectTestAccount", false);
		// With no account type stored as selected, trial is turned on, so at least one type flag
		// is always true.
		if(!selectTrial && !selectPaid && !selectLimited && !selectVIP && !selectTestAccount){
			selectTrial = true;
		}
		
		System.out.println("***startYear: "+startYear);		
		System.out.println("***startMonth: "+startMonth);		
		System.out.println("***startDay: "+startDay);		
		System.out.println("***startHour: "+startHour);		
		System.out.println("***startMin: "+startMin);		
		System.out.println("***endYear: "+endYear);		
		System.out.println("***endMonth: "+endMonth);		
		System.out.println("***endDay: "+endDay);		
		System.out.println("***endHour: "+endHour);		
		System.out.println("***endMin: "+endMin);		
		System.out.println("***selectTrial: "+selectTrial);		
		System.out.println("***selectPaid: "+selectPaid);		
		System.out.println("***selectLimited: "+selectLimited);		
		System.out.println("***selectVIP: "+selectVIP);		
		System.out.println("***selectTestAccount: "+selectTestAccount);		
		
		//set start and end date
		try{
			// The setters run in order inside one try, so a non-numeric session value stops every
			// later date setter; those fields keep the bean's own initial values while the method
			// carries on.
			userBean.setStartYear(Integer.parseInt(startYear));
		    userBean.setStartMonth(Integer.parseInt(startMonth));
		    userBean.setStartDay(Integer.parseInt(startDay));
		    userBean.setStartHour(Integer.parseInt(startHour));
		    userBean.setStartMin(Integer.parseInt(startMin));
		    userBean.setEndYear(Integer.parseInt(endYear));
		    userBean.setEndMonth(Integer.parseInt(endMonth));
		    userBean.setEndDay(Integer.parseInt(endDay));
		    userBean.setEndHour(Integer.parseInt(endHour));
		    userBean.setEndMin(Integer.parseInt(endMin));
	    }
    	catch(NumberFormatException nfe){
    		nfe.printStackTrace();
    	}
	    userBean.setSelectTrial(selectTrial);
	    userBean.setSelectPaid(selectPaid);
		userBean.setSelectLimited(selectLimited);
	    userBean.setSelectVIP(selectVIP);
	    userBean.setSelectTestAccount(selectTestAccount);

	    
		//create HCC/HCR account message:
	    boolean hasCreateHCCAccPerm = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasAlliancePermission(mgr.getUsername(),lorlelin.webTop.server.UserItemQueries.getPassword(mgr.getUserItemID()), "AHCC", 2, 1);
	    boolean hasCreateHCRAccPerm = lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasAlliancePermission(mgr.getUsername(),lorlelin.webTop.server.UserItemQueries.getPassword(mgr.getUserItemID()), "AHCR", 2, 1);
	    // Parameters absent from the request become empty strings and are passed to the bean
	    // unchanged.
	    String hccAccCreated = lorlelin.servlet.util.RequestParams.getParameterString("hccSuccess","",request);
	    String hcrAccCreated = lorlelin.servlet.util.RequestParams.getParameterString("hcrSuccess","",request);
		System.out.println("***hasCreateHCCAccPerm: "+hasCreateHCCAccPerm);
		System.out.println("***hasCreateHCRAccPerm: "+hasCreateHCRAccPerm);
		System.out.println("***hccAccCreated: "+hccAccCreated);
		System.out.println("***hcrAccCreated: "+hcrAccCreated);
	    userBean.setHasCreateHCCAccountPermission(hasCreateHCCAccPerm);
	    userBean.setHasCreateHCRAccountPermission(hasCreateHCRAccPerm);
	    userBean.setHccAccCreateSuccessful(hccAccCreated);
	    userBean.setHcrAccCreateSuccessful(hcrAccCreated);
	    
		
	    return userBean;
		
	}
}
