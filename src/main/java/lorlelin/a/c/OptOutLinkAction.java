/*
 * Prepares the opt-out page from a link's query parameters, where g1 carries a user item id and g2
 * an encrypted email. An AllianceID, when present, is kept in the session. It reuses an OptOutForm
 * an earlier step already put under "varOptOutBean", or creates one, then fills it and stores it
 * back under that name before forwarding to "success".
 */
package lorlelin.a.c;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;

public class OptOutLinkAction extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		    throws Exception {
		String userItemID = lorlelin.servlet.util.RequestParams.getParameterString("g1","",request);
		String encryptedEmail = lorlelin.servlet.util.RequestParams.getParameterString("g2","",request);
		String allianceID = lorlelin.servlet.util.RequestParams.getParameterString("AllianceID","",request);
		
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		if(!StringFunctions.isEmpty(allianceID)){
		    mgr.setSessionString("AllianceID",allianceID);
		}

		
		lorlelin.beans.d.OptOutForm bean = null;
		if(request.getAttribute("varOptOutBean")!=null){
			bean = (lorlelin.beans.d.OptOutForm)request.getAttribute("varOptOutBean");
			System.out.println("***opt out bean exists in attribute***");
		}
		else{
			bean = new lorlelin.beans.d.OptOutForm();
		}
		
        if(!StringFunctions.isEmpty(userItemID)){
        	// Integer.parseInt throws NumberFormatException for a non-numeric g1, and that
        	// exception leaves execute uncaught.
        	bean.setUserItemID(Integer.parseInt(userItemID));
        }
        
        if(!StringFunctions.isEmpty(encryptedEmail)){
        	// The link is built only when g2 is present, and it repeats g1 and g2 exactly as
        	// received. An empty g1 yields "g1=" in the link.
        	bean.setEncryptedEmail(encryptedEmail);
        	
		    // create verification link message
		    String verificationLink = lorlelin.summit.util.ServerConfig.getServerURL() 
		            						+ "servlet/lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor"
		            						+ "?" + "g1" + "=" + userItemID
		            						+ "&" + "g2" + "=" + encryptedEmail;
		    
		    bean.setVerificationLink(verificationLink);
        	
        }
        request.setAttribute("varOptOutBean", bean);
		return mapping.findForward("success");
	}

}
