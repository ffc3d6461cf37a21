/*
 * Routes a visitor by alliance ID. The AllianceID parameter is checked against the alliance table
 * through checkAllianceID; an empty or unknown ID goes to "download" without touching the session.
 * A known ID is saved in the session under AllianceID and then picks the forward: "AS" goes to
 * "home" when page is "home" and to "download" otherwise, "APW" goes to "apwDownload", and any
 * other known alliance goes to "signup".
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.util.PreparedStatements;
import lorlelin.util.StringFunctions;

/**
 * Take in referral code and send user to corresponding page depending on the
 * referral. Check if alliance exists. If not, forward to download page
 * 
 */
public class TryAction extends Action {

	/**
	 * Check if alliance exists. If not, forward to download page
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***TryAction.execute()***");

		// get input parameters

		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		String allianceID = lorlelin.servlet.util.RequestParams.getParameterString("AllianceID", "", request);
		String page = lorlelin.servlet.util.RequestParams.getParameterString("page", "", request);

		// missing or unknown alliance goes to the download page
		if (StringFunctions.isEmpty(allianceID) || !checkAllianceID(allianceID)) {
			return mapping.findForward("download");
		}
		
		System.out.println("***allianceID: " + allianceID);
		mgr.setSessionString("AllianceID", allianceID);
		if ("AS".equals(allianceID)){
			if (page.equals("home")){
				return mapping.findForward("home");
			}
			return mapping.findForward("download");
			
		} else if ("APW".equals(allianceID)){
			return mapping.findForward("apwDownload");
		} else{
			return mapping.findForward("signup");
		}

	}

	/**
	 * Check if the alliance ID exists in the alliance table
	 */
	public static boolean checkAllianceID(String allianceID) {

		boolean result = false;
		String sql = "select count(*) from alliance where allianceid=?";
		int count = PreparedStatements.getInt(sql, allianceID, 0);

		// Any count above zero, including several rows for the same ID, counts as existing.
		if (count > 0) {
			result = true;
		}

		return result;

	}
}
