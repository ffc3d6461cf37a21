/*
 * Handles a POST that rewrites a message text's body, locale, subject and sender email, then
 * returns the browser to the page of the member that owns the text. MessageManager's permission
 * check runs first and redirects refused callers to the set list. MessageTextDAO loads the text
 * from the request, and the four string parameters replace its fields as received. The same DAO
 * then writes it back.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageMember;
import lorlelin.beans.message.MessageText;
import lorlelin.daos.message.MessageTextDAO;

public class UpdateMessageText extends HttpServlet {

    public static final String PARAMETER_MESSAGE                = "Message";
    public static final String PARAMETER_LOCALE                 = "Locale";
    public static final String PARAMETER_SUBJECT                = "Subject";
    public static final String PARAMETER_SENDER_EMAIL           = "SenderEmail";

    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response)
        throws ServletException, IOException {
        if (!MessageManager.getIsMessageManagementAllowed(request)) {
            response.sendRedirect("/MessageSets.jsp");
            return;
        }
        // These are plain strings with no parsing, so a missing parameter arrives as null and is
        // passed to its setter unchanged.
        String message       = request.getParameter(PARAMETER_MESSAGE);
        String locale        = request.getParameter(PARAMETER_LOCALE);
        String subject       = request.getParameter(PARAMETER_SUBJECT);
        String senderEmail   = request.getParameter(PARAMETER_SENDER_EMAIL);

        System.out.println("Update MessageText: "
                    + message
                    + ", " + locale
                    + ", " + subject
                    + ", " + senderEmail
                           );
        MessageMember messageMemberBean = null;
        try {

            MessageTextDAO dao = new MessageTextDAO();
            MessageText foundMessageText =
                dao.getMessageTextBean(request);

            // The owning member is read before the update, and its ID builds the return URL.
            messageMemberBean  = foundMessageText.getMessageMember();
            foundMessageText.setMessage(message);
            foundMessageText.setLocale(locale);
            foundMessageText.setSubject(subject);
            foundMessageText.setSenderEmail(senderEmail);

            dao.executeUpdate(foundMessageText);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            // Wrapping the failure in ServletException ends doPost here, so the redirect below is
            // only reached after a successful update.
            throw new ServletException(e);
        }

        response.sendRedirect("/MessageMember.jsp?MessageMemberID="
                + messageMemberBean.getMessageMemberID());
    }
}
