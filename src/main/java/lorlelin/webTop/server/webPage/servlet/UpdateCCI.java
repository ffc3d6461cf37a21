/*
 * Renders the credit-card update page. After the login check it fills the UpdateCCI.html body
 * template with payment options, card fields and the posted address values, buffering the result.
 * It then streams Template.html to the response with the title, the focus setting, the menu and
 * that buffered body. Both templates are loaded once in init, and each request builds its own
 * HtmlMaker over them.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class UpdateCCI extends HttpServlet {

    public static String TITLE_STRING = "Update Credit Card Information";
    
    /**
     * Shared by all requests after init; only the per-request HtmlMaker instances hold output
     * state.
     */
    private HtmlTemplate bodyHtmlMakerTemplate;
    private HtmlTemplate templateHtmlMakerTemplate;

    public void init(ServletConfig config)
        throws ServletException {
        super.init(config);
        bodyHtmlMakerTemplate =
            new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"UpdateCCI.html");
        templateHtmlMakerTemplate =
            new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)+"Template.html");
    }

    /** Process the HTTP Post request */

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        SessionManager sessionManager = new SessionManager(request);

        if (sessionManager.doFailedLoginForwarding(request, response)) return;  // the request has already been forwarded when the login check fails
        int useritemID = sessionManager.getUserItemID();

        HtmlMaker bodyHtmlMaker=
            new HtmlMaker(bodyHtmlMakerTemplate);
        HtmlMaker templateHtmlMaker=
            new HtmlMaker(templateHtmlMakerTemplate);

        response.setContentType("text/html");
        lorlelin.servlet.util.RequestParams.setNoCaching(response);
        // The body is rendered into a buffer because it is inserted into the outer template only
        // after the title, focus and menu.
        StringBuffer bodyContents = new StringBuffer(4096);
        bodyHtmlMaker.reset(bodyContents);

        String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString( "payment_option_id", "", request );
        String ccType= lorlelin.servlet.util.RequestParams.getParameterString( "cc_type", "" , request);
        String ccNum = lorlelin.servlet.util.RequestParams.getParameterString( "cc_num", "", request  );
        String ccExpireMonth = lorlelin.servlet.util.RequestParams.getParameterString( "exp_month", "", request );
        String ccExpireYear = lorlelin.servlet.util.RequestParams.getParameterString( "exp_year", "", request  );
        String nameOnCard = lorlelin.servlet.util.RequestParams.getParameterString( "name_on_card", "", request  );
        String cvv = lorlelin.servlet.util.RequestParams.getParameterString( "cvv_value", "" , request );

        String address = lorlelin.servlet.util.RequestParams.getParameterString( "address", "", request);
        String city = lorlelin.servlet.util.RequestParams.getParameterString( "city", "", request);
        String state = lorlelin.servlet.util.RequestParams.getParameterString( "state", "", request);
        // START_DATE is read as a request attribute, not a parameter, so it is empty unless a
        // servlet forwarding here set it.
        String startDateTransFormat = lorlelin.servlet.util.RequestParams.getAttributeString(UpdateBillingInfoForm.START_DATE, "", request);
        String zip = lorlelin.servlet.util.RequestParams.getParameterString( "zipcode", "", request);

        // The cached subscription ID (-1 when absent) and the user's alliance ID select the
        // payment options filled into the body.
        int subscriptionID = sessionManager.getSessionInt("SubcriptionID", -1);
        String allianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID( useritemID);
        OrderFormAddress.populatePaymentOptionInfo(subscriptionID, allianceID, bodyHtmlMaker, request);

        OrderFormCheckout.getCCInfoFromDB( ccExpireMonth, ccExpireYear, nameOnCard, sessionManager);
        OrderFormCheckout.populateCCInfo( ccType, nameOnCard, ccNum, ccExpireMonth, ccExpireYear, cvv, bodyHtmlMaker, request );

        // Posted values are HTML-escaped before insertion, so quotes and angle brackets in them
        // cannot alter the surrounding markup.
        bodyHtmlMaker.doReplace(htmlEncode(paymentOptionID));
        bodyHtmlMaker.doReplace(htmlEncode(address));
        bodyHtmlMaker.doReplace(htmlEncode(city));
        bodyHtmlMaker.doReplace(htmlEncode(state));
        bodyHtmlMaker.doReplace(htmlEncode(zip));
        bodyHtmlMaker.doReplace(htmlEncode(startDateTransFormat));

        bodyHtmlMaker.close();

        templateHtmlMaker.reset(response);
        templateHtmlMaker.doReplace(TITLE_STRING);

        // setFocus receives both makers after the title is filled and before the menu and body are
        // inserted.
        lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
        // The menu is built for the current login state and user item status and goes into the
        // template ahead of the body.
        StringBuffer menuContents =
            MenuMaker.getMenuMaker().getMenu(14,
                    sessionManager.getIsLoggedIn(),
                    sessionManager.getUserItemStatus());

        templateHtmlMaker.doReplace(menuContents.toString());
        templateHtmlMaker.doReplace(bodyContents.toString());
        templateHtmlMaker.close();
    } // end of doGet()

    /**
     * Escapes the five HTML-special characters and passes everything else through unchanged; null
     * returns null and an empty string returns empty. For example 5 < 6 & "x" becomes 5 &lt; 6
     * &amp; &quot;x&quot;.
     */
    private static String htmlEncode(String value) {
        if (value == null) return value;
        // The extra 16 characters of capacity leave room for a few escapes before the buffer has
        // to grow.
        StringBuffer out = new StringBuffer(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

}
