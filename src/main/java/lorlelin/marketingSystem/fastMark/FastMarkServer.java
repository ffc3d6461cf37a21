/*
 * Checks that the caller is a logged-in admin, then reads the isGB, csv and nwc parameters and the
 * wc0 to wc(n-1) filter parameters, and turns them into the FROM/WHERE text that VirtualUserReport
 * runs. getWhereClauseString looks up each filter's caption in ColumnRegistry and formats its
 * value by column kind. Operators pass through checkOperator, numbers through checkNumber and
 * quoted text through escapeSqlLiteral. Partner filters use the caption constants, which
 * getPartnerIdCaption and getDbPartnerId map to and from stored ids. The class holds only
 * constants, so each request builds its own query string.
 */
package lorlelin.marketingSystem.fastMark;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.marketingSystem.servlets.UserSearchResults;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * Admin-only servlet that builds the FROM and WHERE part of a query over VirtualUserItem from
 * request parameters, then hands it to VirtualUserReport to produce HTML or a CSV download.
 */
public class FastMarkServer extends HttpServlet {

	/**
	 * Display captions for partners. getPartnerIdCaption and getDbPartnerId map stored partner ids
	 * to and from these, and the where-clause builder compares a lower-cased request value against
	 * them.
	 */
	public static final String LORLELIN_CAP = "Lorlelin";
	public static final String PHILIPS_CAP = "Philips";
	public static final String PHILIPS_CAMERA_CAP = "Philips Camera";
	public static final String PHILIPS_WEB_CAP = "Philips Web";
	public static final String PHILIPS_USB_CAP = "Philips USB";
	public static final String GOOGLE_CAP = "Google";
	public static final String DOWNLOAD_DOT_COM_CAP = "Download.com";
	public static final String SMC_CAP = "SMC";
	public static final String REAL_ESTATE_CAP = "Lorlelin";
	public static final String HGC_CORP_CAP = "HGC Corporate";
	public static final String HGC_RES_CAP = "HGC Residential";
	public static final String WESTERN_DIGITAL_CAP = "Western Digital";
	public static final String ECSULA_CAP = "ECSULA";
	public static final String ECSUSB_CAP = "ECSUSB";
	public static final String OSU_CAP = "Ohio State";
	public static final String IHCC_CAP = "AHCC Invitee";
	public static final String IHCR_CAP = "AHCR Invitee";
	public static final String WESTERN_DIGITAL_INTERNAL_HARD_DRIVE_CAP = "Western Digital Internal Drive";
	public static final String WESTERN_DIGITAL_NAS_CAP = "Western Digital NAS";
	public static final String WESTERN_DIGITAL_DAS_CAP = "Western Digital DAS";
	public static final String WESTERN_DIGITAL_MYBOOK_OFFICE_CAP = "Western Digital My Book Office";
	public static final String WESTERN_DIGITAL_PP3_CAP = "Western Digital Passport3";
	public static final String WESTERN_DIGITAL_MYBOOK_HOME_CAP = "Western Digital My Book Home";
	public static final String WESTERN_DIGITAL_MYBOOK_ESSENTIAL_CAP = "Western Digital My Book Essential";
	public static final String SANDISK_CAP = "Sandisk";
	public static final String WEB_OTHER = "Web/Other";

	public static final String NUM_WHERE_CLAUSES = "nwc";		//number of where clauses
	/**
	 * Clause i is read from the parameter "wc"+i, so nwc=2 means wc0 and wc1 must be present, each
	 * written as caption,operator,value.
	 */
	public static final String WHERE_CLAUSES = "wc";			//base name of clauses which will have an index appended to it

	/**
	 * Prefix of the CSV download name; doGet appends UserSearchResults.getFileNameExtension() to
	 * it.
	 */
	public static final String EXPORT_FILENAME = "FastMarkData_";

	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
							throws ServletException, IOException {
		// POST is handled exactly as GET, and getParameter reads both the form body and the query
		// string, so either can carry the filters.
		doGet(httpServletRequest, httpServletResponse);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
							throws ServletException, IOException {
		//Check admin authorization
		SessionManager mgr = new SessionManager(request);
		// Each gate returns true once it has sent the user elsewhere, and the method then stops.
		// The order is: login check, then the non-admin check for the session's user id, then the
		// admin check.
		if (mgr.doFailedLoginForwardingAdmin(request, response)) {
			return;
		}
		if (mgr.doNonAdminForwarding(mgr.getUserItemID(), request, response)) {
			return;
		}
		if (mgr.doFailedAdminForwarding(request, response)) {
			return;
		}

		String isGroupByStr = request.getParameter("isGB");
		// A request without isGB only gets a greeting, so isGB marks that a query was actually
		// submitted.
		if (isGroupByStr == null) {
			response.getOutputStream().println("Welcome to the FastMARK System.");
			return;
		}
		String sqlQuery = "";
		// Only FROM and WHERE are built here, so the string passed to VirtualUserReport starts with
		// FROM.
		sqlQuery += " FROM VirtualUserItem vui ";

		//where clause
		int numWhereClauses = getNumWhereClauses(request);
		// A missing, non-numeric, zero or negative count leaves out WHERE entirely, so the report
		// covers every VirtualUserItem row.
		if (numWhereClauses > 0) {
			sqlQuery += " WHERE ";
			String whereClause = getWhereClauseString(numWhereClauses, request);
			sqlQuery += whereClause;
		}

		System.out.println("***FastMarkServer.java sqlQuery: " + sqlQuery);

		// Presence alone selects CSV: csv with an empty value still counts, and only a missing csv
		// gives HTML.
		boolean isCSV = request.getParameter("csv") != null;

		System.out.println("***FastMarkServer.java isCSV: " + isCSV);

		String fileName = EXPORT_FILENAME + UserSearchResults.getFileNameExtension();

		// Headers are set before VirtualUserReport writes anything, because they can no longer
		// change once the response body is committed.
		if (isCSV) {
			response.setContentType("application/x-download");
			response.setHeader("Content-Disposition","attachment; filename=" + fileName);
		} else {
			response.setHeader("Content-Type", "text/html");
		}

		boolean isGroupBy;
		// Only the exact value f turns grouping off; any other value, including F or an empty
		// string, turns it on.
		if (isGroupByStr.equals("f"))
			isGroupBy = false;
		else
			isGroupBy = true;

		PrintStream printStream = new PrintStream(response.getOutputStream());
		// Besides the FROM/WHERE text and the two flags, the report gets the request and the
		// response, and generateResponse writes the body.
		VirtualUserReport fastMarkResponse = new VirtualUserReport(sqlQuery, request, isGroupBy, isCSV, response);
		fastMarkResponse.generateResponse();
	}

	public int getNumWhereClauses(HttpServletRequest request) {
		// Integer.parseInt also throws NumberFormatException for null, so a missing nwc logs a
		// stack trace and yields 0, just as text like abc does.
		String numWhereClauses = request.getParameter(NUM_WHERE_CLAUSES);
		try {
			return Integer.parseInt(numWhereClauses);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getNewStatusMask(String comparison, int curStatusMask, int statusBitFactor) {
		if (comparison.equals("=")) {
			curStatusMask |= statusBitFactor;
		} else {
			curStatusMask |= ~statusBitFactor;
		}
		return curStatusMask;
	}

	/**
	 * Builds the text after WHERE. Each wc<i> is split on commas into caption, operator and value,
	 * and the caption is looked up in ColumnRegistry. The descriptor's date, discrete and numeric
	 * flags, plus its database name, decide how the value is written. Conditions are joined only
	 * with AND. Parts after the third are ignored, so a value that itself contains a comma is cut
	 * at that comma.
	 */
	public String getWhereClauseString(int nwc, HttpServletRequest request) {
		String queryPart = "";
		int statusBits = 0;
		boolean haveStatusBitsReq = false;
		for (int i = 0; i < nwc; i++) {
			// A missing wc<i> makes split throw NullPointerException, and fewer than three parts
			// fails at the parts[2] log line with ArrayIndexOutOfBoundsException; neither is
			// caught here.
			String whereClauseStr = request.getParameter(WHERE_CLAUSES+i);
			String[]whereClauseParts = whereClauseStr.split(",");
			FieldDescriptor entry = ColumnRegistry.getColumnFromCaption(whereClauseParts[0].trim());
			System.out.println("***getWhereClauseString() whereClauseStr: " + whereClauseStr);
			System.out.println("***getWhereClauseString() whereClauseParts: " + whereClauseParts);

			System.out.println("***getWhereClauseString() whereClauseParts[0]: " + whereClauseParts[0]);
			System.out.println("***getWhereClauseString() whereClauseParts[2]: " + whereClauseParts[2]);
			System.out.println("***entry.getDbName(): " + entry.getDbName());

			// Date values arrive as month/day/year/hour/minute, e.g. 3/15/2009/14/30.
			if (entry.isDate()) {
					//add where clause segment
					String whereClauseRhs = whereClauseParts[2].toLowerCase().trim();

					//get the date
					String splitStr = "/";
					String[] dateParts = whereClauseRhs.split(splitStr);

					System.out.println("***getWhereClauseString() whereClauseParts[0]: " + whereClauseParts[0]);
					System.out.println("***getWhereClauseString() dateParts: " + dateParts);
					System.out.println("***getWhereClauseString() dateParts.length: " + dateParts.length);

					int month = 0, day = 0, year = 0, hour = 0, minute = 0;

					// Parsing stops at the first non-numeric part: fields already parsed keep
					// their values and the rest stay 0. Fewer than five parts throws
					// ArrayIndexOutOfBoundsException at the prints, which this catch does not
					// handle, so it propagates.
					try {
						System.out.println("***month: " + dateParts[0]);
						System.out.println("***day: " + dateParts[1]);
						System.out.println("***year: " + dateParts[2]);
						System.out.println("***hour: " + dateParts[3]);
						System.out.println("***minute: " + dateParts[4]);
						month = Integer.parseInt(dateParts[0]);
						day = Integer.parseInt(dateParts[1]);
						year = Integer.parseInt(dateParts[2]);
						hour = Integer.parseInt(dateParts[3]);
						minute = Integer.parseInt(dateParts[4]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.MONTH, month);
					cal.set(Calendar.DAY_OF_MONTH, day);
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					// For midnight of the given date in the PST zone, so the hour and minute play
					// no part in the signupdate comparison.
					long timestamp = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, 0, 0, 0);

					System.out.println("***year: " + year
							+ " month: " + month
							+ " day: "+ day
							+ " hour: "+ hour
							+ " minute: "+ minute);
					System.out.println("***timestamp from Calendar: " + timestamp);
					System.out.println("***timestamp from SimpleDateFunctions: " + SimpleDateFunctions.getTimeInMilliSeconds("PST", year, (month-1), day, 0, 0, 0));
					String dbname = entry.getDbName();
					// signupdate is compared as a number of milliseconds. Every other date column
					// gets a quoted SQL datetime with no zero padding, e.g. 3/15/2009/14/30 with
					// >= gives col >='2009-3-15 14:30:00'.
					if (dbname.equals("signupdate"))
						queryPart += "" + entry.getDbName() +
							" " + checkOperator(whereClauseParts[1]) + " " + (timestamp) + "" ;
					else
						queryPart += "" + entry.getDbName() +
							" " + checkOperator(whereClauseParts[1]) + "'" + year +
							"-" + (month) + "-" + (day) + " " + (hour)+":" + (minute) + ":00'";	//use SQL datetime
					// A separator follows every clause except the last, so nwc=3 yields a AND b
					// AND c; the same test ends every branch below.
					if (i != nwc - 1) {
						queryPart += " AND ";
					}

			} else if (!entry.isDiscrete()) {
				if (entry.getDbName().equals("username")) {
					// Usernames are compared in upper case, e.g. bob becomes 'BOB'. Here and in
					// the plain-text branch below, the raw value keeps any surrounding spaces.
					queryPart += "" + entry.getDbName() +
						" " + checkOperator(whereClauseParts[1]) + " '" + escapeSqlLiteral(whereClauseParts[2].toUpperCase()) + "'" ;
				} else if (entry.isNumeric()) {
					// Numeric values go in unquoted. checkNumber trims them and throws
					// NumberFormatException for anything BigDecimal cannot parse, e.g. ' 42 '
					// becomes 42.
					queryPart += "" + entry.getDbName() +
						" " + checkOperator(whereClauseParts[1]) + " " + checkNumber(whereClauseParts[2]) + "" ;
				} else {
					// Other free-text columns are compared against the value as sent, quoted, with
					// any single quote doubled.
					queryPart += "" + entry.getDbName() +
								" " + checkOperator(whereClauseParts[1])+ " '" + escapeSqlLiteral(whereClauseParts[2]) + "'";
				}
				if (i != nwc - 1) {
					queryPart += " AND ";
				}

			} else {
				// Discrete values are lower-cased and trimmed before most branches below use them,
				// so label matching ignores case.
				String whereClauseRhs = whereClauseParts[2].toLowerCase().trim();
				String whereClauseLhs = whereClauseParts[1].toLowerCase().trim();
				if (entry.getDbName().equals("billingType")) {
					// billingType uses the raw value instead, keeping its case and spaces.
					queryPart += "" + entry.getDbName() +
								" " + checkOperator(whereClauseParts[1]) + " '" + escapeSqlLiteral(whereClauseParts[2]) + "'";
					if (i != nwc - 1) {
						queryPart += " AND ";
					}
				} else if (entry.getDbName().equals("isVerifiedUser")) {
					// The stored flag is 1 or 0, and only the word true in any case, with no
					// surrounding spaces, gives 1. No spaces surround the operator here, e.g.
					// isVerifiedUser='1'.
					String desiredBoolValue = null;
					if (whereClauseParts[2].toLowerCase().equals("true")) {
						desiredBoolValue = "1";
					}
					else {
						desiredBoolValue = "0";
					}
					queryPart += "isVerifiedUser" + checkOperator(whereClauseParts[1]) + "'" + desiredBoolValue + "'";
					if (i != nwc - 1) {
						queryPart += " AND ";
					}
				} else if (entry.getDbName().equals("userFlags")) {
					String desiredBoolValue = null;
					// Here the operator picks the value instead of being written out: exactly =
					// gives 1, anything else gives 0. The label picks the column, e.g. = with Test
					// Account gives isTestAccount=1.
					if (whereClauseParts[1].equals("=")) {
						desiredBoolValue = "1";
					}
					else {
						desiredBoolValue = "0";
					}
					if (whereClauseRhs.equals("Test Account".toLowerCase())) {
						queryPart += "isTestAccount=" + desiredBoolValue + "";
					}
					else if (whereClauseRhs.equals("Lorlelin Admin".toLowerCase())) {
						queryPart += "isLorlelinAdmin=" + desiredBoolValue + "";
					}
					else if (whereClauseRhs.equals("Lorlelin View Only Admin".toLowerCase())) {
						queryPart += "isLorlelinViewOnlyAdmin=" + desiredBoolValue + "";
					}
					else if (whereClauseRhs.equals("Lorlelin Employee".toLowerCase())) {
						queryPart += "isLorlelinCorporate=" + desiredBoolValue + "";
					}
					else {
						// An unknown label aborts the whole request with this exception instead of
						// skipping the clause.
						throw new RuntimeException("Unrecognized userFlag request detected from client.");
					}
					if (i != nwc - 1) {
						queryPart += " AND ";
					}
				} else if (entry.getDbName().equals("partnerId")) {
					// The lower-cased caption becomes a stored id, e.g. philips web becomes 'APW',
					// and an unmatched caption becomes 'other'.
					queryPart += "" + entry.getDbName() +
								" " + checkOperator(whereClauseParts[1]) + " '" + getDbPartnerId(whereClauseRhs) + "'" ;
					if (i != nwc - 1) {
						queryPart += " AND ";
					}
				} else if (entry.getDbName().equals("allowemails") || entry.getDbName().equals("emailoptout") ||
						entry.getDbName().equals("mionetoptout") || entry.getDbName().equals("paymessageoptout")) {
					//these flags are compared against upper-case values
					queryPart += "" + entry.getDbName() +
								" " + checkOperator(whereClauseParts[1]) + " '" + escapeSqlLiteral(whereClauseRhs.toUpperCase()) + "'" ;
					if (i != nwc - 1) {
						queryPart += " AND ";
					}
				} else {
					// Any other discrete column is compared against the lower-cased, trimmed
					// value.
					queryPart += "" + entry.getDbName() +
								" " + checkOperator(whereClauseParts[1]) + " '" + escapeSqlLiteral(whereClauseRhs) + "'" ;
					if (i != nwc - 1) {
						queryPart += " AND ";
					}
				}

			}
			System.out.println("***queryPart: " + queryPart);
		}
		return queryPart;
	}

	// doubles single quotes so a value cannot end its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// E.g. O'Brien becomes O''Brien; a null value throws NullPointerException.
		return value.replace("'", "''");
	}

	/**
	 * Entries must be upper case with single spaces, because checkOperator compares against text
	 * normalized that way.
	 */
	private static final List<String> SQL_COMPARISON_OPERATORS =
		Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "NOT LIKE");

	// accepts only SQL comparison operators
	private static String checkOperator(String operator) {
		// Runs of whitespace collapse to one space and case is ignored, so '  not   like ' passes
		// as NOT LIKE.
		String normalized = operator.trim().replaceAll("\\s+", " ").toUpperCase();
		if (!SQL_COMPARISON_OPERATORS.contains(normalized)) {
			throw new IllegalArgumentException("Unrecognized comparison operator: " + operator);
		}
		// The caller gets the operator as sent, not the normalized form, so its spacing and case
		// reach the SQL unchanged.
		return operator;
	}

	// accepts only a numeric literal
	private static String checkNumber(String value) {
		// BigDecimal's toString may render the parsed value differently from the input, e.g. 1e3
		// is written out as 1E+3.
		return new BigDecimal(value.trim()).toString();
	}

	/**
	 * Maps a stored partner id to its display caption, ignoring case and surrounding spaces. Null
	 * or an unknown id gives "None". ARE and A1 both give "Lorlelin", which getDbPartnerId maps back
	 * to A1.
	 */
	public static String getPartnerIdCaption(String partnerIdDbName) {
		if (partnerIdDbName != null) {
			partnerIdDbName = partnerIdDbName.toLowerCase().trim();
			if (partnerIdDbName.equals("A1".toLowerCase()))
				return LORLELIN_CAP;
			else if (partnerIdDbName.equals("AP".toLowerCase()))
				return PHILIPS_CAP;
			else if (partnerIdDbName.equals("AP2".toLowerCase()))
				return PHILIPS_CAMERA_CAP;
			else if (partnerIdDbName.equals("APW".toLowerCase()))
				return PHILIPS_WEB_CAP;
			else if (partnerIdDbName.equals("APUSB".toLowerCase()))
				return PHILIPS_USB_CAP;
			else if (partnerIdDbName.equals("AS".toLowerCase()))
				return SMC_CAP;
			else if (partnerIdDbName.equals("AD".toLowerCase()))
				return DOWNLOAD_DOT_COM_CAP;
			else if (partnerIdDbName.equals("AG".toLowerCase()))
				return GOOGLE_CAP;
			else if (partnerIdDbName.equals("ECSULA".toLowerCase()))
				return ECSULA_CAP;
			else if (partnerIdDbName.equals("ECSUSB".toLowerCase()))
				return ECSUSB_CAP;
			else if (partnerIdDbName.equals("AWD".toLowerCase()))
				return WESTERN_DIGITAL_CAP;
			else if (partnerIdDbName.equals("AWDI".toLowerCase()))
				return WESTERN_DIGITAL_INTERNAL_HARD_DRIVE_CAP;
			else if (partnerIdDbName.equals("AWDNAS".toLowerCase()))
				return WESTERN_DIGITAL_NAS_CAP;
			else if (partnerIdDbName.equals("AWDDAS".toLowerCase()))
				return WESTERN_DIGITAL_DAS_CAP;
			else if (partnerIdDbName.equals("AWDMBOFFICE".toLowerCase()))
				return WESTERN_DIGITAL_MYBOOK_OFFICE_CAP;
			else if (partnerIdDbName.equals("AWDPP3".toLowerCase()))
				return WESTERN_DIGITAL_PP3_CAP;
			else if (partnerIdDbName.equals("AWDMBHOME".toLowerCase()))
				return WESTERN_DIGITAL_MYBOOK_HOME_CAP;
			else if (partnerIdDbName.equals("AWDMBESSENTIAL".toLowerCase()))
				return WESTERN_DIGITAL_MYBOOK_ESSENTIAL_CAP;

			else if (partnerIdDbName.equals("AHCC".toLowerCase()))
				return HGC_CORP_CAP;
			else if (partnerIdDbName.equals("AHCR".toLowerCase()))
				return HGC_RES_CAP;
			else if (partnerIdDbName.equals("ARE".toLowerCase()))
				return REAL_ESTATE_CAP;
			else if (partnerIdDbName.equals("EOSU".toLowerCase()))
				return OSU_CAP;
			else if (partnerIdDbName.equals("IHCC".toLowerCase()))
				return IHCC_CAP;
			else if (partnerIdDbName.equals("IHCR".toLowerCase()))
				return IHCR_CAP;
			else if (partnerIdDbName.equals("ASD".toLowerCase()))
				return SANDISK_CAP;
			else
				return "None";
		} else {
			return "None";
		}
	}


	/**
	 * Maps a caption to its stored id by exact match, so the caption must already be lower case
	 * and trimmed, as getWhereClauseString passes it. For example, philips usb gives APUSB, while
	 * Philips USB gives other. A null caption throws NullPointerException.
	 */
	public static String getDbPartnerId(String partnerIdCaption) {
		System.out.println("***getDbPartnerId() partnerIdCaption: " + partnerIdCaption);

 		if (partnerIdCaption.equals(LORLELIN_CAP.toLowerCase()))
			return "A1";
		else if (partnerIdCaption.equals(PHILIPS_CAP.toLowerCase()))
			return "AP";
		else if (partnerIdCaption.equals(PHILIPS_CAMERA_CAP.toLowerCase()))
			return "AP2";
		else if (partnerIdCaption.equals(PHILIPS_WEB_CAP.toLowerCase()))
			return "APW";
		else if (partnerIdCaption.equals(PHILIPS_USB_CAP.toLowerCase()))
			return "APUSB";
		else if (partnerIdCaption.equals(DOWNLOAD_DOT_COM_CAP.toLowerCase()))
			return "AD";
		else if (partnerIdCaption.equals(GOOGLE_CAP.toLowerCase()))
			return "AG";
		else if (partnerIdCaption.equals(SMC_CAP.toLowerCase()))
			return "AS";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_CAP.toLowerCase()))
			return "AWD";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_INTERNAL_HARD_DRIVE_CAP.toLowerCase()))
			return "AWDI";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_DAS_CAP.toLowerCase()))
			return "AWDDAS";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_NAS_CAP.toLowerCase()))
			return "AWDNAS";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_MYBOOK_OFFICE_CAP.toLowerCase()))
			return "AWDMBOFFICE";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_PP3_CAP.toLowerCase()))
			return "AWDPP3";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_MYBOOK_HOME_CAP.toLowerCase()))
			return "AWDMBHOME";
		else if (partnerIdCaption.equals(WESTERN_DIGITAL_MYBOOK_ESSENTIAL_CAP.toLowerCase()))
			return "AWDMBESSENTIAL";
		else if (partnerIdCaption.equals(ECSULA_CAP.toLowerCase()))
			return "ECSULA";
		else if (partnerIdCaption.equals(ECSUSB_CAP.toLowerCase()))
			return "ECSUSB";
		else if (partnerIdCaption.equals(OSU_CAP.toLowerCase()))
			return "EOSU";
		else if (partnerIdCaption.equals(HGC_CORP_CAP.toLowerCase()))
			return "AHCC";
		else if (partnerIdCaption.equals(HGC_RES_CAP.toLowerCase()))
			return "AHCR";
		else if (partnerIdCaption.equals(IHCC_CAP.toLowerCase()))
			return "IHCC";
		else if (partnerIdCaption.equals(IHCR_CAP.toLowerCase()))
			return "IHCR";
		else if (partnerIdCaption.equals(SANDISK_CAP.toLowerCase()))
			return "ASD";
		else if (partnerIdCaption.equals(LORLELIN_CAP.toLowerCase()))
			return "ARE";
		else
			return "other";
	}

	private String getSimpleProjectionString(HttpServletRequest request) {
		// Turns p's comma-separated captions into comma-separated database column names through
		// ColumnRegistry. Parts are not trimmed, and a missing p gives an empty string.
		String sqlProjection = request.getParameter("p");
		String queryPart = "";
		if (sqlProjection != null) {

			String[]sqlProjectionParts = sqlProjection.split(",");
			for (int i = 0; i < sqlProjectionParts.length; i++) {
				String sqlProjectionPart = sqlProjectionParts[i];
				queryPart += ColumnRegistry.getColumnFromCaption(sqlProjectionPart).getDbName();
				if (i != sqlProjectionParts.length - 1) {
					queryPart += ", ";
				}
			}
		}

		return queryPart;
	}

	private void printProjection(HttpServletRequest request, HttpServletResponse response) {
		// Writes each comma-separated part of p to the response on its own line as part:
		// <caption>. An IOException is logged and the remaining parts are still written.
		String sqlProjection = request.getParameter("p");
		if (sqlProjection != null) {

			String[]sqlProjectionParts = sqlProjection.split(",");
			for (int i = 0; i < sqlProjectionParts.length; i++) {
				String sqlProjectionPart = sqlProjectionParts[i];

				try {
					response.getOutputStream().println("part: " + sqlProjectionPart);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}


}
