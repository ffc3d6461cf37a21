/*
 * Collects request and download events that fall inside a time window as PublicTrackingRow objects
 * and records how many were found. Callers set the start and end times first, because
 * setSearchResults binds them into both queries. That method builds a parameterized IN clause for
 * each non-empty list of selected types. It then runs the request query and the download query, in
 * that order, on one slave connection and appends every row it reads. It also sets totalNumRows,
 * so getTotalNumRows reflects a search only after setSearchResults has run; the table ID list is
 * stored separately and the search doesn't use it.
 */
package lorlelin.marketingSystem.c;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class PublicTrackingResultsBean {
    
    private Vector tableIDs;
    
    // start and end times
    private String startTime; 
    private String endTime;
    
    // search results
    private Vector searchResults;
    
    private int totalNumRows;
    
    /**
     * @return Returns the tableIDs.
     */
    public Vector getTableIDs() {
        return tableIDs;
    }

    /**
     * @param IDs The tableIDs to set.
     */
    public void setTableIDs(Vector IDs) {
        
        // Copies each element into a new Vector, so later changes to the caller's Vector don't
        // affect this one; a null argument throws NullPointerException.
        this.tableIDs = new Vector();
       
        for (int i=0; i<IDs.size(); i++) {
            tableIDs.add(IDs.get(i));
        }
    }
    
    /**
     * @return Returns the startTime.
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * @param time The startTime to set.
     */
    public void setStartTime(String time) {
        this.startTime = time;
    }
    
    /**
     * @return Returns the endTime.
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * @param time The endTime to set.
     */
    public void setEndTime(String time) {
        this.endTime = time;
    }
    
    /**
     * @return Returns the search results.
     */
    public Vector getSearchResults() {
        return searchResults;
    }

    /**
     * Sets the search results: the requests and downloads of the selected types between the startTime and endTime.
     */
    public void setSearchResults(Vector selectedRequestTypes, Vector selectedDownloadTypes) {
        
        // A new Vector is created on each call, so results never build up across searches.
        searchResults = new Vector();
        
        StringBuffer requestSql = new StringBuffer("select requesttype, timestamp from userrequest where " +
                                                    "useritemid = 72787 and requesttype in (");
        StringBuffer downloadSql = new StringBuffer("select downloadtype, timestamp from userdownloadlog where " +
                                                    "useritemid = 72787 and downloadtype in (");
        
        boolean runRequetSql = false;
        boolean runDownloadSql = false;
        
        // set up request type string
        if (selectedRequestTypes != null && selectedRequestTypes.size() > 0) {
            runRequetSql = true;
            // Adds one comma-separated "?" per selected type: three types give "?,?,?". The type
            // values are bound as parameters and never written into the SQL text.
            StringBuffer types = new StringBuffer();
            for (int i=0; i<selectedRequestTypes.size(); i++) {
                if (types.length() > 0) {
                    types.append(",");
                }
                types.append("?");
            }
            
            // Both time bounds are inclusive, and the type list and the time range must both
            // match.
            requestSql = requestSql.append(types).append(") and timestamp >= ? and timestamp <= ?");
        }
        
        // set up downloads string
        if (selectedDownloadTypes != null && selectedDownloadTypes.size() > 0) {
            runDownloadSql = true;
            StringBuffer types = new StringBuffer();
            for (int i=0; i<selectedDownloadTypes.size(); i++) {
                if (types.length() > 0) {
                    types.append(",");
                }
                types.append("?");
            }
            
            downloadSql = downloadSql.append(types).append(") and timestamp >= ? and timestamp <= ?");
        }
        
        // start running
        int rowCount = 0;
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = lorlelin.db.connection.ConnectionPools.getConnectionSlave();
            PublicTrackingRow row = null;
            
            // run request query if needed
            if (runRequetSql) {
                ps = con.prepareStatement(requestSql.toString());
                // Placeholders are numbered from 1 in the order they appear in the SQL: the types
                // first, then the start time, then the end time. With two types, the start time is
                // parameter 3 and the end time is parameter 4.
                int paramIndex = 1;
                for (int i=0; i<selectedRequestTypes.size(); i++) {
                    ps.setString(paramIndex++, (String)selectedRequestTypes.get(i));
                }
                ps.setString(paramIndex++, getStartTime());
                ps.setString(paramIndex, getEndTime());
                System.out.println("***request query: " + ps.toString());
                rs = ps.executeQuery();
                
                while (rs != null && rs.next()) {
                    row = new PublicTrackingRow();
                    // rowCount keeps counting across both queries, so download rows are numbered
                    // after request rows: 3 request rows and 2 download rows get IDs 1 to 5.
                    row.setRowID(++rowCount);
                    row.setRowType(rs.getString(1));
                    row.setTimeStamp(rs.getString(2));
                    searchResults.add(row);
                }
            }
            // run download query if needed
            if (runDownloadSql) {
                // The request query's result set and statement are closed before the same
                // variables are reused; otherwise they would be overwritten while still open.
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                ps = con.prepareStatement(downloadSql.toString());
                int paramIndex = 1;
                for (int i=0; i<selectedDownloadTypes.size(); i++) {
                    ps.setString(paramIndex++, (String)selectedDownloadTypes.get(i));
                }
                ps.setString(paramIndex++, getStartTime());
                ps.setString(paramIndex, getEndTime());
                System.out.println("***download query: " + ps.toString());
                rs = ps.executeQuery();
                
                while (rs != null && rs.next()) {
                    row = new PublicTrackingRow();
                    row.setRowID(++rowCount);
                    row.setRowType(rs.getString(1));
                    row.setTimeStamp(rs.getString(2));
                    searchResults.add(row);
                }
            }
            
            // clean up
            rs.close();
            ps.close();
            lorlelin.db.connection.ConnectionPools.closeConnection(con);
        }
        catch (Throwable e) {
            // Any Throwable, including SQL errors, is printed, and the result set, statement and
            // connection are passed to closeAndCatch. Rows added before the failure stay in
            // searchResults.
            e.printStackTrace();
            lorlelin.db.connection.ConnectionPools.closeAndCatch(rs, ps, con);
        }
        
        // This runs after the try/catch, so the total matches the rows actually added, even when a
        // query failed part way through.
        setTotalNumRows(rowCount);
    }
    
    public int getTotalNumRows() {
        return totalNumRows;
    }
    
    public void setTotalNumRows(int num) {
        totalNumRows = num;
    }
}
