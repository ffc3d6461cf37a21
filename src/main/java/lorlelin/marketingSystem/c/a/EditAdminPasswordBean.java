/*
 * Struts form bean for changing an admin password. It holds the old, new and confirmed passwords
 * plus two result fields, and its validate checks a submission before the action runs. validate
 * reads the three passwords from the request and takes the admin's id from the session. It then
 * adds at most one error, either for a wrong old password or for a new password that differs from
 * its confirmation.
 */
package lorlelin.marketingSystem.c.a;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.marketingSystem.beanManagers.AdminManager;
import lorlelin.util.StringFunctions;

/**
 * Editing an admin password.
 * 
 * @property adminPassword
 *            old password.
 * @property newAdminPassword
 *            new password.
 * @property confirmAdminPassword
 *            the new password entered again.
 */
public class EditAdminPasswordBean extends StrutsObjectBean {

    /** the admin password */
    private String adminPassword;
    /** the new admin password */
    private String newAdminPassword;
    /** the confirmed admin password */
    private String confirmAdminPassword;
    /** successful admin password update */
    private int successfulUpdate;
    /** password expired */
    private boolean passwordExpired;

    /**
     * Fields start at Java defaults: null strings, successfulUpdate 0 and passwordExpired false.
     */
    public EditAdminPasswordBean() {
        super();
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getNewAdminPassword() {
        return newAdminPassword;
    }

    public void setNewAdminPassword(String newAdminPassword) {
        this.newAdminPassword = newAdminPassword;
    }

    public String getConfirmAdminPassword() {
        return confirmAdminPassword;
    }

    public void setConfirmAdminPassword(String confirmAdminPassword) {
        this.confirmAdminPassword = confirmAdminPassword;
    }

    public int getSuccessfulUpdate() {
        return successfulUpdate;
    }

    public void setSuccessfulUpdate(int successfulUpdate) {
        this.successfulUpdate = successfulUpdate;
    }

    public boolean getPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    /**
     * Validation of the admin password edit form.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        // Keeps whatever errors the superclass reports and adds to them.
        ActionErrors errors = super.validate(mapping, request);

        // get the values from the request
        String adminPassword = lorlelin.servlet.util.RequestParams.getParameterString(
                "adminPassword", "", request);
        // Each parameter falls back to "" when it is missing, so an absent new or confirmed
        // password compares as an empty string.
        String newAdminPassword = lorlelin.servlet.util.RequestParams.getParameterString(
                "newAdminPassword", "", request);
        String confirmAdminPassword = lorlelin.servlet.util.RequestParams.getParameterString(
                "confirmAdminPassword", "", request);

        // get the admin's user item id
        lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(
                request);
        // The id comes from the session, not from a form field, so the old-password check is
        // always made against the logged-in admin.
        int adminUserID = mgr.getUserItemID();
        // When the old password is empty, none of the checks below run and validate adds no error
        // of its own.
        System.out.println("***" + "validating admin password edit***");

        // validation if password is not empty
        if (!StringFunctions.isEmpty(adminPassword)) {
            // validation if the old password is correct
            if (AdminManager.isAdminPasswordIncorrect(adminUserID, adminPassword)) {
                // A wrong old password ends the checks; the new and confirmed passwords are not
                // compared in that case.
                System.out.println("***" + "***incorrect password***");
                errors.add("passwordIncorrect", new ActionMessage(
                        "editPassword.passwordIncorrect"));
                // validation if the new and confirmed passwords are the same
            } else if (!newAdminPassword.equals(confirmAdminPassword)) {
                // The comparison is exact and case-sensitive; two empty strings match, so leaving
                // both new fields blank adds no error here.
                System.out.println("***" + "***passwords not matched***");
                errors.add("passwordsNotMatched", new ActionMessage(
                        "editPassword.passwordsNotMatched"));
            }
        }

        // The same errors object is also stored as the request attribute "errors", so a page can
        // read it as well as through the Struts return value.
        request.setAttribute("errors", errors);
        return errors;

    }
}
