package lorlelin.marketingSystem.c;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.apache.struts.validator.ValidatorForm;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;

/**
 * The message delivery info form: which message members, fields and locales the marketing admin
 * picked, the delivery period, and the rows (MessageDeliveryRow) of sent counts, clicks and click rates that the
 * results page and the CSV export show. Field IDs are those of MessageDeliveryRow.getField; fields 4 to 15 have one
 * value per locale.
 */
public class f extends ValidatorForm {

	/** Locales in the order of the locale switches of MessageSentCounts, MessageClickRates, MessageClickCounts and UrlClickCounts. */
	public static final Vector allAvailableLocales = new Vector(Arrays.asList(new String[] {
		"en", "de", "fr", "it", "es", "zh_CN", "zh_HK", "zh_TW", "ja", "ko" }));
	public static final Vector allLocalesIgnoreCase = new Vector();
	public static final Vector allAvailableFieldIDs = new Vector();
	public static final HashMap fieldNamesLookup = new HashMap();

	/** marketingurlid of the clicks held in fields 6 to 13 and 15; any other id counts as U3. */
	private static final int[] URL_FIELD_IDS = { 1, 2, 3, 4, 8, 10, 11, 12, 13 };

	static {
		for (int i = 0; i < allAvailableLocales.size(); i++)
			allLocalesIgnoreCase.add(((String) allAvailableLocales.get(i)).toLowerCase());
		String[] names = { null, "MessageSetName", "MessageMemberName", "Density", "ClickRates",
			"ClickCounts", "U1Clicks", "U2Clicks", "U3Clicks", "U4Clicks", "U8Clicks", "U10Clicks",
			"U11Clicks", "U12Clicks", "SentCounts", "U13Clicks", "TotalImageDownloadCount",
			"LastRunTimestamp", "LastSentCount" };
		for (int id = 1; id < names.length; id++) {
			allAvailableFieldIDs.add(new Integer(id));
			fieldNamesLookup.put(new Integer(id), names[id]);
		}
	}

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
	private int activeWithinDays;
	private long deliveryStartTime;
	private long deliveryEndTime;
	private boolean selectAllMessages;
	private boolean selectAllFields;
	private boolean selectAllLocales;
	private boolean excludeTestAccountClicks;
	private boolean excludeEmployeeClicks;
	private boolean selectFieldID4;
	private boolean selectFieldID5;
	private boolean selectFieldID6;
	private boolean selectFieldID7;
	private boolean selectFieldID8;
	private boolean selectFieldID9;
	private boolean selectFieldID10;
	private boolean selectFieldID11;
	private boolean selectFieldID12;
	private boolean selectFieldID13;
	private boolean selectFieldID14;
	private boolean selectFieldID15;
	private boolean selectLocaleEN;
	private boolean selectLocaleDE;
	private boolean selectLocaleFR;
	private boolean selectLocaleIT;
	private boolean selectLocaleES;
	private boolean selectLocaleZH_CN;
	private boolean selectLocaleZH_HK;
	private boolean selectLocaleZH_TW;
	private boolean selectLocaleJA;
	private boolean selectLocaleKO;

	private Vector allAvailableMessageMemberIDs = new Vector();
	private String[] selectedMessageMemberIDs;
	private ArrayList selectedFieldIDs = new ArrayList();
	private ArrayList selectedLocales = new ArrayList();
	private ArrayList allDisplayedFieldIDs = new ArrayList();
	private ArrayList messageDeliveryInfoResults = new ArrayList();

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

	public int getActiveWithinDays() {
		return activeWithinDays;
	}

	public void setActiveWithinDays(int activeWithinDays) {
		this.activeWithinDays = activeWithinDays;
	}

	public long getDeliveryStartTime() {
		return deliveryStartTime;
	}

	public void setDeliveryStartTime(long deliveryStartTime) {
		this.deliveryStartTime = deliveryStartTime;
	}

	public long getDeliveryEndTime() {
		return deliveryEndTime;
	}

	public void setDeliveryEndTime(long deliveryEndTime) {
		this.deliveryEndTime = deliveryEndTime;
	}

	public boolean getSelectAllMessages() {
		return selectAllMessages;
	}

	public void setSelectAllMessages(boolean selectAllMessages) {
		this.selectAllMessages = selectAllMessages;
	}

	public boolean getSelectAllFields() {
		return selectAllFields;
	}

	public void setSelectAllFields(boolean selectAllFields) {
		this.selectAllFields = selectAllFields;
	}

	public boolean getSelectAllLocales() {
		return selectAllLocales;
	}

	public void setSelectAllLocales(boolean selectAllLocales) {
		this.selectAllLocales = selectAllLocales;
	}

	public boolean getExcludeTestAccountClicks() {
		return excludeTestAccountClicks;
	}

	public void setExcludeTestAccountClicks(boolean excludeTestAccountClicks) {
		this.excludeTestAccountClicks = excludeTestAccountClicks;
	}

	public boolean getExcludeEmployeeClicks() {
		return excludeEmployeeClicks;
	}

	public void setExcludeEmployeeClicks(boolean excludeEmployeeClicks) {
		this.excludeEmployeeClicks = excludeEmployeeClicks;
	}

	public boolean getSelectFieldID4() {
		return selectFieldID4;
	}

	public void setSelectFieldID4(boolean selectFieldID4) {
		this.selectFieldID4 = selectFieldID4;
	}

	public boolean getSelectFieldID5() {
		return selectFieldID5;
	}

	public void setSelectFieldID5(boolean selectFieldID5) {
		this.selectFieldID5 = selectFieldID5;
	}

	public boolean getSelectFieldID6() {
		return selectFieldID6;
	}

	public void setSelectFieldID6(boolean selectFieldID6) {
		this.selectFieldID6 = selectFieldID6;
	}

	public boolean getSelectFieldID7() {
		return selectFieldID7;
	}

	public void setSelectFieldID7(boolean selectFieldID7) {
		this.selectFieldID7 = selectFieldID7;
	}

	public boolean getSelectFieldID8() {
		return selectFieldID8;
	}

	public void setSelectFieldID8(boolean selectFieldID8) {
		this.selectFieldID8 = selectFieldID8;
	}

	public boolean getSelectFieldID9() {
		return selectFieldID9;
	}

	public void setSelectFieldID9(boolean selectFieldID9) {
		this.selectFieldID9 = selectFieldID9;
	}

	public boolean getSelectFieldID10() {
		return selectFieldID10;
	}

	public void setSelectFieldID10(boolean selectFieldID10) {
		this.selectFieldID10 = selectFieldID10;
	}

	public boolean getSelectFieldID11() {
		return selectFieldID11;
	}

	public void setSelectFieldID11(boolean selectFieldID11) {
		this.selectFieldID11 = selectFieldID11;
	}

	public boolean getSelectFieldID12() {
		return selectFieldID12;
	}

	public void setSelectFieldID12(boolean selectFieldID12) {
		this.selectFieldID12 = selectFieldID12;
	}

	public boolean getSelectFieldID13() {
		return selectFieldID13;
	}

	public void setSelectFieldID13(boolean selectFieldID13) {
		this.selectFieldID13 = selectFieldID13;
	}

	public boolean getSelectFieldID14() {
		return selectFieldID14;
	}

	public void setSelectFieldID14(boolean selectFieldID14) {
		this.selectFieldID14 = selectFieldID14;
	}

	public boolean getSelectFieldID15() {
		return selectFieldID15;
	}

	public void setSelectFieldID15(boolean selectFieldID15) {
		this.selectFieldID15 = selectFieldID15;
	}

	public boolean getSelectLocaleEN() {
		return selectLocaleEN;
	}

	public void setSelectLocaleEN(boolean selectLocaleEN) {
		this.selectLocaleEN = selectLocaleEN;
	}

	public boolean getSelectLocaleDE() {
		return selectLocaleDE;
	}

	public void setSelectLocaleDE(boolean selectLocaleDE) {
		this.selectLocaleDE = selectLocaleDE;
	}

	public boolean getSelectLocaleFR() {
		return selectLocaleFR;
	}

	public void setSelectLocaleFR(boolean selectLocaleFR) {
		this.selectLocaleFR = selectLocaleFR;
	}

	public boolean getSelectLocaleIT() {
		return selectLocaleIT;
	}

	public void setSelectLocaleIT(boolean selectLocaleIT) {
		this.selectLocaleIT = selectLocaleIT;
	}

	public boolean getSelectLocaleES() {
		return selectLocaleES;
	}

	public void setSelectLocaleES(boolean selectLocaleES) {
		this.selectLocaleES = selectLocaleES;
	}

	public boolean getSelectLocaleZH_CN() {
		return selectLocaleZH_CN;
	}

	public void setSelectLocaleZH_CN(boolean selectLocaleZH_CN) {
		this.selectLocaleZH_CN = selectLocaleZH_CN;
	}

	public boolean getSelectLocaleZH_HK() {
		return selectLocaleZH_HK;
	}

	public void setSelectLocaleZH_HK(boolean selectLocaleZH_HK) {
		this.selectLocaleZH_HK = selectLocaleZH_HK;
	}

	public boolean getSelectLocaleZH_TW() {
		return selectLocaleZH_TW;
	}

	public void setSelectLocaleZH_TW(boolean selectLocaleZH_TW) {
		this.selectLocaleZH_TW = selectLocaleZH_TW;
	}

	public boolean getSelectLocaleJA() {
		return selectLocaleJA;
	}

	public void setSelectLocaleJA(boolean selectLocaleJA) {
		this.selectLocaleJA = selectLocaleJA;
	}

	public boolean getSelectLocaleKO() {
		return selectLocaleKO;
	}

	public void setSelectLocaleKO(boolean selectLocaleKO) {
		this.selectLocaleKO = selectLocaleKO;
	}

	public Vector getAllAvailableMessageMemberIDs() {
		return allAvailableMessageMemberIDs;
	}

	public String[] getSelectedMessageMemberIDs() {
		return selectedMessageMemberIDs;
	}

	public void setSelectedMessageMemberIDs(String[] selectedMessageMemberIDs) {
		this.selectedMessageMemberIDs = selectedMessageMemberIDs;
	}

	public ArrayList getSelectedFieldIDs() {
		return selectedFieldIDs;
	}

	public void setSelectedFieldIDs(ArrayList selectedFieldIDs) {
		this.selectedFieldIDs = (selectedFieldIDs == null) ? new ArrayList() : selectedFieldIDs;
	}

	public ArrayList getSelectedLocales() {
		return selectedLocales;
	}

	public void setSelectedLocales(ArrayList selectedLocales) {
		this.selectedLocales = (selectedLocales == null) ? new ArrayList() : selectedLocales;
	}

	public ArrayList getAllDisplayedFieldIDs() {
		return allDisplayedFieldIDs;
	}

	/** The displayed columns: the message set and member names, then the selected fields in ID order. */
	public void setAllDisplayedFieldIDs() {
		ArrayList ids = new ArrayList();
		ids.add(new Integer(1));
		ids.add(new Integer(2));
		ArrayList selected = new ArrayList(selectedFieldIDs);
		Collections.sort(selected);
		for (int i = 0; i < selected.size(); i++) {
			if (!ids.contains(selected.get(i)))
				ids.add(selected.get(i));
		}
		allDisplayedFieldIDs = ids;
	}

	public ArrayList getMessageDeliveryInfoResults() {
		return messageDeliveryInfoResults;
	}

	/** Reads the message members that sent anything within the last activeWithinDays days. */
	public void getAllAvailableMessageMembersFromDB(int activeWithinDays) {
		Vector ids = new Vector();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ConnectionPools.getConnectionSlave();
			ps = con.prepareStatement("select distinct messagememberid from messagehistory "
				+ "where messagememberid is not null and timestampsent >= ? order by messagememberid");
			ps.setLong(1, System.currentTimeMillis() - activeWithinDays * 86400000L);
			rs = ps.executeQuery();
			while (rs.next())
				ids.add(new Integer(rs.getInt(1)));
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		allAvailableMessageMemberIDs = ids;
	}

	/**
	 * Builds one row for each selected message member from the messages sent within the delivery
	 * period, leaving out the clicks of test accounts (status bit 4) and employees (status bit
	 * 256) when asked.
	 */
	public void setMessageDeliveryInfoResults(boolean excludeTestAccounts, boolean excludeEmployees) {
		ArrayList rows = new ArrayList();
		String userFilter = (excludeTestAccounts ? " and u.status&4=0" : "")
			+ (excludeEmployees ? " and u.status&256=0" : "");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ConnectionPools.getConnectionSlave();
			for (int r = 0; (selectedMessageMemberIDs != null) && (r < selectedMessageMemberIDs.length); r++) {
				int memberID = Integer.parseInt(selectedMessageMemberIDs[r].trim());
				MessageDeliveryRow row = new MessageDeliveryRow();
				row.setRowID(r);
				row.setMessageMemberID(memberID);
				row.setDeliveryStartTime(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm", "PST", deliveryStartTime));
				row.setDeliveryEndTime(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm", "PST", deliveryEndTime));

				ps = con.prepareStatement("select ms.messagesetid, ms.name, mm.name, mm.density "
					+ "from MessageMember mm, MessageSet ms where mm.messagememberid=? and ms.messagesetid=mm.messagesetid");
				ps.setInt(1, memberID);
				rs = ps.executeQuery();
				if (rs.next()) {
					row.setMessageSetID(rs.getInt(1));
					row.setMessageSetName(rs.getString(2));
					row.setMessageMemberName(rs.getString(3));
					row.setDensity(rs.getInt(4));
				}
				rs.close();
				ps.close();

				MessageSentCounts sent = new MessageSentCounts(memberID);
				MessageClickCounts clicks = new MessageClickCounts(memberID);
				MessageClickRates rates = new MessageClickRates(memberID);
				int[] sentByLocale = new int[allLocalesIgnoreCase.size()];
				int[] clicksByLocale = new int[allLocalesIgnoreCase.size()];
				ps = con.prepareStatement("select u.locale, count(*), count(m.timestampclicked), count(m.timestampimgviewed), "
					+ "max(m.timestampsent) from messagehistory m, useritem u where u.useritemid=m.useritemid "
					+ "and m.messagememberid=? and m.timestampsent between ? and ?" + userFilter + " group by u.locale");
				ps.setInt(1, memberID);
				ps.setLong(2, deliveryStartTime);
				ps.setLong(3, deliveryEndTime);
				rs = ps.executeQuery();
				int images = 0;
				long lastSent = 0;
				while (rs.next()) {
					int index = localeIndex(rs.getString(1));
					sentByLocale[index] += rs.getInt(2);
					clicksByLocale[index] += rs.getInt(3);
					images += rs.getInt(4);
					lastSent = Math.max(lastSent, rs.getLong(5));
				}
				rs.close();
				ps.close();
				row.setTotalImageDownloadCount(images);
				row.setLastRunTimestamp(lastSent);

				int totalSent = 0;
				int totalClicks = 0;
				for (int l = 0; l < sentByLocale.length; l++) {
					totalSent += sentByLocale[l];
					totalClicks += clicksByLocale[l];
				}
				sent.setTotalSentCount(totalSent);
				sent.setEnSentCount(sentByLocale[0]);
				sent.setDeSentCount(sentByLocale[1]);
				sent.setFrSentCount(sentByLocale[2]);
				sent.setItSentCount(sentByLocale[3]);
				sent.setEsSentCount(sentByLocale[4]);
				sent.setCnSentCount(sentByLocale[5]);
				sent.setHkSentCount(sentByLocale[6]);
				sent.setTwSentCount(sentByLocale[7]);
				sent.setJaSentCount(sentByLocale[8]);
				sent.setKoSentCount(sentByLocale[9]);
				clicks.setTotalClickCounts(totalClicks);
				clicks.setEnClickCount(clicksByLocale[0]);
				clicks.setDeClickCount(clicksByLocale[1]);
				clicks.setFrClickCount(clicksByLocale[2]);
				clicks.setItClickCount(clicksByLocale[3]);
				clicks.setEsClickCount(clicksByLocale[4]);
				clicks.setCnClickCount(clicksByLocale[5]);
				clicks.setHkClickCount(clicksByLocale[6]);
				clicks.setTwClickCount(clicksByLocale[7]);
				clicks.setJaClickCount(clicksByLocale[8]);
				clicks.setKoClickCount(clicksByLocale[9]);
				rates.setTotalClickRate(rate(totalClicks, totalSent));
				rates.setEnClickRate(rate(clicksByLocale[0], sentByLocale[0]));
				rates.setDeClickRate(rate(clicksByLocale[1], sentByLocale[1]));
				rates.setFrClickRate(rate(clicksByLocale[2], sentByLocale[2]));
				rates.setItClickRate(rate(clicksByLocale[3], sentByLocale[3]));
				rates.setEsClickRate(rate(clicksByLocale[4], sentByLocale[4]));
				rates.setCnClickRate(rate(clicksByLocale[5], sentByLocale[5]));
				rates.setHkClickRate(rate(clicksByLocale[6], sentByLocale[6]));
				rates.setTwClickRate(rate(clicksByLocale[7], sentByLocale[7]));
				rates.setJaClickRate(rate(clicksByLocale[8], sentByLocale[8]));
				rates.setKoClickRate(rate(clicksByLocale[9], sentByLocale[9]));
				row.setSentCounts(sent);
				row.setClickCounts(clicks);
				row.setClickRates(rates);

				if (lastSent > 0) {
					ps = con.prepareStatement("select count(*) from messagehistory m, useritem u where u.useritemid=m.useritemid "
						+ "and m.messagememberid=? and m.messagebatchid=(select max(messagebatchid) from messagehistory "
						+ "where messagememberid=? and timestampsent=?)" + userFilter);
					ps.setInt(1, memberID);
					ps.setInt(2, memberID);
					ps.setLong(3, lastSent);
					rs = ps.executeQuery();
					if (rs.next())
						row.setLastSentCount(rs.getInt(1));
					rs.close();
					ps.close();
				}

				UrlClickCounts[] urlClicks = new UrlClickCounts[URL_FIELD_IDS.length];
				for (int k = 0; k < urlClicks.length; k++)
					urlClicks[k] = new UrlClickCounts(URL_FIELD_IDS[k]);
				ps = con.prepareStatement("select m.marketingurlid, u.locale, count(*) from messagehistory m, useritem u "
					+ "where u.useritemid=m.useritemid and m.messagememberid=? and m.timestampsent between ? and ? "
					+ "and m.timestampclicked is not null" + userFilter + " group by m.marketingurlid, u.locale");
				ps.setInt(1, memberID);
				ps.setLong(2, deliveryStartTime);
				ps.setLong(3, deliveryEndTime);
				rs = ps.executeQuery();
				while (rs.next()) {
					int k = Arrays.binarySearch(URL_FIELD_IDS, rs.getInt(1));
					addLocaleClicks(urlClicks[(k < 0) ? 2 : k], localeIndex(rs.getString(2)), rs.getInt(3));
				}
				rs.close();
				ps.close();
				row.setU1Clicks(urlClicks[0]);
				row.setU2Clicks(urlClicks[1]);
				row.setU3Clicks(urlClicks[2]);
				row.setU4Clicks(urlClicks[3]);
				row.setU8Clicks(urlClicks[4]);
				row.setU10Clicks(urlClicks[5]);
				row.setU11Clicks(urlClicks[6]);
				row.setU12Clicks(urlClicks[7]);
				row.setU13Clicks(urlClicks[8]);
				rows.add(row);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			ConnectionPools.closeAndCatch(rs, ps, con);
		}
		messageDeliveryInfoResults = rows;
	}

	/** Position of a user's locale in allLocalesIgnoreCase; an unknown or missing locale counts as en. */
	private static int localeIndex(String locale) {
		int index = (locale == null) ? -1 : allLocalesIgnoreCase.indexOf(locale.toLowerCase());
		return (index < 0) ? 0 : index;
	}

	private static BigDecimal rate(int clicks, int sent) {
		return (sent == 0) ? null : new BigDecimal(clicks).divide(new BigDecimal(sent), 6, BigDecimal.ROUND_HALF_UP);
	}

	private static void addLocaleClicks(UrlClickCounts clicks, int localeIndex, int count) {
		clicks.setTotalClicks(clicks.getTotalClicks() + count);
		switch (localeIndex) {
			case 1: clicks.setDeLocaleClicks(clicks.getDeLocaleClicks() + count); break;
			case 2: clicks.setFrLocaleClicks(clicks.getFrLocaleClicks() + count); break;
			case 3: clicks.setItLocaleClicks(clicks.getItLocaleClicks() + count); break;
			case 4: clicks.setEsLocaleClicks(clicks.getEsLocaleClicks() + count); break;
			case 5: clicks.setCnLocaleClicks(clicks.getCnLocaleClicks() + count); break;
			case 6: clicks.setHkLocaleClicks(clicks.getHkLocaleClicks() + count); break;
			case 7: clicks.setTwLocaleClicks(clicks.getTwLocaleClicks() + count); break;
			case 8: clicks.setJaLocaleClicks(clicks.getJaLocaleClicks() + count); break;
			case 9: clicks.setKoLocaleClicks(clicks.getKoLocaleClicks() + count); break;
			default: clicks.setEnLocaleClicks(clicks.getEnLocaleClicks() + count);
		}
	}
}
