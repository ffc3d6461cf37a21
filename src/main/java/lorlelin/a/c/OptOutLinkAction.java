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
		String userItemID = lorlelin.servlet.util.a_2.getParameterString("g1","",request);
		String encryptedEmail = lorlelin.servlet.util.a_2.getParameterString("g2","",request);
		String allianceID = lorlelin.servlet.util.a_2.getParameterString("AllianceID","",request);
		
		lorlelin.webTop.server.webPage.a_2 mgr = new lorlelin.webTop.server.webPage.a_2(request);
		if(!StringFunctions.isEmpty(allianceID)){
		    mgr.setSessionString("AllianceID",allianceID);
		}

		
		lorlelin.beans.d.a_2 bean = null;
		if(request.getAttribute("varOptOutBean")!=null){
			bean = (lorlelin.beans.d.a_2)request.getAttribute("varOptOutBean");
			System.out.println("***opt out bean exists in attribute***");
		}
		else{
			bean = new lorlelin.beans.d.a_2();
		}
		
        if(!StringFunctions.isEmpty(userItemID)){
        	bean.setUserItemID(Integer.parseInt(userItemID));
        }
        
        if(!StringFunctions.isEmpty(encryptedEmail)){
        	bean.setEncryptedEmail(encryptedEmail);
        	
		    // create verification link message
		    String verificationLink = lorlelin.summit.util.c.getServerURL() 
		            						+ "servlet/lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor"
		            						+ "?" + "g1" + "=" + userItemID
		            						+ "&" + "g2" + "=" + encryptedEmail;
		    
		    bean.setVerificationLink(verificationLink);
        	
        }
        request.setAttribute("varOptOutBean", bean);
		return mapping.findForward("success");
	}

}
