package lorlelin.marketingSystem.c.a;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.resilientefforts.struts.StrutsObjectBean;

import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.marketingSystem.beanManagers.AdminManager;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.IntVector;

/*
 * Form bean for the admin log in. It holds the admin's roles and the state of
 * the admin's password; the password entered during log in is checked in
 * validate().
 */
public class AdminLoginBean extends StrutsObjectBean {

    private int useritemID;

    private int adminUserID;

    private String adminPassword;

    private IntVector adminRoles;

    // roles associated with an admin
    private boolean isViewOnlyAdmin;

    private boolean isSuperAdmin;

    private boolean isSystemAdmin;

    private boolean isMarketingAdmin;

    private boolean isExecutiveAdmin;

    private boolean isSupport1Admin;

    private boolean isSupport2Admin;

    private boolean isSupport3Admin;

    private boolean isQAAdmin;

    private boolean isEngineerAdmin;

    private boolean isNotifiedAdmin;

    private boolean isHRAdmin;

    private boolean isOperationAdmin;

    private boolean isFinanceAdmin;

    private boolean promptChangePassword;

    // updatetime of the admin's password
    private String lastPasswordUpdateTime;

    // false --> password has not expired, true --> has expired
    private boolean isPasswordExpired;

    // the number of days before the password is expired
    private int daysBeforePasswordExpires;

    // whether updating the admin password was successful
    private int successfulAdminPasswordEdit;

    // to determine promptChangePassword
    public static final int THRESHOLD_TO_PROMPT = 6;

    // the length of an admin password in days
    public static final int PW_LENGTH_IN_DAYS = 30;

    public AdminLoginBean() {
        super();
    }

    public int getUseritemID() {
        return useritemID;
    }

    public void setUseritemID(int aValue) {
        useritemID = aValue;
    }

    public int getAdminUserID() {
        return adminUserID;
    }

    public void setAdminUserID(int aValue) {
        adminUserID = aValue;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String aValue) {
        this.adminPassword = aValue;
    }

    public IntVector getAdminRoles() {
        return adminRoles;
    }

    public void setAdminRoles(IntVector aValue) {
        this.adminRoles = aValue;
    }

    public boolean getIsViewOnlyAdmin() {
        return isViewOnlyAdmin;
    }

    public void setIsViewOnlyAdmin(boolean isViewOnlyAdmin) {
        this.isViewOnlyAdmin = isViewOnlyAdmin;
    }

    public boolean getIsSuperAdmin() {
        return isSuperAdmin;
    }

    public void setIsSuperAdmin(boolean isSuperAdmin) {
        this.isSuperAdmin = isSuperAdmin;
    }

    public boolean getIsSystemAdmin() {
        return isSystemAdmin;
    }

    public void setIsSystemAdmin(boolean isSystemAdmin) {
        this.isSystemAdmin = isSystemAdmin;
    }

    public boolean getIsMarketingAdmin() {
        return isMarketingAdmin;
    }

    public void setIsMarketingAdmin(boolean isMarketingAdmin) {
        this.isMarketingAdmin = isMarketingAdmin;
    }

    public boolean getIsExecutiveAdmin() {
        return isExecutiveAdmin;
    }

    public void setIsExecutiveAdmin(boolean isExecutiveAdmin) {
        this.isExecutiveAdmin = isExecutiveAdmin;
    }

    public boolean getIsSupport1Admin() {
        return isSupport1Admin;
    }

    public void setIsSupport1Admin(boolean isSupport1Admin) {
        this.isSupport1Admin = isSupport1Admin;
    }

    public boolean getIsSupport2Admin() {
        return isSupport2Admin;
    }

    public void setIsSupport2Admin(boolean isSupport2Admin) {
        this.isSupport2Admin = isSupport2Admin;
    }

    public boolean getIsSupport3Admin() {
        return isSupport3Admin;
    }

    public void setIsSupport3Admin(boolean isSupport3Admin) {
        this.isSupport3Admin = isSupport3Admin;
    }

    public boolean getIsQAAdmin() {
        return isQAAdmin;
    }

    public void setIsQAAdmin(boolean isQAAdmin) {
        this.isQAAdmin = isQAAdmin;
    }

    public boolean getIsEngineerAdmin() {
        return isEngineerAdmin;
    }

    public void setIsEngineerAdmin(boolean isEngineerAdmin) {
        this.isEngineerAdmin = isEngineerAdmin;
    }

    public boolean getIsNotifiedAdmin() {
        return isNotifiedAdmin;
    }

    public void setIsNotifiedAdmin(boolean isNotifiedAdmin) {
        this.isNotifiedAdmin = isNotifiedAdmin;
    }

    public boolean getIsHRAdmin() {
        return isHRAdmin;
    }

    public void setIsHRAdmin(boolean isHRAdmin) {
        this.isHRAdmin = isHRAdmin;
    }

    public boolean getIsOperationAdmin() {
        return isOperationAdmin;
    }

    public void setIsOperationAdmin(boolean isOperationAdmin) {
        this.isOperationAdmin = isOperationAdmin;
    }

    public boolean getIsFinanceAdmin() {
        return isFinanceAdmin;
    }

    public void setIsFinanceAdmin(boolean isFnanceAdmin) {
        this.isFinanceAdmin = isFnanceAdmin;
    }

    public boolean getPromptChangePassword() {
        return promptChangePassword;
    }

    public void setPromptChangePassword(boolean promptChangePassword) {
        this.promptChangePassword = promptChangePassword;
    }

    public String getLastPasswordUpdateTime() {
        return lastPasswordUpdateTime;
    }

    public void setLastPasswordUpdateTime(String lastPasswordUpdateTime) {
        this.lastPasswordUpdateTime = lastPasswordUpdateTime;
    }

    public boolean getIsPasswordExpired() {
        return isPasswordExpired;
    }

    public void setIsPasswordExpired(boolean isPasswordExpired) {
        this.isPasswordExpired = isPasswordExpired;
    }

    public int getDaysBeforePasswordExpires() {
        return daysBeforePasswordExpires;
    }

    public void setDaysBeforePasswordExpires(int daysBeforePasswordExpires) {
        this.daysBeforePasswordExpires = daysBeforePasswordExpires;
    }

    public int getSuccessfulAdminPasswordEdit() {
        return successfulAdminPasswordEdit;
    }

    public void setSuccessfulAdminPasswordEdit(int successfulAdminPasswordEdit) {
        this.successfulAdminPasswordEdit = successfulAdminPasswordEdit;
    }

    /**
     * Validation of the admin login password. On success the log in flags are
     * set in the session.
     * 
     * @param mapping
     *            the action mapping.
     * @param request
     *            the HttpServletRequest holding the entered password.
     * 
     * @return An error message bean that contain the appropriate error message.
     *         If no error, you get empty error.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        ActionErrors errors = super.validate(mapping, request);

        // get the admin's manager instance
        SessionManager mgr = new SessionManager(request);
        // get the admin's user item id
        int adminUserItemID = mgr.getUserItemID();
        // get the request password
        String adminPassword = lorlelin.servlet.util.RequestParams.getParameterString("password",
                "", request);
        // check if admin password is empty
        if (StringFunctions.isEmpty(adminPassword)) {
            // add a admin password empty error
            errors.add("passwordEmpty", new ActionMessage("adminLogin.passwordEmpty"));
        } else if (AdminManager.isAdminPasswordIncorrect(adminUserItemID, adminPassword)) {
            // add an incorrect admin password error
            errors.add("incorrectPassword", new ActionMessage(
                    "adminLogin.incorrectPassword"));
        } else {
            System.out.println("***" + "admin log in no errors***");
            mgr.setSessionBoolean("IsLoggedIn", true);
            // the role comes from the stored status, not from the form: only the admin bit gives the full admin flag
            if (!lorlelin.webTop.server.UserItemQueries.getUserStatus(adminUserItemID).hasAdminStatus()) {
                System.out.println("***" + "view only admin***");
                mgr.setSessionBoolean("IsViewOnlyAdminLoggedIN", true);
            } else {
                // set the IsAdminLoggedIN flag
                mgr.setSessionBoolean("IsAdminLoggedIN", true);
            }
        }

        return errors;

    }
}
