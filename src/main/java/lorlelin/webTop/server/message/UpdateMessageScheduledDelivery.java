/*
 * Handles a POST that changes a scheduled delivery's enabled flag, day type and relative day
 * count, then returns the browser to the owning message set's page. Callers failing
 * MessageManager's permission check are redirected to the set list before any parameter is read.
 * MessageScheduledDeliveryDAO loads the delivery from the request, and its three fields are
 * replaced with the parsed values. The same DAO then saves it, and the message set taken from the
 * loaded delivery supplies the redirect.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.beans.message.MessageScheduledDelivery;
import lorlelin.beans.message.MessageSet;
import lorlelin.daos.message.MessageScheduledDeliveryDAO;

public class UpdateMessageScheduledDelivery extends HttpServlet {

    public static final String PARAMETER_IS_ENABLED          = "IsEnabled";
    public static final String PARAMETER_DAY_TYPE            = "DayType";
    public static final String PARAMETER_RELATIVE_DAYS       = "RelativeDays";

    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response)
        throws ServletException, IOException { 
        if (!MessageManager.getIsMessageManagementAllowed(request)) {
            response.sendRedirect("/MessageSets.jsp");
            return;
        }
        // A missing or non-numeric value makes parseInt throw NumberFormatException outside the
        // try, ending the request before the DAO is touched.
        int     messageScheduledDeliveryID =
            Integer.parseInt(request.getParameter("MessageScheduledDeliveryID"));
        // Any integer other than 0 enables delivery, so "1" and "2" both give true while "0" gives
        // false.
        boolean isEnabled        = Integer.parseInt(request.getParameter(PARAMETER_IS_ENABLED)) == 0 ? false : true;
        int     dayType          = Integer.parseInt(request.getParameter(PARAMETER_DAY_TYPE));
        int     relativeDays     = Integer.parseInt(request.getParameter(PARAMETER_RELATIVE_DAYS));
        System.out.println("Got: ID= " + messageScheduledDeliveryID
                           + ", isEnabled= " + isEnabled
                           + ", dayType="    + dayType
                           + ", relativeDays= " + relativeDays
                           );
        MessageSet messageSetBean = null;
        try {

            MessageScheduledDeliveryDAO dao = new MessageScheduledDeliveryDAO();
            MessageScheduledDelivery foundMessageScheduledDelivery =
                dao.getMessageScheduledDeliveryBean(request);

            // Read before the setters and the update so the redirect has the set ID.
            messageSetBean  = foundMessageScheduledDelivery.getMessageSet();
            foundMessageScheduledDelivery.setIsEnabled(isEnabled);
            foundMessageScheduledDelivery.setDayType(dayType);
            foundMessageScheduledDelivery.setRelativeDays(relativeDays);

            dao.executeUpdate(foundMessageScheduledDelivery);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        
        response.sendRedirect("/MessageSet.jsp?MessageSetID=" + messageSetBean.getMessageSetID());
    }

}
