package lorlelin.webTop.server.webPage;

import java.util.Calendar;

/**
 * Choice lists and plan constants shared by the order, address and sign-up pages (and the
 * client's registration wizard). Each value list runs parallel to its display list; a country's
 * display text is also the value stored for it, and the first country choice is empty.
 */
public class FormChoices {

	public static final String VISA = "Visa";
	public static final String MASTERCARD = "MasterCard";

	/** Option names of the payment plans (paymentoptions.optionname). */
	public static final String MONTHLY = "Monthly";
	public static final String MONTHLY_SPECIAL = "Monthly Special";

	public static final String[] monthList = {
		"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
	public static final String[] monthNameList = {
		"January", "February", "March", "April", "May", "June", "July", "August", "September",
		"October", "November", "December" };

	/** Card expiry years from this year on: two digits for the gateway's mmyy, four shown. */
	public static final String[] yearList = new String[10];
	public static final String[] disPlayYearList = new String[10];
	static {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < yearList.length; i++) {
			disPlayYearList[i] = String.valueOf(year + i);
			yearList[i] = disPlayYearList[i].substring(2);
		}
	}

	public static final String[] stateList = {
		"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN",
		"IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
		"NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT",
		"VT", "VA", "WA", "WV", "WI", "WY", "Other" };
	public static final String[] displayStateList = {
		"Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
		"Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
		"Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts",
		"Michigan", "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada",
		"New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota",
		"Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina",
		"South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington",
		"West Virginia", "Wisconsin", "Wyoming", "Other" };

	private static final String[] COUNTRIES = {
		"", "United States", "Canada", "Mexico", "United Kingdom", "Ireland", "France", "Germany",
		"Netherlands", "Belgium", "Luxembourg", "Switzerland", "Austria", "Italy", "Spain",
		"Portugal", "Denmark", "Norway", "Sweden", "Finland", "Iceland", "Poland",
		"Czech Republic", "Hungary", "Greece", "Turkey", "Russia", "Israel", "India", "China",
		"Hong Kong", "Taiwan", "Japan", "South Korea", "Singapore", "Malaysia", "Thailand",
		"Philippines", "Indonesia", "Australia", "New Zealand", "South Africa", "Brazil",
		"Argentina", "Chile", "Colombia", "Other" };

	/** A new copy each call, always the same entries in the same order. */
	public static String[] getCountryChoices() {
		return COUNTRIES.clone();
	}
}
