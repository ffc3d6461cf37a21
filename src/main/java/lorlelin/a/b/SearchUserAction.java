/*
 * Runs an account search for the signed-in user and forwards to "success" with the results bean
 * stored under "varSearchUserResultsBean". execute first returns "failure" if an "errors"
 * attribute is already on the request. Otherwise it parses the search type and hands the bean to
 * loadResultsBean. That method picks the alliance ids to search, fills either a username or a time
 * range plus account-type flags from the request, and copies the selected ids, range fields and
 * flags into the session. It then calls setSearchResults once every criterion is on the bean.
 */
package lorlelin.a.b;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;

public class SearchUserAction extends Action{
	/**
	 * Compared with the parsed searchType parameter: 1 reads a username, 2 builds a signup time
	 * range, and any other number builds a subscription date range.
	 */
	public static final int SEACRH_BY_USERNAME = 1;
	public static final int SEACRH_BY_SIGNUP_DATE = 2;
	public static final int SEACRH_BY_SUBSCRIPTION_DATE = 3;
	public static final String SEACRH_BY_STATUS = "status";
	public static final String SEACRH_BY_NUM_NODE = "numNode";
	
	public SearchUserAction(){
	}
	
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception{
		//set up search results
		lorlelin.beans.a.SearchUserResultsBean resultsBean = new lorlelin.beans.a.SearchUserResultsBean();
		// A missing parameter defaults to "1", a username search. A non-numeric value makes
		// Integer.parseInt below throw NumberFormatException, which leaves execute uncaught.
		String searchByType = lorlelin.servlet.util.RequestParams.getParameterString("searchType", String.valueOf(SearchUserAction.SEACRH_BY_USERNAME), request);
		if(request.getAttribute("errors") != null){
			return mapping.findForward("failure");
		}else{
			lorlelin.webTop.server.webPage.SessionManager aSession = new lorlelin.webTop.server.webPage.SessionManager(request);
			
			resultsBean.setSearchBy(Integer.parseInt(searchByType));
			resultsBean = loadResultsBean(resultsBean, request, aSession);
			System.out.println("***no errors***");
			request.setAttribute("varSearchUserResultsBean", resultsBean);
			return mapping.findForward("success");
		}
	}
	
	/**
	 * Fills and returns the same bean it is given; setSearchResults is called last, after the
	 * alliance ids, the phone flag and the search criteria are set.
	 */
	private lorlelin.beans.a.SearchUserResultsBean loadResultsBean(
			final lorlelin.beans.a.SearchUserResultsBean resultsBean,
			final HttpServletRequest request,
			final lorlelin.webTop.server.webPage.SessionManager aSession){
		StringVector selectedAllianceIDs = new StringVector();
		//determine allianceIDs for the search if the authenticated user
		// has permission to search multiple "views" (allianceIDs).
		//if the user is authorized for more than one allianceID then
		//the selected ones are read from the request parameters,
		//otherwise the authorized allianceIDs are used.
		StringVector authAllianceIDs = lorlelin.webTop.server.allianceManagement.AllianceFunctions.getAuthorizedAllianceIDs(aSession.getUserItemID(), lorlelin.webTop.server.allianceManagement.AllianceFunctions.PERMISSION_VIEW_ACCOUNTS);

		// With several authorized alliances, each id is used as a request parameter name and a
		// non-empty value selects it. Example: authorized [X, Y], request has X=on and no Y, so
		// the selection is [X]. If nothing is ticked the selection is empty. With zero or one
		// authorized id, that list is used as is, with no filtering.
		if(authAllianceIDs.size() > 1){
			String value = "";
			for(int i = 0; i < authAllianceIDs.size(); i++){
				value = lorlelin.servlet.util.RequestParams.getParameterString(authAllianceIDs.getString(i), "", request);
				System.out.println("***" + authAllianceIDs.getString(i) + ": " + value);
				if(!StringFunctions.isEmpty(value)){
					selectedAllianceIDs.add(authAllianceIDs.getString(i));
				}
			}
		}else{
			selectedAllianceIDs = authAllianceIDs;
		}
		// The selection is kept in the session as well as on the bean.
		aSession.setSessionObject("selectedAllianceIDs", selectedAllianceIDs);
		resultsBean.setAllianceIDs(selectedAllianceIDs);
		System.out.println("***allianceIDs: " + resultsBean.getAllianceIDs());
		
		//show phone numbers if the AHCC or AHCR alliance is selected
		StringVector allianceIDs = resultsBean.getAllianceIDs();
		// The phone flag is stored as the int 1 or 0 rather than a boolean.
		if(allianceIDs.contains("AHCC") ||
		   allianceIDs.contains("AHCR")			
		){
			resultsBean.setShowPhoneNumber(1);
		}else{
			resultsBean.setShowPhoneNumber(0);
		}
				
		// A username search reads only the name; no range fields or flags are read or written to
		// the session.
		if(resultsBean.getSearchBy() == SEACRH_BY_USERNAME){
			String username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
			
			resultsBean.setUsername(username);
		}else{
			System.out.println("***search by signup date***");
			String startDay = lorlelin.servlet.util.RequestParams.getParameterString("startDay", "", request);
			String startMonth = lorlelin.servlet.util.RequestParams.getParameterString("startMonth", "", request);
			String startYear = lorlelin.servlet.util.RequestParams.getParameterString("startYear", "", request);
			String startHour = lorlelin.servlet.util.RequestParams.getParameterString("startHour", "", request);
			String startMin = lorlelin.servlet.util.RequestParams.getParameterString("startMin", "", request);

			String endDay = lorlelin.servlet.util.RequestParams.getParameterString("endDay", "", request);
			String endMonth = lorlelin.servlet.util.RequestParams.getParameterString("endMonth", "", request);
			String endYear = lorlelin.servlet.util.RequestParams.getParameterString("endYear", "", request);
			String endHour = lorlelin.servlet.util.RequestParams.getParameterString("endHour", "", request);
			String endMin = lorlelin.servlet.util.RequestParams.getParameterString("endMin", "", request);

			boolean selectTrial = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectTrial", false, request);
			boolean selectPaid = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectPaid", false, request);
			boolean selectLimited = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectLimited", false, request);
			boolean selectVIP = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectVIP", false, request);
			boolean selectTestAccount = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectTestAccount", false, request);

			
			// The raw strings are saved even when empty, replacing whatever the session held from
			// a previous search.
			aSession.setSessionString("startDay", startDay);
			aSession.setSessionString("startMonth", startMonth);
			aSession.setSessionString("startYear", startYear);
			aSession.setSessionString("startHour", startHour);
			aSession.setSessionString("startMin", startMin);
			aSession.setSessionString("endDay", endDay);
			aSession.setSessionString("endMonth", endMonth);
			aSession.setSessionString("endYear", endYear);
			aSession.setSessionString("endHour", endHour);
			aSession.setSessionString("endMin", endMin);

			aSession.setSessionBoolean("selectTrial", selectTrial);
			aSession.setSessionBoolean("selectPaid", selectPaid);
			aSession.setSessionBoolean("selectLimited", selectLimited);
			aSession.setSessionBoolean("selectVIP", selectVIP);
			aSession.setSessionBoolean("selectTestAccount", selectTestAccount);
			
			if(resultsBean.getSearchBy() == SEACRH_BY_SIGNUP_DATE){
				// Every field is parsed as an int, so an empty or non-numeric field throws
				// NumberFormatException. The month is reduced by one before the call, so a form
				// value of 3 is passed as 2. Seconds are fixed at 0 and the zone id is "PST".
				long startTime = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(startYear), Integer.parseInt(startMonth)- 1 ,Integer.parseInt(startDay), Integer.parseInt(startHour), Integer.parseInt(startMin), 0);
				long endTime = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(endYear), Integer.parseInt(endMonth)- 1, Integer.parseInt(endDay) , Integer.parseInt(endHour), Integer.parseInt(endMin), 0);

				resultsBean.setStartTime(startTime);
				resultsBean.setEndTime(endTime);
			}else{
				// Subscription dates stay as text joined in year-month-day hour:min:00 order with
				// no padding; a month field of "5" stays "5", not "05".
				resultsBean.setSubscribeStartDate(startYear + "-" + startMonth + "-" + startDay + " " + startHour + ":" + startMin + ":00");
				resultsBean.setSubscribeEndDate(endYear + "-" + endMonth + "-" + endDay + " " + endHour + ":" + endMin + ":00");				
			}
			resultsBean.setSelectTrial(selectTrial);
			resultsBean.setSelectPaid(selectPaid);
			resultsBean.setSelectLimited(selectLimited);
			resultsBean.setSelectVIP(selectVIP);
			resultsBean.setSelectTestAccount(selectTestAccount);
		}
		
		// Runs the search on the fully filled bean, so it must stay after every setter above.
		resultsBean.setSearchResults();

		return resultsBean;
	}
}
