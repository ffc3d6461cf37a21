/*
 * Takes the support case form, checks three required fields, and then redirects the browser. When
 * a field is missing, it sends the browser back to the form with an error bitmask and the entered
 * values. Otherwise it sends the browser to the external web-to-case URL with all fields
 * URL-encoded as query parameters.
 */
package lorlelin.webTop.server.support;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;

/**
 * This servlet is invoked when the user fills in the web to case form and presses send.
 */
public class WebToCase extends HttpServlet{

    /**
     * Distinct powers of two, so adding them makes a bitmask the form page can test flag by flag.
     */
    public static final int     EMAIL_EMPTY             = 2;
    public static final int     DESCRIPTION_EMPTY       = 4;
    public static final int     OS_EMPTY                = 8;
    /**
     * Relative path added to ServerConfig.getServerURL() when the form is sent back.
     */
    public static final String  webToCasePath           = "support/webtocase.jsp";
    /**
     * This URL already carries a query string, so every field appended to it begins with "&".
     */
    public static final String  supportForceActionURL   = "http://www.salesforce.com/servlet/servlet.WebToCase?encoding=UTF-8";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
       throws ServletException,IOException {

	       doGet(request,response);
	
	}

	public void doGet(HttpServletRequest  request,HttpServletResponse response) throws ServletException,IOException {

		String  email           =   RequestParams.getParameterString("email","",request);
		String  description     =   RequestParams.getParameterString("description","",request);
		// os and version come from these form field names and are sent on to Salesforce under the same names.
		String  os              =   RequestParams.getParameterString("00N30000000lYyQ","",request);
		String  name            =   RequestParams.getParameterString("name","",request);
		String  phone           =   RequestParams.getParameterString("phone","",request);
		String  reason          =   RequestParams.getParameterString("reason","",request);
        String  subject         =   RequestParams.getParameterString("subject","",request);
        String  priority        =   RequestParams.getParameterString("priority","",request);
        String  version         =   RequestParams.getParameterString("00N30000000lYmb","",request);
        String  orgId           =   RequestParams.getParameterString("orgid","",request);
        String  retURL          =   RequestParams.getParameterString("retURL","",request);
        String  external        =   RequestParams.getParameterString("external","",request);
		
		System.out.println("***WebToCase.doGet() email: "+email+" description: "+description);
		
		// Example: an empty email and OS with a description present give 2 + 8 = 10.
		int     errors      =   0;
        if (StringFunctions.isEmpty(email))
            errors += EMAIL_EMPTY;
        if (StringFunctions.isEmpty(description))
            errors += DESCRIPTION_EMPTY;
        if (StringFunctions.isEmpty(os))
            errors += OS_EMPTY;
        // The values are sent back under short names ("os", "version") instead of the incoming
        // form field names; orgid, retURL and external are not passed back.
        if (errors > 0) {
            // redirect to WebToCase form with input data and error flag.
            response.sendRedirect(
                ServerConfig.getServerURL() + 
                webToCasePath + 
                "?errors=" + errors + 
                "&email=" + encode(email) + 
                "&description=" + encode(description) + 
                "&os=" + encode(os) + 
                "&name=" + encode(name) + 
                "&phone=" + encode(phone) +
                "&reason=" + encode(reason)+
                "&subject=" +encode(subject) +
                "&priority=" + encode(priority) + 
                "&version=" + encode(version));
        }
        else {
            // send the case to Salesforce
            System.out.println("***send to web to case url: " + supportForceActionURL + 
                    "&orgid=" + orgId+
                    "&retURL=" + retURL +
                    "&external=" + external +
                    "&email=" + email +
                    "&description=" + description +
                    "&os=" + os +
                    "&name=" + name +
                    "&phone=" + phone +
                    "&reason=" + reason+    
                    "&subject=" +subject +
                    "&priority=" + priority + 
                    "&version=" + version);
            // The external service gets the fields under the same names the form used, including
            // the two coded field names, and each value is URL-encoded.
            String urlString = supportForceActionURL +                       
                    "&orgid=" + encode(orgId)+
                    "&retURL=" + encode(retURL) +
                    "&external=" + encode(external) +
                    "&email=" + encode(email) +
                    "&description=" + encode(description) +
                    "&00N30000000lYyQ=" + encode(os) +
                    "&name=" + encode(name) +
                    "&phone=" + encode(phone) +
                    "&reason=" + encode(reason)+    
                    "&subject=" +encode(subject) +
                    "&priority=" + encode(priority) + 
                    "&00N30000000lYmb=" + encode(version);
            response.sendRedirect(urlString);
        }
    }

    // URL-encodes a user supplied value for use as a query parameter
    private static String encode(String value) throws IOException {
        // A null value becomes "", and anything else is encoded as UTF-8 form data, with spaces
        // turned into "+".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
