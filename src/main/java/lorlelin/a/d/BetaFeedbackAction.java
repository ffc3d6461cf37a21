/*
 * Struts action that sends a visitor's feedback as an email to a fixed mailbox. execute checks
 * that the email and feedback parameters are present and that the email has valid syntax. It then
 * fills a text template loaded by getEmailHtmlMaker and sends the result through the configured
 * SMTP server. The success forward is returned whether or not sending throws IOException; only
 * invalid input leads to failure.
 */
package lorlelin.a.d;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.communication.server.SmtpMessage;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;

public class BetaFeedbackAction extends Action{
	/**
	 * Mailbox that receives every feedback message; it is also the first value substituted into
	 * the template.
	 */
	public static final String BETA_MPROGRAM_EMAIL = "feedback@feedback-desk.example";
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String email = lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);
		String feedback = lorlelin.servlet.util.RequestParams.getParameterString("feedback", "", request);
		// All three conditions must hold before any mail is built; an empty or malformed email, or
		// empty feedback, goes straight to the failure forward.
		if(!StringFunctions.isEmpty(email) && 
				DataFormatCheck.isEmailSyntaxValid(email) &&
				!StringFunctions.isEmpty(feedback)){
			HtmlMaker htmlMaker = new HtmlMaker(getEmailHtmlMaker());
			SmtpMessage smtp = null;
			try{
				String smtpServer = lorlelin.summit.util.ServerConfig.getSmtpServer();
				System.out.println("Got SMTP Server: "+smtpServer+".");
				smtp = new SmtpMessage(smtpServer,null);
				smtp.from("beta@feedback-desk.example");
				smtp.to(BETA_MPROGRAM_EMAIL);
				StringBuffer buffer = new StringBuffer(1024);
				// reset points the maker at the empty buffer, whose contents after the three
				// doReplace calls become the message body.
				htmlMaker.reset(buffer);
				htmlMaker.doReplace(BETA_MPROGRAM_EMAIL);
				htmlMaker.doReplace(email);
				htmlMaker.doReplace(feedback);
				smtp.contents(buffer.toString());
				smtp.sendMessage();
				smtp.close();
			}catch(IOException ioe){
				ioe.printStackTrace();
				try{ if(smtp != null) smtp.close(); }catch(IOException e){}
			}
			return mapping.findForward("success");
		}
		else return mapping.findForward("failure");
	}
	
	/**
	 * Builds a new HtmlTemplate from rdBetaFeedbackEmail.txt in the root template directory on
	 * every call, so each request gets its own template instance.
	 */
	private synchronized static lorlelin.servlet.util.HtmlTemplate getEmailHtmlMaker(){
		return new lorlelin.servlet.util.HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "rdBetaFeedbackEmail.txt");
	}
}
