package lorlelin.marketingSystem.c;

import java.util.ArrayList;

/**
 * Filter settings for selecting users. String flags are compared as "Y" or "N", with null meaning
 * the filter was not set. List setters store the caller's ArrayList itself, not a copy, so later
 * changes to that list show through the getters, and a null list stays null.
 */
public class UserItemReferralFilterBean {
    /**
     * selectedUserItemIDs is the list of users selected from 
     * marketing system usermgmt.
     */
    private ArrayList selectedUserItemIDs;
    /**
     * selected userNames.
     */
    private ArrayList selectedUserNames;
    /*
     * flag to exclude user of type Invitee.
     */
    private String excludeInvitee;
    /*
     * "Y" = filter users by the selected alliances.
     */
	private String selectAlliances;
    /**
     * selectedAlliances is the list of alliances selected for display.
     */
    private ArrayList selectedAlliances;
	/**
	 * selectedFirstNames is the list of users' firstnames filtered
	 * from marketing system usermgmt.
	 */
	private ArrayList selectedFirstNames;
	/**
	 * selectedLastNames is the list of users' lastnames filtered
	 * from marketing system usermgmt.
	 */
	private ArrayList selectedLastNames;
	/**
	 * selectedEmails is the list of users' email addresses filtered
	 * from marketing system usermgmt.
	 */
	private ArrayList selectedEmails;
    /**
     * "Y" or "N" = value of select Allow Emails flag
     */
    private String selectAllowEmails;
    /**
     * "Y or "N" = value of excludeTestAccounts flag
     */
    private String excludeTestAccounts;
    /**
     * "Y or "N" = value of selectEmailVerifiedStatus flag
     */
    private String selectEmailVerifiedStatus;	
    /**
     * "Y", "N", null = value of selectBetaStatus flag
     */
    private String selectBetaStatus;
    /**
     * "Y or "N" = value of excludeInvalidEmail flag
     */
    private String excludeInvalidEmail;
    /**
     * "Y or "N" = value of selectAllBillingStatuses flag
     */
    private String selectAllBillingStatuses;
	/**
	 * selectedBillingStatuses is the list of users' billingstatuses filtered
	 * from marketing system usermgmt.
	 */
	private ArrayList selectedBillingStatuses;
    /**
     * "Y or "N" = value of selectEmployees flag
     */
    private String selectEmployees;
    /**
     * "Y or "N" = value of selectAdmin flag
     */	
    private String selectAdmin;	 
    /**
     * "Y or "N" = value of selectSystemAdmin flag
     */
    private String selectSystemAdmin; 
    /**
     * "Y or "N" = value of the selectConnectionServers flag
     */
    private String selectConnectionServers;
    /**
     * selectedConnectionServers is the list of user's selected connection servers
     */
    private ArrayList selectedConnectionServers;
    /**
     * "Y or "N" = value of the selectLocales flag.
     * If selectLocales = Y - selectedLocales is used as the list to use.
     * If selectLocales = N - ignore selectedLocales - use all locales.
     */
    private String selectLocales;
    /**
     * String[] selectedLocales;
     * This is the array of Strings that was passed in as selected Locales.
     */
    private String[] selectedLocales;
    /**
     * "Y or "N" = value of the selectGenerations flag.
     * If selectGenerations = Y - selectedGenerations is used as the list to use.
     * If selectGenerations = N - ignore selectedGenerations - use all generations.
     */
    private String selectGenerations;

	/**
	 * selectedGenerations is the list of users' generations filtered
	 * from marketing system usermgmt.
	 */
	private ArrayList selectedGenerations;
    /**
     * signupStartDate1 = start date of initial signup  - default to 0
     * signupEndDate1 = end date of initial signup - default to 0
     */
    private long signupStartDate1;
    /**
     * Long fields default to 0, which isUserReferralInfoTableFiltersSelected reads as no signup
     * filter. Only a start date above 0 turns it on; an end date alone never does.
     */
    private long signupEndDate1;	  
    /**
     * signupStartDate2 = start date of re signup - default to 0
     * signupEndDate2 = end date of re signup - default to 0
     */
    private long signupStartDate2;
    /**
     * The re-signup range follows the same rule: signupStartDate2 above 0 counts as a filter,
     * while the end date is not checked.
     */
    private long signupEndDate2;	    
    /**
     * trialExpirationStartDate1 = start date of trial expiration - default to 0
     * trialExpirationEndDate1 = end date of trial expiration - default to 0
     */
    private long trialExpirationStartDate1;
    /**
     * The trial expiration ranges are only stored. isUserReferralInfoTableFiltersSelected ignores
     * them, so setting them alone does not report a filter.
     */
    private long trialExpirationEndDate1;	  
    /**
     * trialExpirationStartDate2 = start date of trial expiration - default to 0
     * trialExpirationEndDate2 = end date of trial expiration - default to 0
     */
    private long trialExpirationStartDate2;
    private long trialExpirationEndDate2;	    
    

    	  
    /**
     * signupStartDateString1 = start date of initial signup
     * signupEndDateString1 = end date of initial signup
     */
    private String signupStartDateString1;
    /**
     * The string forms are set separately from signupStartDate1 and signupEndDate1. Nothing here
     * keeps the two forms in step.
     */
    private String signupEndDateString1;
    /**
     * selectedReferrals is the selected user name for which
     * this user is a referral
     */
    private ArrayList selectedReferrals;
    
    /**
     * This is the flag set by yes/no form select to filter
     * users that have opted out to receive emails.
     * flag=Y user selects only users that Opt Out.
     * flag=N user selects only users that Opt In.
     * flag=null don't care
     */
    private String selectEmailOptOut; 
    
    private String selectPririTiaOptOut; 
    
    /**
     * This is the flag set by yes/no form select to filter
     * users that have opted out to receive payment messages
     * from the system.
     * flag=Y user selects only users that Opt Out.
     * flag=N user selects only users that Opt In.
     * flag=null don't care
     */
    private String selectPaymentMessageOptOut; 
    
    /**
     * Accessors/Mutators
     */
    public ArrayList getSelectedUserItemIDs() {
        return selectedUserItemIDs;
    }
    public void setSelectedUserItemIDs(ArrayList selected)  {
        selectedUserItemIDs = selected;
    }

    public ArrayList getSelectedUserNames() {
        return selectedUserNames;
    }
    public void setSelectedUserNames(ArrayList selected)  {
        selectedUserNames = selected;
    }
    
    /**
     * Flags are stored exactly as given, with no trimming or case change, so "y" and "Y" are
     * different values to any equals check.
     */
    public String getExcludeInvitee() {
    	return excludeInvitee;
    }
    
    public void setExcludeInvitee(String v) {
    	excludeInvitee = v;
    }
    
    public String getSelectAlliances() {
    	return selectAlliances;
    }
    
    public void setSelectAlliances(String v) {
    	selectAlliances = v;
    }
    
    public ArrayList getSelectedAlliances() {
        return selectedAlliances;
    }
    public void setSelectedAlliances(ArrayList selected)  {
        selectedAlliances = selected;
    }
    
	/**
	 * @return Returns the selectedFirstNames.
	 */
	public ArrayList getSelectedFirstNames() {
		return selectedFirstNames;
	}
	/**
	 * @param selectedFirstNames The selectedFirstNames to set.
	 */
	public void setSelectedFirstNames(ArrayList selectedFirstNames) {
		this.selectedFirstNames = selectedFirstNames;
	}
	/**
	 * @return Returns the selectedLastNames.
	 */
	public ArrayList getSelectedLastNames() {
		return selectedLastNames;
	}
	/**
	 * @param selectedLastNames The selectedLastNames to set.
	 */
	public void setSelectedLastNames(ArrayList selectedLastNames) {
		this.selectedLastNames = selectedLastNames;
	}
	/**
	 * @return Returns the selectedEmails.
	 */
	public ArrayList getSelectedEmails() {
		return selectedEmails;
	}
	/**
	 * @param selectedEmails The selectedEmails to set.
	 */
	public void setSelectedEmails(ArrayList selectedEmails) {
		this.selectedEmails = selectedEmails;
	}
    
    
    public String getSelectAllowEmails() {
    	return selectAllowEmails;
    }
    
    public void setSelectAllowEmails(String v) {
    	selectAllowEmails = v;
    }
    
    public String getExcludeTestAccounts() {
    	return excludeTestAccounts;
    }
    
    public void setExcludeTestAccounts(String v) {
    	excludeTestAccounts = v;
    }
    
    public String getSelectEmailVerifiedStatus() {
    	return selectEmailVerifiedStatus;
    }
    
    public void setSelectEmailVerifiedStatus(String v) {
    	selectEmailVerifiedStatus = v;
    }
    
    public String getSelectBetaStatus() {
    	return selectBetaStatus;
    }
    
    public void setSelectBetaStatus(String v) {
    	selectBetaStatus = v;
    }
    
    public String getExcludeInvalidEmail() {
    	return excludeInvalidEmail;
    }
    
    public void setExcludeInvalidEmail(String v) {
    	excludeInvalidEmail = v;
    }
    
    public String getSelectAllBillingStatuses() {
    	return selectAllBillingStatuses;
    }
    
    public void setSelectAllBillingStatuses(String v) {
    	selectAllBillingStatuses = v;
    }
    
    
    /**
     * @return Returns the selectedBillingStatuses.
     */
    public ArrayList getSelectedBillingStatuses() {
    	return selectedBillingStatuses;
    }
    /**
     * @param selectedBillingStatuses The selectedBillingStatuses to set.
     */
    public void setSelectedBillingStatuses(ArrayList selectedBillingStatuses) {
    	this.selectedBillingStatuses = selectedBillingStatuses;
    }
    
    public String getSelectEmployees() {
    	return selectEmployees;
    }
    
    public void setSelectEmployees(String v) {
    	selectEmployees = v;
    }
    
    public String getSelectAdmin() {
    	return selectAdmin;
    }
    
    public void setSelectAdmin(String v) {
    	selectAdmin = v;
    }
    
    public String getSelectSystemAdmin() {
    	return selectSystemAdmin;
    }

    public void setSelectSystemAdmin(String v) {
    	selectSystemAdmin = v;
    }
    
    public String getSelectConnectionServers() {
    	return selectConnectionServers;
    }
    
    public void setSelectConnectionServers(String v) {
    	selectConnectionServers = v;
    }
    
    public ArrayList getSelectedConnectionServers() {
        return selectedConnectionServers;
    }

    public void setSelectedConnectionServers(ArrayList selected)  {
    	selectedConnectionServers = selected;
    }
    
    /**
     * The flag and the locale array are independent fields. Setting selectedLocales does not
     * change this flag.
     */
    public String getSelectLocales() {
    	return selectLocales;
    }
    
    public void setSelectLocales(String v) {
    	selectLocales = v;
    }
    
    /**
     * Returns the internal array, so a caller writing into it changes the stored selection.
     */
    public String[] getSelectedLocales() {
       	return selectedLocales;
    }
    
    /**
     * Copies the array so that later changes to the caller's array do not alter the selection; the
     * Strings themselves are shared. A null argument leaves the previous selection in place rather
     * than clearing it, so this setter cannot reset it to null.
     */
    public void setSelectedLocales(String[] v) {
    	if (v != null) {
    		selectedLocales = new String[v.length];
    		for (int i=0; i < v.length; i++) {
    			selectedLocales[i] = v[i];
    		}
    	}	
     }
    public String getSelectGenerations() {
    	return selectGenerations;
    }
    public void setSelectGenerations(String v) {
    	selectGenerations = v;
    }
    public ArrayList getSelectedGenerations() {
        return selectedGenerations;
    }
    
    public void setSelectedGenerations(ArrayList selected)  {
        selectedGenerations = selected;
    }
    /**
     * @return Returns the signupStartDate1.
     */
    public long getSignupStartDate1() {
   	return signupStartDate1;
    }
    
    /**
     * @param signupStartDate1 The signupStartDate1 to set.
     */
    public void setSignupStartDate1(long signupStartDate1) {
   	this.signupStartDate1 = signupStartDate1;
    }
    
    /**
     * @return Returns the signupEndDate1.
     */
    public long getSignupEndDate1() {
   	return signupEndDate1;
    }
    
    /**
     * @param signupEndDate1 The signupEndDate1 to set.
     */
    public void setSignupEndDate1(long signupEndDate1) {
   	this.signupEndDate1 = signupEndDate1;
    }
    
    /**
     * @return Returns the signupStartDate2.
     */
    public long getSignupStartDate2() {
   	return signupStartDate2;
    }
    
    /**
     * @param signupStartDate2 The signupStartDate2 to set.
     */
    public void setSignupStartDate2(long signupStartDate2) {
   	this.signupStartDate2 = signupStartDate2;
    }
    
    /**
     * @return Returns the signupEndDate2.
     */
    public long getSignupEndDate2() {
   	return signupEndDate2;
    }
    
    /**
     * @param signupEndDate2 The signupEndDate2 to set.
     */
    public void setSignupEndDate2(long signupEndDate2) {
   	this.signupEndDate2 = signupEndDate2;
    }
    /**
     * @return Returns the trialExpirationStartDate1.
     */
    public long getTrialExpirationStartDate1() {
   	return trialExpirationStartDate1;
    }
    
    /**
     * @param trialExpirationStartDate1 The trialExpirationStartDate1 to set.
     */
    public void setTrialExpirationStartDate1(long trialExpirationStartDate1) {
   	this.trialExpirationStartDate1 = trialExpirationStartDate1;
    }
    
    /**
     * @return Returns the trialExpirationEndDate1.
     */
    public long getTrialExpirationEndDate1() {
   	return trialExpirationEndDate1;
    }
    
    /**
     * @param trialExpirationEndDate1 The trialExpirationEndDate1 to set.
     */
    public void setTrialExpirationEndDate1(long trialExpirationEndDate1) {
   	this.trialExpirationEndDate1 = trialExpirationEndDate1;
    }
    /**
     * @return Returns the trialExpirationStartDate2.
     */
    public long getTrialExpirationStartDate2() {
   	return trialExpirationStartDate2;
    }
    
    /**
     * @param trialExpirationStartDate2 The trialExpirationStartDate2 to set.
     */
    public void setTrialExpirationStartDate2(long trialExpirationStartDate2) {
   	this.trialExpirationStartDate2 = trialExpirationStartDate2;
    }
    
    /**
     * @return Returns the trialExpirationEndDate2.
     */
    public long getTrialExpirationEndDate2() {
   	return trialExpirationEndDate2;
    }
    
    /**
     * @param trialExpirationEndDate2 The trialExpirationEndDate2 to set.
     */
    public void setTrialExpirationEndDate2(long trialExpirationEndDate2) {
   	this.trialExpirationEndDate2 = trialExpirationEndDate2;
    }

    
    /**
     * Accessors/Mutators
     */
    public String getSignupStartDateString1() {
        return signupStartDateString1;
    }
    
    public void setSignupStartDateString1(String sd)  {
        signupStartDateString1 = sd;
    }
    
    /**
     * Accessors/Mutators
     */
    public String getSignupEndDateString1() {
        return signupEndDateString1;
    }
    
    public void setSignupEndDateString1(String ed)  {
        signupEndDateString1 = ed;
    }	
     
    
    /**
     * Accessors/Mutators
     */
    public ArrayList getSelectedReferrals() {
        return selectedReferrals;
    }
    public void setSelectedReferrals(ArrayList selected)  {
        selectedReferrals = selected;
    }
    /**
	 * @return Returns the selectEmailOptOut.
	 */
	public String getSelectEmailOptOut() {
    	return selectEmailOptOut;
	}
	
	/**
	 * @param v The selectEmailOptOut to set.
	 */
	public void setSelectEmailOptOut(String v) {
		selectEmailOptOut = v;
	}

	/**
	 * @return Returns the selectPririTiaOptOut.
	 */
	public String getSelectPririTiaOptOut() {
    	return selectPririTiaOptOut;
	}
	
	/**
	 * @param v The selectPririTiaOptOut to set.
	 */
	public void setSelectPririTiaOptOut(String v) {
		selectPririTiaOptOut = v;
	}

    /**
	 * @return Returns the selectPaymentMessageOptOut.
	 */
	public String getSelectPaymentMessageOptOut() {
    	return selectPaymentMessageOptOut;
	}
	
	/**
	 * @param ok The selectPaymentMessageOptOut to set.
	 */
	public void setSelectPaymentMessageOptOut(String ok) {
		selectPaymentMessageOptOut = ok;
	}
	
    /**
     * True when selectAlliances is exactly "Y" or either signup start date is above 0. The check
     * is case-sensitive, so null and "y" both count as unset. Example: selectAlliances "N",
     * signupStartDate1 0 and signupStartDate2 1 gives true. End dates, trial dates and the list
     * fields are not consulted.
     */
    public boolean isUserReferralInfoTableFiltersSelected() {
        boolean returnValue = "Y".equals(getSelectAlliances())
        || getSignupStartDate1() > 0
        || getSignupStartDate2() > 0;

        return returnValue;
    }
}
