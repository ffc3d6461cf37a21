/*
 * Emails a plain-text online/offline status report for the devices that a Job selects.
 * generateReport copies the job's timestamp, username and type, and builds an EmailElement
 * addressed to the job owner's email. It then calls getDeviceIds to load device, node and owner
 * rows for the chosen filter, and getDevicePresence to write online and offline lines into a
 * StringWriter. The finally block always tries to send the mail, using a fallback text when the
 * report is empty or a step throws. The three private Hashtables are never cleared within this
 * class, so their entries build up across calls on the same instance.
 */
package lorlelin.marketingSystem.d;

import com.priritia.communication.authorization.EmailElement;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.MailUtils;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import lorlelin.db.connection.ConnectionPools;

public class OnlineOfflineReportGenerator implements ReportGenerator {
    private Logger m_logger = Logger.getLogger(this.getClass());

    /**
     * VersionUserIds entries, one per version info id; getDevicePresence prints a total and an
     * online count for each one. They are built by readFileIntoUserSturcture.
     */
    ArrayList m_users = new ArrayList();

    /**
     * Each entry is a comma-separated line: a version info id first, then the user ids that belong
     * to it.
     */
    ArrayList m_usersString = new ArrayList();

    /**
     * Copied from the job at the start of generateReport, together with m_username and m_dataType.
     */
    private long m_timestamp = 0;

    private String m_username = "";

    private String m_dataType = "";

    /**
     * Used as a set, with the user item id as both key and value, so a user with several online
     * devices is counted once.
     */
    private Hashtable m_userList = new Hashtable();

    /**
     * Used as a set of node ids seen online, with the key equal to the value.
     */
    private Hashtable m_nodeList = new Hashtable();

    /**
     * Used as a set of device ids seen online; the offline pass reports every listed device that
     * is missing from it.
     */
    private Hashtable m_deviceList = new Hashtable();

    /**
     * Joins each node to its owning user and to the node's devices. getDeviceIds reads the eight
     * columns by position, so their order must stay as it is. The query ends inside its where
     * clause, so filters are appended as " and ...".
     */
    private static final String SQL_DEVICE_LIST = " select "
            + " d.deviceitemid "
            + " , d.name "
            + " , n.name "
            + " , n.ownerid "
            + " , n.versioninfoid "
            + " , u.username "
            + " , u.email "
            + ",  n.nodeid "
            + " from "
            + " node n "
            + " , useritem u "
            + " , deviceitem d "
            + " where "
            + " n.ownerid = u.useritemid "
            + " and d.nodeid = n.nodeid ";

    /**
     * Finds non-deleted participants whose routing agent has a non-deleted map row. The token
     * <DEV_ID_LIST> is replaced with one placeholder per device. Column 2, participantid, is
     * matched against "D" plus the device id.
     */
    private static final String SQL_PRESENCE = " select "
            + " csRaMap.routingagentId "
            + " , p.participantid "
            + " , csRaMap.csRaId "
            + " FROM "
            + " centralserverroutingagentmap csRaMap "
            + " , participant p "
            + " WHERE "
            + " p.routingagentId = csRaMap.routingagentId "
            + " and p.participantid in (<DEV_ID_LIST>) "
            + " and csRaMap.deleted = 0 "
            + " and p.deleted = 0 ";

    public OnlineOfflineReportGenerator() {
        super();
    }

    public void generateReport(Job job) {
        m_timestamp = job.getM_timestamp();
        m_username = job.getM_username();
        m_dataType = job.getM_type();

        UserItem sender = new UserItem();
        sender.setFirstName("gauss");
        sender.setLastName("online offline report");
        sender.setEmail("reports@mail.example");

        // The only recipient is the email stored for the job's user item id.
        String email = lorlelin.webTop.server.UserItemQueries.getEmail(job.getUserItemId());

        // construct the email element
        EmailElement mailElement = new EmailElement();
        mailElement.setSender(sender);
        mailElement.setSubject("online/offline report for " + job.toString());
        mailElement.setDestinations(new String[] { email });

        try {
            // get all the device ID's that correspond to the
            // report being generated
            ArrayList deviceList = getDeviceIds(job.getM_data(), job.getM_type());

            StringWriter stream = null;

            stream = new StringWriter();

            // based upon the device ID's, write out the presence for each device
            getDevicePresence(deviceList, stream);
            // An empty buffer gets the apology text instead of a blank mail; the same text goes
            // into both the HTML and the plain bodies.
            if (stream.getBuffer().toString().length() > 0) {
                // populate the email element with the corresponding message
                // from this report
                mailElement.setBodyHtml(stream.getBuffer().toString());
                mailElement.setBodyText(stream.getBuffer().toString());
            } else {
                // populate the email element with the corresponding message
                // from this report
                mailElement
                        .setBodyHtml("Well, this is a little embarrasing to report but your report is empty which indicates that an error had occured or your search criteria was invalid. Please try running the report again at another time or with different criteria. Sorry about that.");
                // populate the email element with the corresponding message
                // from this report
                mailElement
                        .setBodyText("Well, this is a little embarrasing to report but your report is empty which indicates that an error had occured or your search criteria was invalid. Please try running the report again at another time or with different criteria. Sorry about that.");
            }
        } catch (Exception e) {
            // Appends the exception message to the apology, after <br><br> in the HTML body and
            // after two newlines in the plain body.
            mailElement
                    .setBodyHtml("Well, this is a little embarrasing to report but your report is empty which indicates that an error had occured or your search criteria was invalid. Please try running the report again at another time or with different criteria. Sorry about that.<br><br>"
                            + e.getMessage());
            // populate the email element with the corresponding message
            // from this report
            mailElement
                    .setBodyText("Well, this is a little embarrasing to report but your report is empty which indicates that an error had occured or your search criteria was invalid. Please try running the report again at another time or with different criteria. Sorry about that.\n\n"
                            + e.getMessage());
        } finally {
            // Sending happens in finally, so a mail goes out whether the report succeeded or
            // failed; a send failure is printed and logged but not rethrown.
            try {
                MailUtils.sendEmail(mailElement);
            } catch (Exception e1) {
                e1.printStackTrace();
                m_logger.error(e1.getMessage());
            }
        }

    }

    /**
     * Returns one DeviceInfo per result row, in the order the database returns them, with the
     * filter chosen by type.
     */
    private ArrayList getDeviceIds(String data, String type) throws Exception {
        ArrayList devIdList = new ArrayList();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPools.getConnectionSlave();

            System.out.println(conn.getMetaData().getDatabaseProductName());

            if (type.equals("usernamelist")) {
                // The list is upper-cased before splitting, so "'x''y', z" becomes the values X'Y
                // and Z, which are compared with u.username.
                ArrayList values = splitList(data.toUpperCase());
                StringBuffer sql = new StringBuffer(SQL_DEVICE_LIST);
                // The placeholder count equals the number of values, so bindValues fills every
                // marker; two values give " and u.username in (?,?)".
                sql.append(" and u.username in (" + placeholders(values.size()) + ")");

                ps = conn.prepareStatement(sql.toString());
                bindValues(ps, values);
            }

            if (type.equals("nodeidlist")) {
                ArrayList values = splitList(data);
                StringBuffer sql = new StringBuffer(SQL_DEVICE_LIST);
                sql.append(" and n.nodeid in (" + placeholders(values.size()) + ")");

                ps = conn.prepareStatement(sql.toString());
                bindValues(ps, values);
            }

            if (type.equals("versioninfoidlist")) {
                ArrayList values = splitList(data);
                StringBuffer sql = new StringBuffer(SQL_DEVICE_LIST);
                sql.append(" and n.versioninfoid in (" + placeholders(values.size()) + ")");

                ps = conn.prepareStatement(sql.toString());
                bindValues(ps, values);
            }

            // "all" adds no filter and binds nothing, so every device of every node with an owner
            // is returned.
            if (type.equals("all")) {
                StringBuffer sql = new StringBuffer(SQL_DEVICE_LIST);
                ps = conn.prepareStatement(sql.toString());
            }

            ps.execute();
            rs = ps.getResultSet();
            while (rs.next()) {
                // The eight columns go to DeviceInfo by position, in the order of SQL_DEVICE_LIST.
                DeviceInfo di = new DeviceInfo(rs.getString(1), rs.getString(2), rs
                        .getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs
                        .getString(7), rs.getString(8));
                devIdList.add(di);
            }

            return devIdList;

        }

        finally {
            // Runs even when a query step throws; the list being returned is already built when
            // free runs.
            free(conn, ps, rs);
        }
    }

    /**
     * Splits on commas and trims each token. A token wrapped in single quotes loses them and has
     * each doubled quote turned into one, so "'x''y', z" gives x'y and z. StringTokenizer treats
     * runs of commas as one separator.
     */
    private static ArrayList splitList(String data) {
        ArrayList values = new ArrayList();
        StringTokenizer st = new StringTokenizer(data, ",");
        while (st.hasMoreTokens()) {
            String value = st.nextToken().trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replaceAll("''", "'");
            }
            values.add(value);
        }
        return values;
    }

    /**
     * Builds comma-separated markers, for example 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Binds every value as a string, using JDBC's 1-based parameter positions.
     */
    private static void bindValues(PreparedStatement ps, ArrayList values) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            ps.setString(i + 1, (String) values.get(i));
        }
    }

    /**
     * Writes a header, optional per-version summaries, the sorted online rows, the distinct online
     * counts, and then the offline rows.
     */
    private void getDevicePresence(ArrayList deviceIds, Writer outputFile) throws Exception {
        System.out.println("start processing");
        ArrayList onlineList = new ArrayList();
        StringBuffer devIdList = new StringBuffer();
        ArrayList devIdValues = new ArrayList();
        for (int i = 0; i < deviceIds.size(); i++) {
            DeviceInfo di = (DeviceInfo) deviceIds.get(i);
            devIdList.append("?,");
            // Participant ids carry a "D" prefix, so devices 5 and 9 give the markers "?,?" and
            // the values D5 and D9.
            devIdValues.add("D" + di.getDeviceId());
        }
        // drop the trailing comma
        devIdList.deleteCharAt(devIdList.length() - 1);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            outputFile.write("deviceIds: " + deviceIds.size() + "\n");
            outputFile.write("---------------online-----------------\n");

            String sql = SQL_PRESENCE;

            // The replacement holds only question marks and commas, so replaceAll inserts it
            // literally.
            sql = sql.replaceAll("<DEV_ID_LIST>", devIdList.toString());

            conn = ConnectionPools.getConnectionSlave();

            ps = conn.prepareStatement(sql);
            bindValues(ps, devIdValues);
            ps.execute();
            rs = ps.getResultSet();
            while (rs.next()) {
                // Maps the participant id back to the DeviceInfo whose "D"-prefixed id matches it.
                DeviceInfo di = getDeviceItem(deviceIds, rs.getString(2));
                // The fields are separated by " | ", except that the email is followed by a bare
                // "|"; the last three fields before "online" are routingagentId, csRaId and
                // participantid.
                onlineList.add(di.getUsername() + " | " + di.getEmail() + "|"
                        + di.getUserItemID() + " | " + di.getNodeName() + " | "
                        + di.getNodeId() + " | " + di.getVersionInfoId() + " | "
                        + di.getDeviceName() + " | " + di.getDeviceId() + " | "
                        + rs.getString(1) + " | " + rs.getString(3) + " | "
                        + rs.getString(2) + " | " + "online" + "\n");

                m_userList.put(di.getUserItemID(), di.getUserItemID());
                m_nodeList.put(di.getNodeId(), di.getNodeId());
                m_deviceList.put(di.getDeviceId(), di.getDeviceId());

            }
            String[] sortedOnLineList = (String[]) onlineList.toArray(new String[0]);
            // Sorted as plain strings, so the rows are ordered by their leading username field.
            Arrays.sort(sortedOnLineList);

            // The per-version lines depend on m_users having been filled beforehand; with it
            // empty, this block writes nothing.
            if (m_users != null && m_users.size() > 0) {
                for (int i = 0; i < m_users.size(); i++) {
                    VersionUserIds userList = (VersionUserIds) m_users.get(i);
                    int count = findOnlineUsers(userList.getUserIds(), m_userList);
                    outputFile.write("  vid: " + userList.getVersionInfoId()
                            + "     total: " + userList.getUserIds().size() + "   online: "
                            + count + "\n");
                }

            }

            for (int i = 0; i < sortedOnLineList.length; i++) {
                outputFile.write(sortedOnLineList[i]);
            }

            // These are sizes of the accumulating sets, that is, distinct ids seen online.
            outputFile.write("userCount: " + m_userList.size() + "\n");
            outputFile.write("nodeCount: " + m_nodeList.size() + "\n");
            outputFile.write("deviceCount: " + m_deviceList.size() + "\n");
            outputFile.write("---------------offline-----------------\n");
            // Walks the full device list again and writes each device whose id never reached
            // m_deviceList, with no routing columns.
            for (int i = 0; i < deviceIds.size(); i++) {
                DeviceInfo di = (DeviceInfo) deviceIds.get(i);
                if (m_deviceList.get(di.getDeviceId()) == null) {
                    outputFile.write(di.getUsername() + " | " + di.getEmail() + "|"
                            + di.getUserItemID() + " | " + di.getNodeName() + " | "
                            + di.getNodeId() + " | " + di.getVersionInfoId() + " | "
                            + di.getDeviceName() + " | " + di.getDeviceId() + " | "
                            + "offline" + "\n");

                }
            }

            System.out.println("done");
        }

        finally {
            free(conn, ps, rs);
        }
    }

    /**
     * Linear scan that returns the first match, or null when no device has that "D"-prefixed id.
     */
    private DeviceInfo getDeviceItem(ArrayList deviceIds, String deviceId) {
        for (int i = 0; i < deviceIds.size(); i++) {
            DeviceInfo d = (DeviceInfo) deviceIds.get(i);
            if (deviceId.equals("D" + d.getDeviceId())) {
                return (DeviceInfo) deviceIds.get(i);
            }

        }

        return null;
    }

    /**
     * Counts the keys of onlineUsers that are present in userList; keys {"1","2","3"} against a
     * list holding "2" and "3" give 2. The keys must be Strings, because of the cast.
     */
    private int findOnlineUsers(Hashtable onlineUsers, Hashtable userList) {
        Enumeration e = onlineUsers.keys();
        int count = 0;
        while (e.hasMoreElements()) {
            String userId = (String) e.nextElement();
            if (userList.get(userId) != null) {
                count++;
            }

        }

        return count;

    }

    /**
     * Turns each m_usersString line into a VersionUserIds; "12,100,101" becomes version 12 with
     * the user ids 100 and 101.
     */
    private void readFileIntoUserSturcture() throws Exception {

        try {
            for (int i = 0; i < m_usersString.size(); i++) {
                StringTokenizer st = new StringTokenizer((String) m_usersString.get(i),
                        ",");
                String versionInfoId = (String) st.nextElement();
                Hashtable ht = new Hashtable();
                while (st.hasMoreElements()) {
                    String uid = (String) st.nextElement();
                    ht.put(uid, uid);

                }

                VersionUserIds u = new VersionUserIds(ht, versionInfoId);
                m_users.add(u);

            }
        } catch (Exception e) {
            // Rethrows the same exception unchanged.
            throw e;
        }

    }

    /**
     * Closes the result set, then the statement, then hands the connection back through
     * ConnectionPools.closeConnection. Each step catches and logs its own failure, so a failed
     * close does not stop the later ones, and null arguments from partly opened work are skipped.
     */
    public void free(Connection conn, PreparedStatement st, ResultSet rs) {
        if (rs != null)
            try {
                rs.close();
            } catch (Exception e) {
                m_logger.error(e.getMessage(), e);
            }
        if (st != null)
            try {
                st.close();
            } catch (Exception e) {
                m_logger.error(e.getMessage(), e);
            }
        if (conn != null)
            try {
                ConnectionPools.closeConnection(conn);
            } catch (Exception e) {
                m_logger.error(e.getMessage(), e);
            }
    }

}
