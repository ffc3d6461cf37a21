/*
 * Struts form bean that holds the settings of a user-update page and adds two request checks on
 * top of the standard validator rules. validate first collects the errors from ValidatorForm. Only
 * when the "update2" parameter equals "Update" does it also require at least one checked user,
 * plus a day count when the update type is 2. These extra checks read the raw request parameters,
 * not this form's fields, so they see exactly what was submitted. The other properties are plain
 * values passed between the page and its action, with no logic here.
 */
package lorlelin.marketingSystem.c;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.util.StringFunctions;

public class a_2 extends ValidatorForm {
    
    private boolean displayDistinctUsers;
    
    private int updateType;
    private int extendFromDateType;
    private int numDays;
    private String checkAll;
    
    private boolean updateSuccessful;
    
    private boolean errorEncountered;
    
    /**
     * @return Returns the displayDistinctUsers.
     */
    public boolean getDisplayDistinctUsers() {
        return displayDistinctUsers;
    }

    /**
     * @param displayDistinctUsers The displayDistinctUsers to set.
     */
    public void setDisplayDistinctUsers(boolean displayDistinctUsers) {
        this.displayDistinctUsers = displayDistinctUsers;
    }
    
    public int getUpdateType() {
        return updateType;
    }
    
    public void setUpdateType(int type) {
        updateType = type;
    }
    
    public int getExtendFromDateType() {
        return extendFromDateType;
    }
    
    public void setExtendFromDateType(int type) {
        extendFromDateType = type;
    }
    
    public int getNumDays() {
        return numDays;
    }
    
    public void setNumDays(int days) {
        numDays = days;
    }
    
    public String getCheckAll() {
        return checkAll;
    }
    
    public void setCheckAll(String checkAll) {
        this.checkAll = checkAll;
    }
    
    /**
     * @return Returns the updateSuccessful.
     */
    public boolean isUpdateSuccessful() {
        return updateSuccessful;
    }

    /**
     * @param updateSuccessful The updateSuccessful to set.
     */
    public void setUpdateSuccessful(boolean updateSuccessful) {
        this.updateSuccessful = updateSuccessful;
    }

    /**
     * @return Returns the errorEncountered.
     */
    public boolean isErrorEncountered() {
        return errorEncountered;
    }

    /**
     * @param errorEncountered The errorEncountered to set.
     */
    public void setErrorEncountered(boolean errorEncountered) {
        this.errorEncountered = errorEncountered;
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = super.validate(mapping, request);
        // An empty string is passed as the default, so any submit value other than "Update" skips
        // the extra checks and returns only the validator's errors.
        String update2Action = lorlelin.servlet.util.RequestParams.getParameterString("update2", "", request);
        if ("Update".equals(update2Action)) {
            // at least one user needs to be checked
            boolean atLeastOneChecked = false;
            Enumeration eId = request.getParameterNames();
            String name = null;
            String value = null;
            // A user counts as checked when a parameter name starts with "check_" and its value is
            // non-empty; the loop stops at the first such parameter.
            while (eId.hasMoreElements()) {
                name = (String)eId.nextElement();
                value = lorlelin.servlet.util.RequestParams.getParameterString(name, "", request);
                if (name.startsWith("check_") && !StringFunctions.isEmpty(value)) {
                    atLeastOneChecked = true;
                    break;
                }
            }
            // The two checks run independently, so the no-user error and the day-count error can
            // both be reported in one pass.
            if (!atLeastOneChecked) {
                errors.add("noUserCheckedError", new ActionMessage("updateUsers.noUserChecked"));
                System.out.println("***no user checked error***");
            }
            // update type 2 needs a number of days
            int updateType = lorlelin.servlet.util.RequestParams.getParameterInt("updateType", 1, request);
            int numDays = lorlelin.servlet.util.RequestParams.getParameterInt("numDays", 1, request);
            if (updateType == 2 && numDays == -1) {
                errors.add("numDaysEmpty", new ActionMessage("updateUsers.numDaysEmpty"));
                System.out.println("***num days empty error***");
            }
            return errors;
        }
        else {
            return errors;
        }
    }
}
