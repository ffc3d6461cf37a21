package lorlelin.beans.a;

import lorlelin.util.b.BooleanVector;
import lorlelin.util.b.StringVector;

/**
 * The user search form: the alliances the admin may search and which are selected, the sign-up
 * period, the account types to include, and whether HCC/HCR accounts may be and were created.
 */
public class SearchUserBean
{
	private StringVector authAllianceIDs = new StringVector();
	private BooleanVector allianceIDsSelectBooleans = new BooleanVector();
	private int startYear;
	private int startMonth;
	private int startDay;
	private int startHour;
	private int startMin;
	private int endYear;
	private int endMonth;
	private int endDay;
	private int endHour;
	private int endMin;
	private boolean hasMultipleAlliaces;
	private boolean selectTrial;
	private boolean selectPaid;
	private boolean selectLimited;
	private boolean selectVIP;
	private boolean selectTestAccount;
	private boolean hasCreateHCCAccountPermission;
	private boolean hasCreateHCRAccountPermission;
	private String hccAccCreateSuccessful = "";
	private String hcrAccCreateSuccessful = "";

	public StringVector getAuthAllianceIDs() {
		return authAllianceIDs;
	}

	public void setAuthAllianceIDs(StringVector authAllianceIDs) {
		this.authAllianceIDs = authAllianceIDs;
	}

	public BooleanVector getAllianceIDsSelectBooleans() {
		return allianceIDsSelectBooleans;
	}

	public void setAllianceIDsSelectBooleans(BooleanVector allianceIDsSelectBooleans) {
		this.allianceIDsSelectBooleans = allianceIDsSelectBooleans;
	}

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(int startMonth) {
		this.startMonth = startMonth;
	}

	public int getStartDay() {
		return startDay;
	}

	public void setStartDay(int startDay) {
		this.startDay = startDay;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMin() {
		return startMin;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	public int getEndYear() {
		return endYear;
	}

	public void setEndYear(int endYear) {
		this.endYear = endYear;
	}

	public int getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(int endMonth) {
		this.endMonth = endMonth;
	}

	public int getEndDay() {
		return endDay;
	}

	public void setEndDay(int endDay) {
		this.endDay = endDay;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMin() {
		return endMin;
	}

	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}

	public boolean getHasMultipleAlliaces() {
		return hasMultipleAlliaces;
	}

	public void setHasMultipleAlliaces(boolean hasMultipleAlliaces) {
		this.hasMultipleAlliaces = hasMultipleAlliaces;
	}

	public boolean getSelectTrial() {
		return selectTrial;
	}

	public void setSelectTrial(boolean selectTrial) {
		this.selectTrial = selectTrial;
	}

	public boolean getSelectPaid() {
		return selectPaid;
	}

	public void setSelectPaid(boolean selectPaid) {
		this.selectPaid = selectPaid;
	}

	public boolean getSelectLimited() {
		return selectLimited;
	}

	public void setSelectLimited(boolean selectLimited) {
		this.selectLimited = selectLimited;
	}

	public boolean getSelectVIP() {
		return selectVIP;
	}

	public void setSelectVIP(boolean selectVIP) {
		this.selectVIP = selectVIP;
	}

	public boolean getSelectTestAccount() {
		return selectTestAccount;
	}

	public void setSelectTestAccount(boolean selectTestAccount) {
		this.selectTestAccount = selectTestAccount;
	}

	public boolean getHasCreateHCCAccountPermission() {
		return hasCreateHCCAccountPermission;
	}

	public void setHasCreateHCCAccountPermission(boolean hasCreateHCCAccountPermission) {
		this.hasCreateHCCAccountPermission = hasCreateHCCAccountPermission;
	}

	public boolean getHasCreateHCRAccountPermission() {
		return hasCreateHCRAccountPermission;
	}

	public void setHasCreateHCRAccountPermission(boolean hasCreateHCRAccountPermission) {
		this.hasCreateHCRAccountPermission = hasCreateHCRAccountPermission;
	}

	public String getHccAccCreateSuccessful() {
		return hccAccCreateSuccessful;
	}

	public void setHccAccCreateSuccessful(String hccAccCreateSuccessful) {
		this.hccAccCreateSuccessful = hccAccCreateSuccessful;
	}

	public String getHcrAccCreateSuccessful() {
		return hcrAccCreateSuccessful;
	}

	public void setHcrAccCreateSuccessful(String hcrAccCreateSuccessful) {
		this.hcrAccCreateSuccessful = hcrAccCreateSuccessful;
	}
}
