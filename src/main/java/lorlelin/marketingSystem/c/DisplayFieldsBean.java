/*
 * Holds one on/off flag per report column or display option and answers, per table group, whether
 * any of that group's columns are chosen. Callers set flags through the setters and read them back
 * singly or through the is...Selected checks, each of which ORs the flags of one group. All flags
 * start false. The only link between flags is setSelectDisplayDistinctUsers, which also changes
 * two other flags, so the order of calls there decides the final state. The string constants at
 * the end are column header labels kept beside the flags.
 */
package lorlelin.marketingSystem.c;

/**
 * Has only the implicit no-argument constructor, so a fresh instance selects nothing and every
 * is...Selected check returns false.
 */
public class DisplayFieldsBean {
	/* User Referral Table Fields */
	/* When this field is selected, only counts will be selected from the database */
	private boolean selectCountsOnly;
	/**
	 * selectUserItemID, selectUsername, selectFirstname, selectLastname, selectLocale,
	 * selectCSName and selectEmail feed no is...Selected check; only the other five flags of this
	 * group can make isUserReferralinfoFieldsSelected true.
	 */
	private boolean selectUserItemID;
	private boolean selectUsername;
	private boolean selectFirstname;
	private boolean selectLastname;
	private boolean selectAllianceID;
	private boolean selectSignupDate;
	private boolean selectTrialExpirationDate;
	private boolean selectLocale;
	private boolean selectCSName;
	private boolean selectEmail;
	private boolean selectReferral;
	private boolean selectGeneration;
	/* Node Table Fields */
	private boolean selectBillingStatus;
	/**
	 * These five count flags, down to selectOnlineNumNas, are exactly the ones
	 * isNodeTableFieldsSelected ORs together.
	 */
	private boolean selectNumPC;
	private boolean selectNumNas;	
	private boolean selectNumNodes;
	private boolean selectOnlineNumPC;
	private boolean selectOnlineNumNas;
	/* Subscription Info Table Fields */
	private boolean selectSubscriptionDate;
	private boolean selectCancellationEffectiveDate;
	/* E5 Subscription Info Table Fields */
	private boolean selectSubscriptionType;
	private boolean selectProductName;
	/* Billing Info Table Fields */
	private boolean selectCountry;
	private boolean selectState;
	/* Transaction Info Table Fields */
	private boolean selectNumRenewals;
	/* e5 Tracking Timeseries Table Filters */
	private boolean selectE5OrderNumber;
	/* Users Request Table Filters */
	private boolean selectFirstPririTiaClientLoginTime;
	/**
	 * The six login flags from the first client login time down to selectNumPririTiaWebLogin, plus
	 * the tracking timestamp and tracking type, are the eight that
	 * isUserRequestTableFieldsSelected checks.
	 */
	private boolean selectLastPririTiaClientLoginTime;
	private boolean selectFirstPririTiaWebLoginTime;
	private boolean selectLastPririTiaWebLoginTime;
	private boolean selectNumPririTiaClientLogin;
	private boolean selectNumPririTiaWebLogin;
	/**
	 * Cleared by setSelectDisplayDistinctUsers(true); nothing stops a later
	 * setSelectTrackingTimestamp(true), so whichever call comes last decides the value.
	 */
	private boolean selectTrackingTimestamp;
	private boolean selectTrackingType;
	/**
	 * The four display flags from here down are output options rather than table columns, and no
	 * group check reads them.
	 */
	private boolean selectDisplayGraphic;
	private boolean selectDisplayCountsTimeseries;
	private boolean selectDisplayDistinctUsers;
	/**
	 * Switched on as a side effect of setSelectDisplayDistinctUsers(true); switching distinct
	 * users off later does not switch this back off.
	 */
	private boolean selectDisplayTrackingRowCount;

	public boolean getSelectCountsOnly() {
		return selectCountsOnly;
	}
	public void setSelectCountsOnly(boolean selectCountsOnly) {
		this.selectCountsOnly = selectCountsOnly;
	}
	public boolean getSelectUserItemID() {
		return selectUserItemID;
	}
	public void setSelectUserItemID(boolean selectUserItemID) {
		this.selectUserItemID = selectUserItemID;
	}
	public boolean getSelectUsername() {
		return selectUsername;
	}
	public void setSelectUsername(boolean selectUsername) {
		this.selectUsername = selectUsername;
	}
	public boolean getSelectFirstname() {
		return selectFirstname;
	}
	public void setSelectFirstname(boolean selectFirstname) {
		this.selectFirstname = selectFirstname;
	}
	public boolean getSelectLastname() {
		return selectLastname;
	}
	public void setSelectLastname(boolean selectLastname) {
		this.selectLastname = selectLastname;
	}
	public boolean getSelectAllianceID() {
		return selectAllianceID;
	}
	public void setSelectAllianceID(boolean selectAllianceID) {
		this.selectAllianceID = selectAllianceID;
	}
	public boolean getSelectSignupDate() {
		return selectSignupDate;
	}
	public void setSelectSignupDate(boolean selectSignupDate) {
		this.selectSignupDate = selectSignupDate;
	}
	public boolean getSelectTrialExpirationDate() {
		return selectTrialExpirationDate;
	}
	public void setSelectTrialExpirationDate(boolean selectTrialExpirationDate) {
		this.selectTrialExpirationDate = selectTrialExpirationDate;
	}
	public boolean getSelectLocale() {
		return selectLocale;
	}
	public void setSelectLocale(boolean selectLocale) {
		this.selectLocale = selectLocale;
	}
	public boolean getSelectCSName() {
		return selectCSName;
	}
	public void setSelectCSName(boolean selectCSName) {
		this.selectCSName = selectCSName;
	}
	public boolean getSelectEmail() {
		return selectEmail;
	}
	public void setSelectEmail(boolean selectEmail) {
		this.selectEmail = selectEmail;
	}
	public boolean getSelectReferral() {
		return selectReferral;
	}
	public void setSelectReferral(boolean selectReferral) {
		this.selectReferral = selectReferral;
	}
	public boolean getSelectGeneration() {
		return selectGeneration;
	}
	public void setSelectGeneration(boolean selectGeneration) {
		this.selectGeneration = selectGeneration;
	}
	public boolean getSelectBillingStatus() {
		return selectBillingStatus;
	}
	public void setSelectBillingStatus(boolean selectBillingStatus) {
		this.selectBillingStatus = selectBillingStatus;
	}
	public boolean getSelectNumPC() {
		return selectNumPC;
	}
	public void setSelectNumPC(boolean selectNumPC) {
		this.selectNumPC = selectNumPC;
	}
	public boolean getSelectNumNas() {
		return selectNumNas;
	}
	public void setSelectNumNas(boolean selectNumNas) {
		this.selectNumNas = selectNumNas;
	}
	public boolean getSelectNumNodes() {
		return selectNumNodes;
	}
	public void setSelectNumNodes(boolean selectNumNodes) {
		this.selectNumNodes = selectNumNodes;
	}	
	public boolean getSelectOnlineNumPC() {
		return selectOnlineNumPC;
	}
	public void setSelectOnlineNumPC(boolean selectOnlineNumPC) {
		this.selectOnlineNumPC = selectOnlineNumPC;
	}
	public boolean getSelectOnlineNumNas() {
		return selectOnlineNumNas;
	}
	public void setSelectOnlineNumNas(boolean selectOnlineNumNas) {
		this.selectOnlineNumNas = selectOnlineNumNas;
	}
	public boolean getSelectSubscriptionDate() {
		return selectSubscriptionDate;
	}
	public void setSelectSubscriptionDate(boolean selectSubscriptionDate) {
		this.selectSubscriptionDate = selectSubscriptionDate;
	}
	public boolean getSelectCancellationEffectiveDate() {
		return selectCancellationEffectiveDate;
	}
	public void setSelectCancellationEffectiveDate(boolean selectCancellationEffectiveDate) {
		this.selectCancellationEffectiveDate = selectCancellationEffectiveDate;
	}
	public boolean getSelectFirstPririTiaClientLoginTime() {
		return selectFirstPririTiaClientLoginTime;
	}
	public void setSelectFirstPririTiaClientLoginTime(boolean selectFirstPririTiaClientLoginTime) {
		this.selectFirstPririTiaClientLoginTime = selectFirstPririTiaClientLoginTime;
	}
	public boolean getSelectLastPririTiaClientLoginTime() {
		return selectLastPririTiaClientLoginTime;
	}
	public void setSelectLastPririTiaClientLoginTime(boolean selectLastPririTiaClientLoginTime) {
		this.selectLastPririTiaClientLoginTime = selectLastPririTiaClientLoginTime;
	}
	public boolean getSelectFirstPririTiaWebLoginTime() {
		return selectFirstPririTiaWebLoginTime;
	}
	public void setSelectFirstPririTiaWebLoginTime(boolean selectFirstPririTiaWebLoginTime) {
		this.selectFirstPririTiaWebLoginTime = selectFirstPririTiaWebLoginTime;
	}
	public boolean getSelectLastPririTiaWebLoginTime() {
		return selectLastPririTiaWebLoginTime;
	}
	public void setSelectLastPririTiaWebLoginTime(boolean selectLastPririTiaWebLoginTime) {
		this.selectLastPririTiaWebLoginTime = selectLastPririTiaWebLoginTime;
	}
	public boolean getSelectNumPririTiaClientLogin() {
		return selectNumPririTiaClientLogin;
	}
	public void setSelectNumPririTiaClientLogin(boolean selectNumPririTiaClientLogin) {
		this.selectNumPririTiaClientLogin = selectNumPririTiaClientLogin;
	}
	public boolean getSelectNumPririTiaWebLogin() {
		return selectNumPririTiaWebLogin;
	}
	public void setSelectNumPririTiaWebLogin(boolean selectNumPririTiaWebLogin) {
		this.selectNumPririTiaWebLogin = selectNumPririTiaWebLogin;
	}
	public boolean getSelectSubscriptionType() {
		return selectSubscriptionType;
	}
	public void setSelectSubscriptionType(boolean selectSubscriptionType) {
		this.selectSubscriptionType = selectSubscriptionType;
	}
	public boolean getSelectProductName() {
		return selectProductName;
	}
	public void setSelectProductName(boolean selectProductName) {
		this.selectProductName = selectProductName;
	}
	public boolean getSelectCountry() {
		return selectCountry;
	}
	public void setSelectCountry(boolean selectCountry) {
		this.selectCountry = selectCountry;
	}
	public boolean getSelectState() {
		return selectState;
	}
	public void setSelectState(boolean selectState) {
		this.selectState = selectState;
	}
	public boolean getSelectTrackingTimestamp() {
		return selectTrackingTimestamp;
	}
	public void setSelectTrackingTimestamp(boolean selectTrackingTimestamp) {
		this.selectTrackingTimestamp = selectTrackingTimestamp;
	}
	public boolean getSelectTrackingType() {
		return selectTrackingType;
	}
	public void setSelectTrackingType(boolean selectTrackingType) {
		this.selectTrackingType = selectTrackingType;
	}
	public boolean getSelectNumRenewals() {
		return selectNumRenewals;
	}
	public void setSelectNumRenewals(boolean selectNumRenewals) {
		this.selectNumRenewals = selectNumRenewals;
	}
	public boolean getSelectDisplayGraphic() {
		return selectDisplayGraphic;
	}	
	public boolean getSelectDisplayCountsTimeseries() {
		return selectDisplayCountsTimeseries;
	}	
	public void setSelectDisplayCountsTimeseries(boolean selectDisplayCountsTimeseries) {
		this.selectDisplayCountsTimeseries = selectDisplayCountsTimeseries;
	}	
	public void setSelectDisplayGraphic(boolean selectDisplayGraphic) {
		this.selectDisplayGraphic = selectDisplayGraphic;
	}
	public boolean getSelectE5OrderNumber() {
		return selectE5OrderNumber;
	}
	public void setSelectE5OrderNumber(boolean selectE5OrderNumber) {
		this.selectE5OrderNumber = selectE5OrderNumber;
	}
	public boolean getSelectDisplayDistinctUsers() {
		return selectDisplayDistinctUsers;
	}
	/**
	 * Turning distinct users on also forces the tracking timestamp off and the tracking row count
	 * on, while turning it off changes only this flag. Example: timestamp true and row count
	 * false, then setSelectDisplayDistinctUsers(true) leaves timestamp false and row count true; a
	 * later setSelectDisplayDistinctUsers(false) keeps timestamp false and row count true.
	 */
	public void setSelectDisplayDistinctUsers(boolean selectDisplayDistinctUsers) {
		this.selectDisplayDistinctUsers = selectDisplayDistinctUsers;
		/* If the number of distinct users is selected, the tracking timestamp 
		 * is deselected and the tracking row count is selected. */
		if (selectDisplayDistinctUsers)
		{
			// Clearing the timestamp can turn isUserRequestTableFieldsSelected from true to false
			// when it was the only request-table flag set.
			setSelectTrackingTimestamp(false);
			setSelectDisplayTrackingRowCount(true);
		}
	}
	public boolean getSelectDisplayTrackingRowCount() {
		return selectDisplayTrackingRowCount;
	}
	public void setSelectDisplayTrackingRowCount(
			boolean selectDisplayTrackingRowCount) {
		this.selectDisplayTrackingRowCount = selectDisplayTrackingRowCount;
	}	
	/**
	 * True when signup date, trial expiration date, alliance ID, referral or generation is
	 * selected; username, names, email, locale and the other columns of this group do not count.
	 */
	public boolean isUserReferralinfoFieldsSelected()
	{
		return (getSelectSignupDate() || getSelectTrialExpirationDate() || getSelectAllianceID() ||
				getSelectReferral() || getSelectGeneration() || getSelectGeneration());
	}
	/**
	 * ORs the five node count flags; billing status is not part of it, so a bean with only billing
	 * status selected returns false here.
	 */
	public boolean isNodeTableFieldsSelected()
	{
		return (getSelectNumPC() || getSelectNumNas() || getSelectNumNodes() ||
				getSelectOnlineNumPC() || getSelectOnlineNumNas());
	}
	/**
	 * Overlaps isPaymentOptionsTableFieldsSelected: with only product name set, both return true,
	 * while with only the subscription date set only this one does.
	 */
	public boolean isSubscriptionTableFieldsSelected()
	{
		return (getSelectSubscriptionDate() || getSelectSubscriptionType() || getSelectProductName() ||
				getSelectCancellationEffectiveDate());
	}
	/**
	 * Example: state selected and country not gives true; both unselected gives false.
	 */
	public boolean isBillingInfoTableFieldsSelected()
	{
		return (getSelectCountry() || getSelectState());
	}
	/**
	 * True exactly when one of the two flags it shares with isSubscriptionTableFieldsSelected is
	 * on, so it can never be true while that method is false.
	 */
	public boolean isPaymentOptionsTableFieldsSelected()
	{
		return (getSelectSubscriptionType() || getSelectProductName());
	}
	/**
	 * Both the renewals flag and the E5 order number flag count here, so selecting only the order
	 * number makes this true.
	 */
	public boolean isTransactionInfoTableFieldsSelected()
	{
		return (getSelectNumRenewals() || getSelectE5OrderNumber());
	}
	/**
	 * ORs eight flags: four first or last login times, two login counts, the tracking timestamp
	 * and the tracking type. Because setSelectDisplayDistinctUsers(true) clears the timestamp, the
	 * order of setter calls can flip this result.
	 */
	public boolean isUserRequestTableFieldsSelected()
	{
		return (getSelectFirstPririTiaClientLoginTime() || getSelectLastPririTiaClientLoginTime() || 
				getSelectFirstPririTiaWebLoginTime() || getSelectLastPririTiaWebLoginTime() ||
				getSelectNumPririTiaClientLogin() || getSelectNumPririTiaWebLogin() ||
				getSelectTrackingTimestamp() || getSelectTrackingType());
	}
	
	/**
	 * Display labels only; nothing in this class links a flag to its label, and ROWID_FIELD has no
	 * matching select flag here.
	 */
	public static final String ROWID_FIELD = "Row ID";
	public static final String USERITEMID_FIELD = "UserItem ID";
	public static final String USERNAME_FIELD = "Username";
	public static final String FIRSTNAME_FIELD = "First Name";
	public static final String LASTNAME_FIELD = "Last Name";
	public static final String ALLIANCEID_FIELD = "Alliance ID";
	public static final String SIGNUPDATE_FIELD = "Signup Date";
	public static final String TRIAL_EXPIRATIONDATE_FIELD = "Trail Expiration Date";
	public static final String LOCALE_FIELD = "Locale";
	public static final String CSNAME_FIELD = "Connection Server";
	public static final String EMAIL_FIELD = "Email";
	public static final String REFERRAL_FIELD = "Referral";
	public static final String GENERATION_FIELD = "Generation";
    public static final String BILLING_STATUS_FIELD = "Billing Status";
    public static final String NUM_PC_FIELD = "# PC";
    public static final String NUM_NAS_FIELD = "# Nas";
    public static final String NUM_NODES_FIELD = "# Nodes";
    public static final String ONLINE_NUM_PC_FIELD = "# Online PC";
    public static final String ONLINE_NUM_NAS_FIELD = "# Online Nas";
    public static final String SUBSCRIPTION_DATE_FIELD = "Subscription Date";
    public static final String CANCELLATION_DATE_FIELD = "Cancellation Effective Date";
    public static final String SUBSCRIPTION_TYPE_FIELD = "Subscription Type";
    public static final String PRODUCT_NAME_FIELD = "Product Name";
    public static final String COUNTRY_FIELD = "Country";
    public static final String STATE_FIELD = "State";
    public static final String NUM_PAYMENTS_FIELD = "# Payments";
	public static final String FIRST_PRIRITIA_CLIENT_LOGIN_FIELD = "1st PririTia Client Login";
	public static final String LAST_PRIRITIA_CLIENT_LOGIN_FIELD = "last PririTia Client Login";
	public static final String FIRST_PRIRITIA_WEB_LOGIN_FIELD = "1st PririTia Web Login";
	public static final String LAST_PRIRITIA_WEB_LOGIN_FIELD = "Last PririTia Web Login";
	public static final String NUM_PRIRITIA_CLIENT_LOGIN_FIELD = "# PririTia Client Login";
	public static final String NUM_PRIRITIA_WEB_LOGIN_FIELD = "# PririTia Web Login";
	/**
	 * The tracking timestamp header shares its wording with TRACKING_TYPE_FIELD below, which adds
	 * only the word Type.
	 */
	public static final String TRACKING_TIMESTAMP_FIELD = "Timestamp";
	public static final String TRACKING_TYPE_FIELD = "Timestamp Type";
	public static final String TRACKING_ROW_COUNT_FIELD = "Row Count";
}
