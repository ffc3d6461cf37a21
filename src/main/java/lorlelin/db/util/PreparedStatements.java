/*
 * Static helpers that run one SQL string through a PreparedStatement, bind the caller's values to
 * placeholders 1..n in argument order, and reduce the result to one int, long, double or String,
 * an int or long array, a list of strings, or, for executeStatement, a success flag. Overloads
 * without a Connection get one from ConnectionPools.getConnection and pass it to closeConnection
 * or closeAndCatch before returning. Overloads that take a Connection close only their own result
 * set and statement, and never commit or close the caller's connection. Most methods catch
 * failures and return the caller's default, false, or the rows gathered so far.
 */
package lorlelin.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.b.IntVector;
import lorlelin.util.b.LongVector;

/**
 * All members are static and there are no fields, so calls share nothing but the connections they
 * are handed. Binding is by position and by Java type, so the overload chosen must match the order
 * and column types of the placeholders in the SQL text.
 */
public class PreparedStatements {

    /**
     * use this method if you want to provide your own connection
     */
    public static int getInt(String queryString,int defaultReference,Connection con) {
        // Only the first row is read. getInt turns an SQL NULL into 0, so the default comes back
        // only when there is no row or a failure, never for a NULL column.
        int ret_val = defaultReference;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }

            // Each reference is set to null right after its close. If ps.close throws, the catch
            // then hands closeAndCatch a null result set and the still-set statement, so nothing
            // is passed that was already closed.
            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            // The connection belongs to the caller and stays open. ret_val keeps whatever was
            // assigned before the failure, so if only a close fails, the value already read is
            // returned, not the default.
            ConnectionPools.closeAndCatch(rset, ps);
        }

        return ret_val;
    }

    /**
     * Binds one long to placeholder 1 on the caller's connection. Otherwise it follows the
     * no-parameter form: first row only, default on no row or SQLException.
     */
    public static int getInt(String queryString,long parameter1,int defaultReference1,Connection con) {
        int ret_val = defaultReference1;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            ps.setLong(1, parameter1);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }

        return ret_val;
    }

    /**
     * Same query shape as the previous method but on a connection from ConnectionPools. The catch
     * takes Throwable, so runtime errors also end in the default, and the connection goes through
     * closeAndCatch on both paths rather than closeConnection.
     */
    public static int getInt(String queryString,long parameter1,int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setLong(1, parameter1);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            // rset and ps are already null here, so this call only has the connection left to deal
            // with.
            ConnectionPools.closeAndCatch(rset, ps, con);
        } catch (Throwable e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Gets a connection and delegates to the Connection overload below. That overload catches its
     * own SQLException and declares none, so this catch can only see failures from getting or
     * closing the connection.
     */
    public static int getInt(String queryString,int parameter1,String parameter2,int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        try {
            con = ConnectionPools.getConnection();
            ret_val = getInt(queryString, parameter1, parameter2, defaultReference1, con);
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            // con is still null if getConnection failed. If closeConnection failed, con is still
            // set, because it is nulled only after a successful close, and it is passed here
            // again.
            ConnectionPools.closeConnectionAndCatchExceptions(con);
        }
        return ret_val;
    }

    /**
     * Binds int then String to placeholders 1 and 2 on the caller's connection. A mismatch with
     * the SQL's placeholder count raises SQLException, which yields the default.
     */
    public static int getInt(String queryString,int parameter1,String parameter2,int defaultReference1,Connection con) {
        int ret_val = defaultReference1;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setString(2, parameter2);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }
        return ret_val;
    }

    /**
     * Pooled-connection form for two int placeholders. On success the connection is passed to
     * closeConnection. On SQLException all three references go to closeAndCatch, null for any
     * already closed.
     */
    public static int getInt(String queryString,int parameter1,
                                  int parameter2,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Binding order is int, int, String. Swapping the types in the SQL does not fail at compile
     * time, only at the driver or as wrong matches.
     */
    public static int getInt(String queryString,int parameter1,
                                  int parameter2,
                                  String parameter3,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            ps.setString(3, parameter3);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * One String placeholder. Rows past the first are ignored: rows with values 4 and 9 give 4.
     */
    public static int getInt(String queryString,String parameter1,int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * String to placeholder 1, int to 2. Only SQLException is caught here, so a runtime exception,
     * for example from a null connection, reaches the caller.
     */
    public static int getInt(String queryString,String parameter1,int parameter2,int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.setInt(2, parameter2);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Two String placeholders, first row's column 1 read with getInt.
     */
    public static int getInt(String queryString,String parameter1,String parameter2,int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Caller-connection form for one String placeholder. The connection is neither closed nor
     * committed here.
     */
    public static int getInt(String queryString,String parameter1,int defaultReference1,Connection con) {
        int ret_val = defaultReference1;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }
        return ret_val;
    }

    /**
     * Placeholders are long, long, int, in that order.
     */
    public static int getInt(String queryString,
                                  long parameter1,
                                  long parameter2,
                                  int parameter3,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setLong(1, parameter1);
            ps.setLong(2, parameter2);
            ps.setInt(3, parameter3);
            rset = ps.executeQuery();
            if (rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Placeholders are int, String, long, long, in that order. The result rule is the same as in
     * the other getInt forms.
     */
    public static int getInt(String queryString,
                                  int parameter1,
                                  String parameter2,
                                  long parameter3,
                                  long parameter4,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setString(2, parameter2);
            ps.setLong(3, parameter3);
            ps.setLong(4, parameter4);
            rset = ps.executeQuery();
            if (rset != null && rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * One int placeholder on a pooled connection. A matched row is echoed to standard output with
     * its parameter and query. Any Throwable is printed, then the references still set go to
     * closeAndCatch.
     */
    public static int getInt(String queryString,
                                  int parameter1,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            rset = ps.executeQuery();
            if (rset != null && rset.next()) {
                ret_val = rset.getInt(1);
                System.out.println("got result: " + ret_val +
                                   " with parameter: " + parameter1 +
                                   " and query: " + queryString);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (Throwable e) {
            System.out.println("EEEEEEch: "+e);
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Caller-connection form of the method above. Its catch takes Throwable and only prints it,
     * then returns ret_val. The caller's connection is left open and uncommitted, as in the other
     * Connection forms.
     */
    public static int getInt(String queryString,
                                  int parameter1,
                                  int defaultReference1,
                                  Connection con) {
        int ret_val = defaultReference1;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            rset = ps.executeQuery();
            if (rset != null && rset.next()) {
                ret_val = rset.getInt(1);
                System.out.println("got result: " + ret_val +
                                   " with parameter: " + parameter1 +
                                   " and query: " + queryString);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (Throwable e) {
            System.out.println("EEEEEEch: "+e);
        }
        return ret_val;
    }

    /**
     * Four int placeholders bound in order 1 to 4.
     */
    public static int getInt(String queryString,
                                  int parameter1,
                                  int parameter2,
                                  int parameter3,
                                  int parameter4,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            ps.setInt(3, parameter3);
            ps.setInt(4, parameter4);
            rset = ps.executeQuery();
            if (rset != null && rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Three String placeholders, then an int in position 4.
     */
    public static int getInt(String queryString,
                                  String parameter1,
                                  String parameter2,
                                  String parameter3,
                                  int parameter4,
                                  int defaultReference1) {
        int ret_val = defaultReference1;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            ps.setString(3, parameter3);
            ps.setInt(4, parameter4);
            rset = ps.executeQuery();
            if (rset != null && rset.next()) {
                ret_val = rset.getInt(1);
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_val;
    }

    /**
     * Logs the query, parameter and default to standard output, then reads column 1 of every row.
     * Each row overwrites ret_val, so the last row wins: rows "a" then "b" return "b". An SQL NULL
     * in that last row gives null, and no rows keep the default.
     */
    public static String getString(String queryString,String parameter1,String defaultReference) {
        System.out.println("***getString queryString: " + queryString +
                           " param1: " + parameter1 + " defaultValue: " +
                           defaultReference);
        String ret_val = defaultReference;
        Connection con = null;

        PreparedStatement ps = null;
        ResultSet rset = null;

        try {
            con = ConnectionPools.getConnection();
            System.out.println("***con "+con);

            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            rset = ps.executeQuery();
            // This log line is printed after executeQuery. What ps.toString shows depends on the
            // JDBC driver in use.
            System.out.println("***queryString: "+ps.toString());
            while (rset.next()) {
                System.out.println("***result set is not null***");
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * Caller-connection variant that declares SQLException instead of catching it. A failure in
     * prepare, bind, execute or close goes straight to the caller, which then gets no value at
     * all, not the default. The connection is not closed or committed here.
     */
    public static String getString(String queryString,String parameter1,String defaultReference, Connection con) throws SQLException {
        System.out.println("***getString queryString: " + queryString +
                           " param1: " + parameter1 + " defaultValue: " + defaultReference);
        String ret_val = defaultReference;  
        PreparedStatement ps = null;
        ResultSet rset = null;

        System.out.println("***con "+con);

        ps = con.prepareStatement(queryString);
        ps.setString(1, parameter1);
        rset = ps.executeQuery();
        System.out.println("***queryString: "+ps.toString());
        while (rset.next()) {
            System.out.println("***result set is not null***");
            ret_val = rset.getString(1);
        }

        rset.close();
        rset = null;
        ps.close();
        ps = null;  
        return ret_val;
    }

    /**
     * Two String placeholders on a pooled connection. The log line shows the query, the first
     * parameter and the default. As in getString, the last row's column 1 is returned.
     */
    public static String getStringAndCatch(String queryString,
                                                String parameter1,
                                                String parameter2,
                                                String defaultReference) {
        System.out.println("***getString queryString: " + queryString +
                           " param1: " + parameter1 + " defaultValue: " +
                           defaultReference);
        String ret_val = defaultReference;
        Connection con = null;

        PreparedStatement ps = null;
        ResultSet rset = null;

        try {
            con = ConnectionPools.getConnection();
            System.out.println("***con " + con);
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            rset = ps.executeQuery();
            System.out.println("***queryString: " + ps.toString());
            while (rset.next()) {
                System.out.println("***result set is not null***");
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * One int placeholder, pooled connection. The loop reads every row and the last one wins. On
     * SQLException, a value read before the failure is kept.
     */
    public static String getString(String queryString,int parameter1,String defaultReference) {
        String ret_val = defaultReference;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * Caller-connection form of the int getString. Only the result set and statement are closed,
     * including on SQLException.
     */
    public static String getString(String queryString,int parameter1,String defaultReference,Connection con) {
        String ret_val = defaultReference;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }

        return ret_val;
    }

    /**
     * Two int placeholders, last row's column 1 returned as a String.
     */
    public static String getString(String queryString,
                                        int parameter1,
                                        int parameter2,
                                        String defaultReference) {
        String ret_val = defaultReference;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * Runs the query text as given with nothing bound, so it must contain no placeholders. The
     * last row wins.
     */
    public static String getString(String queryString,String defaultReference) {
        String ret_val = defaultReference;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * String then int placeholders. The result rule is the same as in the other getString forms.
     */
    public static String getString(String queryString,String param1,int param2,String defaultReference) {
        String ret_val = defaultReference;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, param1);
            ps.setInt(2, param2);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * Four placeholders bound as String, int, String, int. The result and failure handling are as
     * in the shorter getString forms.
     */
    public static String getString(String queryString,
                                        String param1,
                                        int param2,
                                        String param3,
                                        int param4,
                                        String defaultReference) {
        String ret_val = defaultReference;

        PreparedStatement ps = null;
        ResultSet rset = null;
        Connection con = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, param1);
            ps.setInt(2, param2);
            ps.setString(3, param3);
            ps.setInt(4, param4);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getString(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * Unlike getInt, this loops over every row, so the last row's column 1 is returned. An SQL
     * NULL reads as 0, and no rows keep the default.
     */
    public static long getLong(String queryString,String parameter1,long defaultReference) {
        long ret_val = defaultReference;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            rset = ps.executeQuery();
            while (rset.next()) {
                ret_val = rset.getLong(1);
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_val;
    }

    /**
     * Collects column 1 of every row, in result order, into a new list, with SQL NULL as null
     * entries. No rows gives an empty list, never null. On SQLException, the strings read before
     * the failure are returned.
     */
    public static List getStringList(String queryString,String parameter1) {
        ArrayList ret_vector = new ArrayList(20);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_vector.add(rset.getString(1));
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_vector;
    }

    /**
     * Adds column 1 of each row to an IntVector and returns its getArray result. An SQL NULL
     * becomes 0. If reading fails partway, the ints gathered up to that row are still returned.
     */
    public static int[] getIntArray(String queryString,int parameter1) {
        IntVector ret_list = new IntVector(20, 20);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_list.add(rset.getInt(1));
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_list.getArray();
    }

    /**
     * Two int placeholders. Otherwise the same as the one-parameter getIntArray, including partial
     * results on failure.
     */
    public static int[] getIntArray(String queryString,int parameter1,int parameter2) {
        IntVector ret_list = new IntVector(20, 20);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_list.add(rset.getInt(1));
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_list.getArray();
    }

    /**
     * Caller-connection form. Only the result set and statement are closed, and the connection is
     * left as it was given.
     */
    public static int[] getIntArray(String queryString,int parameter1,Connection con) {
        IntVector ret_list = new IntVector(20, 20);
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_list.add(rset.getInt(1));
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }
        return ret_list.getArray();
    }

    /**
     * Puts the values into the SQL text instead of binding them, then runs the new text through
     * the no-parameter overload. Returns null, not an empty array, when the array is null or the
     * query has no '?'.
     */
    public static int[] getIntArray(String queryString,
                                         int[] parameter1) {
        if (parameter1 == null)
            return null;

        // the first '?' is replaced by a parenthesised comma separated list of the values
        int idx = queryString.indexOf('?');
        if (idx == -1) {
            return null;
        }
        // For "select id from t where p in ? order by id" the text becomes everything before the
        // '?', then "(", the getCSV output, ")", then " order by id". Only the first '?' changes
        // and nothing is bound later, so the SQL must hold no other placeholder.
        queryString =
                queryString.substring(0, idx) + "(" + IntVector.getCSV(parameter1) +
                ")" + queryString.substring(idx + 1, queryString.length());

        return getIntArray(queryString);

    }

    /**
     * Executes the text as given with nothing bound. On SQLException, the ints read so far are
     * returned.
     */
    public static int[] getIntArray(String queryString) {
        IntVector ret_list = new IntVector(20, 20);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_list.add(rset.getInt(1));
            }
            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }

        return ret_list.getArray();
    }

    /**
     * Caller-connection form with no parameters. The connection is neither closed nor committed.
     */
    public static int[] getIntArray(String queryString,Connection con) {
        IntVector ret_list = new IntVector(20, 20);
        PreparedStatement ps = null;
        ResultSet rset = null;

        try {
            ps = con.prepareStatement(queryString);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_list.add(rset.getInt(1));
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps);
        }
        return ret_list.getArray();
    }

    /**
     * Column 1 is read with getLong before it is added to c.
     */
    public static long[] getLongArray(String queryString,int parameter1,int parameter2) {
        // A LongVector is used, so values outside int range survive. Two int placeholders are
        // bound in order, and a failure still returns the longs gathered before it.
        LongVector ret_list = new LongVector(20, 20);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_list.add(rset.getLong(1));
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_list.getArray();
    }

    /**
     * Same as the one-parameter getStringList, but with nothing bound. No rows gives an empty
     * list.
     */
    public static List getStringList(String queryString) {
        ArrayList ret_vector = new ArrayList(20);
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rset = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            rset = ps.executeQuery();

            while (rset.next()) {
                ret_vector.add(rset.getString(1));
            }

            rset.close();
            rset = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rset, ps, con);
        }
        return ret_vector;
    }

    /**
     * Reads column 1 of the first row only, with getLong, after binding one int. An SQL NULL gives
     * 0, and only no row or an SQLException leaves the default.
     */
    public static long getTime(String queryString,int parameter1,long defaultReference) {
        long ret_val = defaultReference;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection con = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);

            rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                ret_val = rs.getLong(1);
            }
            // rs and ps are closed before the connection is closed on this path.
            ConnectionPools.closeAndCatch(rs, ps);
            rs = null;
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            // On SQLException the result set, statement and connection are passed on for closing,
            // and the default is returned.
            ConnectionPools.closeAndCatch(rs, ps, con);
        }
        return ret_val;
    }

    /**
     * First row only, read with getDouble, so an SQL NULL gives 0.0. The result set and statement
     * go through closeAndCatch before the connection is closed, in the same order as getTime.
     */
    public static double getDouble(String queryString,
                                         int parameter1,
                                         double defaultReference) {
        double ret_val = defaultReference;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection con = null;
        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);

            rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                ret_val = rs.getDouble(1);
            }
            ConnectionPools.closeAndCatch(rs, ps);
            rs = null;
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rs, ps, con);
        }
        return ret_val;
    }


    /**
     * String then int placeholders. Otherwise identical to the int-only getDouble.
     */
    public static double getDouble(String queryString,
                                         String parameter1,
                                         int parameter2,
                                         double defaultReference) {
        double ret_val = defaultReference;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection con = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.setInt(2, parameter2);

            rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                ret_val = rs.getDouble(1);
            }
            ConnectionPools.closeAndCatch(rs, ps);
            rs = null;
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(rs, ps, con);
        }
        return ret_val;
    }

    /**
     * Runs a statement that returns no rows on a pooled connection, binding String, String, int.
     * true means execute, close, commit and closeConnection all completed. On SQLException it
     * returns false and passes the statement and connection to closeAndCatch, without a rollback
     * here.
     */
    public static boolean executeStatement(String queryString,
            String parameter1,
            String parameter2,
            int parameter3) {

        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            ps.setInt(3, parameter3);
            ps.execute();
            ps.close();
            ps = null;
            // The commit comes after ps.close, so if closing the statement fails, false is
            // returned before this method commits anything.
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * Placeholders bound as int, long, int, then commit as above.
     */
    public static boolean executeStatement(String queryString,
            int parameter1,
            long parameter2, int parameter3) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setInt(1, parameter1);
            ps.setLong(2, parameter2);
            ps.setInt(3, parameter3);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * Executes on the caller's connection without committing, so the change joins whatever
     * transaction the caller has open. Committing or rolling back is up to the caller. Only the
     * statement is closed here.
     */
    public static boolean executeStatement(String queryString,
                                                 int parameter1,
                                                 long parameter2,
                                                 int parameter3,
                                                 Connection con) {
        PreparedStatement ps = null;

        try {

            ps = con.prepareStatement(queryString);

            ps.setInt(1, parameter1);
            ps.setLong(2, parameter2);
            ps.setInt(3, parameter3);
            ps.execute();
            ps.close();
            ps = null;
            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps);
            return false;
        }

    }


    /**
     * Caller-connection form with int then long placeholders, and no commit.
     */
    public static boolean executeStatement(String queryString,
                                                 int parameter1,
                                                 long parameter2,
                                                 Connection con) {
        PreparedStatement ps = null;

        try {

            ps = con.prepareStatement(queryString);

            ps.setInt(1, parameter1);
            ps.setLong(2, parameter2);
            ps.execute();
            ps.close();
            ps = null;
            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps);
            return false;
        }

    }

    /**
     * long then int placeholders on a pooled connection, committed before the connection is
     * closed.
     */
    public static boolean executeStatement(String queryString,long parameter1,int parameter2) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setLong(1, parameter1);
            ps.setInt(2, parameter2);

            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }


    /**
     * Two int placeholders, committed on success.
     */
    public static boolean executeStatement(String queryString,int parameter1,int parameter2) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setInt(1, parameter1);
            ps.setInt(2, parameter2);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * Three String placeholders, then an int in position 4.
     */
    public static boolean executeStatement(String queryString,String parameter1,
            String parameter2, String parameter3,
            int parameter4) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            ps.setString(3, parameter3);
            ps.setInt(4, parameter4);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }


    /**
     * Four String placeholders, then an int in position 5.
     */
    public static boolean executeStatement(String queryString,String parameter1,
            String parameter2, String parameter3, String parameter4,
            int parameter5) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            ps.setString(3, parameter3);
            ps.setString(4, parameter4);
            ps.setInt(5, parameter5);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * Seven String placeholders, then an int in position 8.
     */
    public static boolean executeStatement(String queryString,String parameter1,
            String parameter2, String parameter3, String parameter4,
            String parameter5, String parameter6, String parameter7,
            int parameter8) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            ps.setString(3, parameter3);
            ps.setString(4, parameter4);
            ps.setString(5, parameter5);
            ps.setString(6, parameter6);
            ps.setString(7, parameter7);
            ps.setInt(8, parameter8);
            ps.execute();
            // Here the commit comes before ps.close. If closing the statement then fails, the
            // method returns false although the change was already committed.
            con.commit();
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * Three String placeholders, then ints in positions 4 and 5.
     */
    public static boolean executeStatement(String queryString,String parameter1,
            String parameter2, String parameter3, int parameter4,
            int parameter5) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setString(1, parameter1);
            ps.setString(2, parameter2);
            ps.setString(3, parameter3);
            ps.setInt(4, parameter4);
            ps.setInt(5, parameter5);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * String then int, committed on success.
     */
    public static boolean executeStatement(String queryString,String parameter1,
                                                 int parameter2) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);

            ps.setString(1, parameter1);
            ps.setInt(2, parameter2);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;

            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }

    }

    /**
     * Caller-connection form with one long placeholder. It neither commits nor closes the
     * connection.
     */
    public static boolean executeStatement(String queryString,long parameter1,
                                                 Connection con) {
        PreparedStatement ps = null;

        try {

            ps = con.prepareStatement(queryString);
            ps.setLong(1, parameter1);
            ps.execute();
            ps.close();
            ps = null;
            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps);
            return false;
        }
    }

    /**
     * One long placeholder on a pooled connection, committed before closeConnection.
     */
    public static boolean executeStatement(String queryString,long parameter1) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setLong(1, parameter1);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;
            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }
    }

    /**
     * One int placeholder, committed on success.
     */
    public static boolean executeStatement(String queryString,int parameter1) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setInt(1, parameter1);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;
            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }
    }

    /**
     * One String placeholder, committed on success. It returns false on any SQLException, the
     * commit included.
     */
    public static boolean executeStatement(String queryString,String parameter1) {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = ConnectionPools.getConnection();
            ps = con.prepareStatement(queryString);
            ps.setString(1, parameter1);
            ps.execute();
            ps.close();
            ps = null;
            con.commit();
            ConnectionPools.closeConnection(con);
            con = null;
            return true;
        } catch (SQLException e) {
            ConnectionPools.closeAndCatch(ps, con);
            return false;
        }
    }

    public static void main(String[] args) {
        // Builds a name from "AA", one char cast from y, and "BB". It writes that name to the node
        // row with nodeid 11093, then reads it back and prints it with its length.
        int y = 38632;
        System.out.println("y: "+y);
        // The cast keeps the low 16 bits of y, and y is below 65536, so the numeric value is
        // unchanged.
        char x = (char)y;
        String str = "AA"+x+"BB";
        // The name is spliced into the SQL text with quotes rather than bound, so the character
        // travels as part of the statement string handed to CommonDBMethods.submitStatement.
        CommonDBMethods.submitStatement("update node set name='"+str+"' where nodeid="+11093);
        // Reads the name back through the int-parameter getString with a null default, so nn is
        // null when no row matches or the query fails.
        String nn = PreparedStatements.getString("select name from node where nodeid=?",11093,null);
        System.out.println("Name: '"+nn+"' length="+nn.length());
    }


}
