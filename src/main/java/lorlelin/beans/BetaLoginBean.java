/*
 * Validates a beta sign-in form for Struts. It checks that a username and password were given and
 * match a user, and that the EULA box was ticked. It collects one message per problem under two
 * property keys.
 */
package lorlelin.beans;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;

public class BetaLoginBean extends StrutsObjectBean {

  private String username;
  private String password;
  private String confirmEula;

  public String getUsername() { return username; }
  public void setUsername(String username) { this.username = username; }
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }
  public String getConfirmEula() {return confirmEula; }
  public void setConfirmEula(String confirmEula) {this.confirmEula = confirmEula; }

  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request){
    ActionErrors errors = super.validate(mapping, request);

    // Values come straight from the request parameters, with an empty string for missing ones,
    // rather than from the fields set through this bean's setters.
    String username = RequestParams.getParameterString("username", "", request);
    String password = RequestParams.getParameterString("password", "", request);
    String confirmEula = RequestParams.getParameterString("confirmEula", "", request);
    if (StringFunctions.isEmpty(username)||StringFunctions.isEmpty(password)) {
      errors.add("betaLoginCheckInvalid", new ActionMessage("loginbeta.incorrectLogin"));
    } else {
      // The lookup runs only when both values are present. Of its results, only -4 adds the login
      // error, so any other id passes here.
      int userItemId= UserItemQueries.getUserItemID(username,password);
      if (userItemId==-4)
        errors.add("betaLoginCheckInvalid", new ActionMessage("loginbeta.incorrectLogin"));
    }

    // Checked independently of the login result, so one submission can report both errors.
    if (StringFunctions.isEmpty(confirmEula)) {
      errors.add("eulaCheckInvalid", new ActionMessage("eulacheckbetaSignup.eulaNotChecked"));
    }

    System.out.println("***validate() errors: " + errors.toString());

    // Also exposed as a request attribute named errors so the page can read it.
    request.setAttribute("errors", errors);



    return errors;
  }


}
