/*
 * Holds one user's account row together with derived counts. getUserItemBeanList runs one nested
 * SQL query over the user, referral, node, device and grant tables, reads each row by column
 * position into a new bean, and fills in an expiration date when the row has none.
 * filterByScheduledDelivery takes such a list and keeps the users whose whole-day distance from
 * signup or trial expiry equals the delivery setting. Both are static and share no state between
 * calls.
 */
package lorlelin.beans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;

public class UserItemBean  {
  private int userItemID;
  private String username;
  private String firstName;
  private String lastName;
  private String email;
  private String unverifiedEmail;
  private boolean allowEmails;
  private String country;
  /**
   * Epoch milliseconds. getUserItemBeanList leaves 0 when neither the row nor the status-based
   * fallback yields a date.
   */
  private long expiration;
  /**
   * Status bits, as the (status&512) filter in main shows; wrapped in UserStatus for the evaluator
   * and trial checks.
   */
  private int status;
  /**
   * This default holds only for beans built by hand; getUserItemBeanList overwrites it with the
   * locale column, which may be null.
   */
  private String locale = "EN-US";
  private String csname;
  private String allianceID; 
  private int generation;
  /**
   * Epoch milliseconds; the day arithmetic in filterByScheduledDelivery divides differences by
   * 86,400,000 ms.
   */
  private long signupDate;
  /**
   * Filled from the count column: nodes the user owns whose flags are not 256, or 0 when there are
   * none.
   */
  private int numRegComputers;
  /**
   * The three grant counts come from the gr, gg and ga subqueries. gr counts grants the user holds
   * on devices in nodes owned by someone else. gg counts grants others hold on the user's own
   * nodes. ga counts received grants whose status is 0.
   */
  private int grantsReceived;
  private int grantsGiven;
  private int grantsAccepted;
  private String temppswdcode;


  public String getTempPswdCode() {
    return temppswdcode;
  }

  public void setTempPswdCode(String temppswdcode) {
    this.temppswdcode = temppswdcode;
  }

  public int getUserItemID() {
    return userItemID;
  }

  public void setUserItemID(int userItemID) {
    this.userItemID = userItemID;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getFirstName() {
      return firstName;
    }
  
  public void setFirstName(String firstName) {
      this.firstName = firstName;
    }
  
  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
  
  public String getUnverifiedEmail() {
    return unverifiedEmail;
  }

  public void setUnverifiedEmail(String email) {
    unverifiedEmail = email;
  }
  
  public boolean isAllowEmails() {
    return allowEmails;
  }

  public void setAllowEmails(boolean allowEmails) {
    this.allowEmails = allowEmails;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public long getExpiration() {
    return expiration;
  }

  public void setExpiration(long expiration) {
    this.expiration = expiration;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getAllianceID() {
    return allianceID;
  }

  public String getCsName() {
    return csname;
  }

  public void setCsName(String name) {csname = name;}

  public void setAllianceID(String allianceID) {
    this.allianceID = allianceID;
  }

  public int getGeneration() {
    return generation;
  }

  public void setGeneration(int generation) {
    this.generation = generation;
  }

  public long getSignupDate() {
    return signupDate;
  }

  public void setSignupDate(long signupDate) {
    this.signupDate = signupDate;
  }

  public int getNumRegComputers() { return numRegComputers;}
  public void setNumRegComputers(int num) {numRegComputers = num;}
  public int getGrantsReceived() { return grantsReceived;}
  public void setGrantsReceived(int num) {grantsReceived = num;}
  public int getGrantsGiven() {return grantsGiven;}
  public void setGrantsGiven(int num) {grantsGiven = num;}
  public int getGrantsAccepted() {return grantsAccepted;}
  public void setGrantsAccepted(int num) {grantsAccepted = num;}


  /**
   * Returns the UserItemBeans whose dates match the scheduled delivery settings,
   * or null if the scheduled delivery is disabled.
   */
  public static List filterByScheduledDelivery(List userItemBeanList, lorlelin.beans.message.MessageScheduledDelivery messageScheduledDeliveryBean, long currentTime) {
    System.out.println("***filterByScheduledDelivery()");

    // Returns null rather than an empty list when disabled, so callers must tell the two apart.
    if (!messageScheduledDeliveryBean.isEnabled()) return null;
    List resultArrayList = new ArrayList(userItemBeanList.size());

    for (int i=0; i<userItemBeanList.size(); i++) {
      UserItemBean userItemBean = (UserItemBean) userItemBeanList.get(i);
      long signupDate = userItemBean.getSignupDate();
      int useritemID = userItemBean.getUserItemID();
      // Trial expiry is recomputed for each bean from its signup date, stored expiration, status
      // and id.
      long trialExpireTime = lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(signupDate, userItemBean.getExpiration(), new UserStatus(userItemBean.getStatus()),useritemID);

      boolean doesMatch = false;
      System.out.println("***messageScheduledDeliveryBean.getRelativeDays(): " + messageScheduledDeliveryBean.getRelativeDays() + " messageScheduledDeliveryBean.getDayType(): " + messageScheduledDeliveryBean.getDayType());
      System.out.println("***signupdate: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", signupDate) + " trialExpireTime: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", trialExpireTime));
      // These log lines print the same day arithmetic that cases 0 and 2 use below.
      System.out.println("***days before trial expires: " + ((int)((currentTime - signupDate) / (1000L * 60L * 60L * 24L)))); //number of days since signup
      System.out.println("***days after trial expires: " + ((int)((trialExpireTime - currentTime)*-1 / (1000L * 60L * 60L * 24L))));
      // Distances are whole days by integer division, which truncates toward zero. With
      // currentTime 3.5 days after signup, case 0 computes 3 and matches only relativeDays 3.
      switch (messageScheduledDeliveryBean.getDayType()) {
        case 0:
          int daysSinceRegistration = (int)((currentTime - signupDate) / (1000L * 60L * 60L * 24L));
          doesMatch = messageScheduledDeliveryBean.getRelativeDays() == daysSinceRegistration;
          break;
        // Requires that expiry is not yet past. At the exact expiry instant the difference is 0,
        // so this case and case 2 both match relativeDays 0. An expiry 2.9 days ahead gives 2.
        case 1:
          int daysBeforeExpiration = (int) ((trialExpireTime - currentTime)  / (1000L * 60L * 60L * 24L));
          doesMatch = (trialExpireTime - currentTime >= 0) && (messageScheduledDeliveryBean.getRelativeDays() == daysBeforeExpiration);
          break;
        // Negating turns a past expiry into a positive distance: an expiry 2.5 days ago gives
        // 216,000,000 ms, which is 2 days.
        case 2:
          int daysAfterExpiration = (int)((trialExpireTime - currentTime)*-1 / (1000L * 60L * 60L * 24L));
          doesMatch = (trialExpireTime - currentTime <= 0) && (messageScheduledDeliveryBean.getRelativeDays() == daysAfterExpiration);
          break;
        // Day type 3 stops the whole filter with an Error; any other unlisted value leaves
        // doesMatch false, so no user matches.
        case 3:
          throw new Error("Not yet supported");
      }
      if (doesMatch) {
        resultArrayList.add(userItemBean);
      }
    }
    // Order follows the input list; an empty input gives an empty list.
    return resultArrayList;
  }

  /**
   * Returns a list of UserItemBean beans that matches the passed where clauses, ordered by signup date.
   * Note that this is meant only for trusted parameters.
   */
  public static List getUserItemBeanList(String include_criteria_alliance, String include_criteria) {
    // The alliance criteria are pasted as raw SQL into five places: the filter on the user and
    // referral join, and each of the four count subqueries. They may therefore only use the ui and
    // uri aliases. When they are null or blank, no where or and keyword is emitted.
    String where_clause = include_criteria_alliance;
    if (where_clause == null)
      where_clause = "";
    //include_criteria_alliance should be a where clause using ui and uri

    String maybe_where_clause="where ";
    if(where_clause.length() <=0) maybe_where_clause="";
    String maybe_and_clause=" and ";
    if(where_clause.length() <=0) maybe_and_clause="";

    List resultArrayList = new ArrayList(100);
    // include_criteria is applied last, to the joined m3 and gac rows, so it can test derived
    // counts such as count, gr, gg or ga.
    if (StringFunctions.isEmpty(include_criteria)) include_criteria = "";

    // Each level wraps the previous one and left-joins one more per-user count, so users with no
    // nodes or grants still appear, with NULL counts. Only the outermost select's column order
    // matters to the index-based reads below.
    StringBuffer queryStr = new StringBuffer("select m3.useritemid as useritemID, username, firstname, lastname, email, unverifiedemail, locale, csname, country, allowemails, status, allianceid, generation, signupdate, expiration, temppswdcode, count, gr, gg, ga ")
    .append("from (select m2.useritemid, username, firstname, lastname, email, unverifiedemail, locale, csname, country, allowemails, status, allianceid, generation, signupdate, expiration, temppswdcode, count, gr, gg ").append("from (select m1.useritemid, username, firstname, lastname, email, unverifiedemail, locale, csname, country, allowemails, status, allianceid, generation, signupdate, expiration, temppswdcode, count, gr ")
    .append("from (select ui.useritemID as useritemID, username, firstname, lastname, email, unverifiedemail, locale, ui.csname as csname, country, allowemails, status, allianceid, generation, signupdate, temppswdcode, expiration, count ")
    .append("from useritem ui ")
    .append("inner join userreferralinfo uri on ui.useritemid=uri.useritemid ")
    .append("left join (select ui.useritemid, count(*) as count ")
    .append("from useritem ui, node n, userreferralinfo uri ")
    .append("where ui.useritemid=n.ownerid and n.flags != ").append(256)
    .append(" and ui.useritemid=uri.useritemid ")
    .append(maybe_and_clause).append(where_clause).append(" ")
    .append("group by n.ownerid) nc on ui.useritemid = nc.useritemid ").append(maybe_where_clause).append(where_clause)
    .append(") m1 ")
    .append("left join (select g.useritemid, count(*) gr ").append("from deviceitem d, grantitem g, node n, useritem ui, userreferralinfo uri ")
    .append("where ui.useritemid=uri.useritemid and g.useritemid=ui.useritemid ")
    .append(" and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != ").append(256).append(" and n.ownerid != g.useritemid ").append(maybe_and_clause).append(where_clause).append(" ")
    .append("group by g.useritemid) grc on grc.useritemid=m1.useritemid ) m2 ")
    .append("left join (select n.ownerid, count(*) gg ").append("from grantitem g, deviceitem d, node n, useritem ui, userreferralinfo uri ")
    .append("where ui.useritemid=uri.useritemid and n.ownerid=ui.useritemid ")
    .append("and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != ").append(256).append(" and n.ownerid != g.useritemid ").append(maybe_and_clause).append(where_clause).append(" ")
    .append("group by n.ownerid) ggv on ggv.ownerid=m2.useritemid) m3 ")
    .append("left join (select g.useritemid, count(*) ga from deviceitem d, grantitem g, node n, useritem ui, userreferralinfo uri ")
    .append("where ui.useritemid=uri.useritemid and g.useritemid=ui.useritemid ")
    .append("and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != ").append(256).append(" and n.ownerid != g.useritemid ")
    .append("and g.status = ").append(0).append(" ")
    .append(maybe_and_clause).append(where_clause).append(" ")
    .append("group by g.useritemid ) gac on gac.useritemid=m3.useritemid ");

    // Appended only when non-empty, so no bare where follows the last join.
    if (!StringFunctions.isEmpty(include_criteria)) {
      queryStr = queryStr.append("where ").append(include_criteria);
    }
    queryStr.append(" order by signupdate");
    System.out.println("***UserItemBean.getUserItemBeanList() query: " + queryStr);
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rset = null;

    // Read once per call, before the query, and reused for every evaluator row.
    long priritiaPreferredEndDate = lorlelin.webTop.server.billingSystem.b.getPririTiaPreferredEndDate();
    try {
      con = ConnectionPools.getConnection();
      ps = con.prepareStatement(queryStr.toString());
      rset = ps.executeQuery();
      System.out.println("***UserItemBean.getUserItemBeanList() query: " + ps.toString());
      int rowCounter = 0;
      // Columns are read by positions 1 to 20 in the outer select's order, so adding or reordering
      // selected columns means moving these indexes too.
      while (rset.next()) {
        int userItemID = rset.getInt(1);
        String username = rset.getString(2);
        String firstName = rset.getString(3);
        String lastName = rset.getString(4);
        String email = rset.getString(5);
        String unverifiedEmail = rset.getString(6);
        String locale = rset.getString(7);
        String csname = rset.getString(8);
        String country = rset.getString(9);
        String allowEmailsStr = rset.getString(10);
        // Only Y, in any letter case, enables emails; null or any other text disables them.
        boolean allowEmails = (allowEmailsStr != null && allowEmailsStr.equalsIgnoreCase("Y")) ? true : false;
        int status = rset.getInt(11);
        String allianceID = rset.getString(12);
        int generation = rset.getInt(13);
        long signupDate = rset.getLong(14);
        long expirationDate = 0;
        // An SQL NULL and a stored 0 both leave expirationDate at 0 and fall into the fallback
        // below.
        if (rset.getObject(15) != null) {
          expirationDate = rset.getLong(15);
        }
        String tempPswdCode = rset.getString(16);
        // Evaluator status wins over trial. A trial type whose length is 14 days gives signupDate
        // + 1,209,600,000 ms. Statuses that are neither keep expiration at 0.
        if (expirationDate == 0) {
          UserStatus uStatus = new UserStatus(status);
          if (uStatus.hasLorlelinEvaluatorStatus()) {
            expirationDate = priritiaPreferredEndDate;
          } else if (BillingStatusManager.isTrial(uStatus)) {
            // If the lookup yields null for this trial type, calling intValue throws and the catch
            // below makes the whole call return null.
            int trialLength = ((Integer) lorlelin.webTop.server.billingSystem.b.TRIAL_LENGTH_LOOKUP.get(new Integer(BillingStatusManager.getTrialType(uStatus)))).intValue();
            expirationDate = signupDate + (1000L * 60L * 60L * 24L * trialLength);
          }
        }
        // JDBC getInt returns 0 for SQL NULL, so users missing from a left-joined count subquery
        // get 0.
        int numRegComputers = rset.getInt(17);
        int grantsReceived = rset.getInt(18);
        int grantsGiven = rset.getInt(19);
        int grantsAccepted = rset.getInt(20);

        UserItemBean userItemBean = new UserItemBean();
        userItemBean.setUserItemID(userItemID);
        userItemBean.setUsername(username);
        userItemBean.setFirstName(firstName);
        userItemBean.setLastName(lastName);
        userItemBean.setEmail(email);
        userItemBean.setUnverifiedEmail( unverifiedEmail );
        userItemBean.setLocale(locale);
        userItemBean.setCsName(csname);
        userItemBean.setCountry(country);
        userItemBean.setAllowEmails(allowEmails);
        userItemBean.setStatus(status);
        userItemBean.setAllianceID(allianceID);
        userItemBean.setGeneration(generation);
        userItemBean.setSignupDate(signupDate);
        userItemBean.setExpiration(expirationDate);
        userItemBean.setNumRegComputers(numRegComputers);
        userItemBean.setGrantsReceived(grantsReceived);
        userItemBean.setGrantsGiven(grantsGiven);
        userItemBean.setGrantsAccepted(grantsAccepted);
        userItemBean.setTempPswdCode(tempPswdCode);    
        
        resultArrayList.add(userItemBean);

        rowCounter++;
      }
      // On success the result set and statement are closed before the connection is handed back
      // through ConnectionPools.
      rset.close(); rset = null;
      ps.close(); ps = null;
      ConnectionPools.closeConnection(con);
      return resultArrayList;
    } catch (Exception e) {
      ConnectionPools.closeAndCatch(rset, ps, con);
      return null;
    }
  }

  /**
   * This main method is just for testing purposes.
   */
  public static void main(String[] args) {
    // Runs a sample alliance filter with no outer criteria and prints one line per user found.
    List result = UserItemBean.getUserItemBeanList( "allianceID='A1' AND Username != 'INVITEE' AND (status&512)!=0","");
    System.out.println("Found " + result.size() + " users\r\n");
    for (int i=0; i<result.size(); i++) {
      UserItemBean userItemBean = (UserItemBean)result.get(i);
      System.out.println("UserItemID: " + userItemBean.getUserItemID() + ", Username: " + userItemBean.getUsername() +
                         ", First: " + userItemBean.getFirstName() + ", Last: " + userItemBean.getLastName());
    }
  }
}
