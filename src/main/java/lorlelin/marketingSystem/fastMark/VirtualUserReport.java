/*
 * Builds a virtual-user report from an HTTP request and writes it to the response as an HTML table
 * or as comma-separated text. The constructor reads the request parameters and either records
 * which columns were asked for or builds a grouped query with aggregate columns. generateResponse
 * then runs the query, retrying on failure, and sends each result row through the printing
 * helpers. Every helper writes to the shared `out` stream and checks `isCSV` to choose between
 * HTML cells and comma-separated fields. Column order always follows ColumnRegistry.getAllEntries,
 * so header and data rows stay aligned.
 */
package lorlelin.marketingSystem.fastMark;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.marketingSystem.c.u;
import lorlelin.marketingSystem.servlets.TotalSignupTracking;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class VirtualUserReport
{


    private PrintStream out;
    private PrintWriter pw;

    /**
     * In list mode this is the query text as passed in; in group-by mode the constructor replaces
     * it with a full SELECT ... GROUP BY statement.
     */
    private String sqlQuery;

    /**
     * Raw value of the "p" request parameter: a comma-separated list of column captions to show in
     * list mode.
     */
    private String sqlProjections;

    /**
     * The "p" value split on commas; its length is the number of columns a CSV row is expected to
     * hold, which decides where commas stop.
     */
    private String[] sqlProjectionParts;

    /**
     * Caption to Boolean.TRUE for every entry in "p"; isDbColumnProjected looks captions up here,
     * so it stays empty in group-by mode.
     */
    private Hashtable sqlProjectionMap = new Hashtable();

    /**
     * Keys are zero-based aggregate column positions, counted across all group-by items in header
     * order, whose captions contain "bandwidth"; printHeaders_groupBy fills it and
     * printData_groupBy reads it, so headers must be printed first.
     */
    Hashtable mapBandwidthColumnIndices = new Hashtable();

    /**
     * Columns written so far in the current header or user row; printHeaders and printUser reset
     * it, and the print helpers use it to decide whether a comma follows.
     */
    private int numProjectionsPrintedForUser;

    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * True when the report groups rows by one column and shows count(*) plus the requested
     * aggregates instead of one row per user.
     */
    private boolean isGroupBy;


    /**
     * Caption from the "gbcol" parameter; it names the column the query groups by and is resolved
     * through ColumnRegistry to its database name.
     */
    private String groupByColumnCaption;
    /**
     * Number of "gbi0", "gbi1", ... parameters to read; it stays 0 when "ngbi" is missing or not a
     * number, which leaves only count(*) and the group column.
     */
    private int numGroupByItems;
    private boolean isCSV;

    public final static String GROUP_BY_COLUMN_CAPTION = "gbcol";
    public final static String NUM_GROUP_BY_ITEM_STRING = "ngbi";
    public final static String GROUP_BY_ITEM_STRING = "gbi";
    /**
     * Upper bound on query attempts in generateResponse; it is neither final nor private, so other
     * code can change it between reports.
     */
    public static int MAX_ATTEMPTS = 5;



    /**
     * Every value the response depends on is taken from the request here. `out` wraps the response
     * output stream, and `sqlQuery` either keeps the given text or becomes a grouped query. In
     * group-by mode each "gbiN" parameter has the form "caption,func1,func2,...", and an item with
     * no function is skipped. Take gbcol=G (column g), ngbi=2, gbi0="Size,sum,max" (column s) and
     * gbi1="Name". The result is "SELECT count(*), vui.g, sum(vui.s), max(vui.s)" +
     * currentSqlQueryPart + " GROUP BY(vui.g)".
     */
    public VirtualUserReport(String currentSqlQueryPart, HttpServletRequest request, boolean isGroupBy,
                    boolean isCSV, HttpServletResponse response)
                    throws IOException
    {
        this.sqlQuery = currentSqlQueryPart;
        this.sqlProjections = request.getParameter("p");
        this.request = request;
        this.response = response;
        this.isCSV = isCSV;

        out = new PrintStream(response.getOutputStream());

        this.isGroupBy = isGroupBy;

        System.out.println("***sqlProjections: " + sqlProjections);

        if (!isGroupBy)
        {
            // In list mode "p" must be present, because it is split right away; captions are kept
            // exactly as written, with no trimming.
            sqlProjectionParts = sqlProjections.split(",");

            for (int i = 0; i < sqlProjectionParts.length; i++)
            {
                String sqlProjectionPart = sqlProjectionParts[i];
                System.out.println(" " + sqlProjectionPart);
                sqlProjectionMap.put(sqlProjectionPart, new Boolean(true));
            }
        }
        else
        {
            this.groupByColumnCaption = request.getParameter(GROUP_BY_COLUMN_CAPTION);
            String numGroupByItemsStr = request.getParameter(NUM_GROUP_BY_ITEM_STRING);
            try
            {
                // If this fails, numGroupByItems keeps its default of 0, so no "gbiN" parameter is
                // read.
                this.numGroupByItems = Integer.parseInt(numGroupByItemsStr);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            String groupByItemProjection = "";
            boolean isFirstGroupByItem = true;
            for (int i = 0; i < this.numGroupByItems; i++)
            {
                String groupByItemStr = request.getParameter(GROUP_BY_ITEM_STRING + i);
                // The first part is a column caption and every later part names an aggregate
                // function for that column.
                String[] groupByItemParts = groupByItemStr.split(",");

                if (groupByItemParts.length > 1)
                {
                    // A separator goes in before every item except the first that actually adds
                    // aggregates, so items skipped for having only a caption leave no stray ", ".
                    if (isFirstGroupByItem)
                    {
                        isFirstGroupByItem = false;
                    }
                    else
                    {
                        groupByItemProjection += ", ";
                    }

                    String colCaption = groupByItemParts[0];
                    boolean isFirstGIPart = true;
                    for (int j = 1; j < groupByItemParts.length; j++)
                    {
                        String aggregateFuncName = groupByItemParts[j];
                        // Only count, sum, avg, min and max are accepted, so a function name can't
                        // inject other text into the projection.
                        if (!isAggregateFunction(aggregateFuncName))
                        {
                            throw new IllegalArgumentException("Unsupported aggregate function: " + aggregateFuncName);
                        }
                        // The caption is resolved to its database name, and the column is always
                        // referenced through the "vui." alias.
                        String columnDbName = ColumnRegistry.getColumnFromCaption(colCaption).getDbName();

                        if (isFirstGIPart)
                        {
                            isFirstGIPart = false;
                        }
                        else
                        {
                            groupByItemProjection += ", ";
                        }
                        groupByItemProjection += aggregateFuncName + "(vui." + columnDbName + ")";
                    }
                }
            }

            System.out.println("isFirstGroupByItem" + isFirstGroupByItem);

            String groupByColumnName = ColumnRegistry.getColumnFromCaption(groupByColumnCaption)
                            .getDbName();

            // While isFirstGroupByItem is still true no aggregate was added, so the projection is
            // empty and no comma may follow the group column; otherwise a comma joins the group
            // column to the aggregate list.
            if (isFirstGroupByItem)
                this.sqlQuery = "SELECT count(*), vui." + groupByColumnName + "" + groupByItemProjection
                                + currentSqlQueryPart + " GROUP BY(vui." + groupByColumnName + ")";
            else
                this.sqlQuery = "SELECT count(*), vui." + groupByColumnName + ", " + groupByItemProjection
                                + currentSqlQueryPart + " GROUP BY(vui." + groupByColumnName + ")";                
        }
    }

    /**
     * Runs `sqlQuery` and writes the whole report to `out`. The query is tried up to MAX_ATTEMPTS
     * times, and a success ends the loop at once. If every attempt throws, `virtualUserItems`
     * stays null; HTML output is then only the opening and closing tags, and CSV output is empty.
     * List mode expects each result element to be a `u` object, and group-by mode expects Object[]
     * rows.
     */
    public void generateResponse()
    {
        System.out.println("gb? " + isGroupBy + " --- FULL QUERY: " + sqlQuery);

        List virtualUserItems = null;
        boolean isFailed = false;
        int attempts = 0;
        do
        {
            try
            {
                attempts++;
                // `list()` returns the whole result set in memory before anything is printed, so
                // row count and output come from the same list.
                virtualUserItems = lorlelin.c.EtlSessions.getETLDestSession().createQuery(sqlQuery).list();
                System.out.println("***get virtualUserItems size: " +
                                        (virtualUserItems==null ? 0 : virtualUserItems.size()));
                // Reset on success, so an earlier failed attempt does not force another try.
                isFailed = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                isFailed = true;
            }
        }
        while (isFailed && attempts < MAX_ATTEMPTS);

        if (!isCSV())
        {
            out.println("<html>");
            if (virtualUserItems != null)
            {
                out.println("<B># rows returned: " + virtualUserItems.size() + "</B>&nbsp;&nbsp;");
                // The current query string is HTML-escaped and embedded in a bookmark link, so the
                // same report can be opened again with identical parameters.
                out.println("<a target='_blank' href='/QueryBookmark?" + TotalSignupTracking.escapeHtml(request.getQueryString()) + "'/> Query Bookmark </a>");
                out.println("<table border='1'>");

                // In list mode the headers come from the projected registry entries; in group-by
                // mode they come from the "gbiN" parameters, because the two result shapes differ.
                if (!isGroupBy)
                {
                    printHeaders();
                    Iterator iterator = virtualUserItems.iterator();
                    while(iterator.hasNext())
                    {
                        u vui = (u) iterator.next();
                        // printUser writes only the columns whose captions appear in "p", in
                        // registry order, matching what printHeaders wrote.
                        printUser(vui);

                        //print one empty line after each user
                        if (iterator.hasNext())
                            out.println("");
                    }
                }
                else
                {
                    printHeaders_groupBy();
                    printData_groupBy(virtualUserItems);
                }
            }
            out.println("</table></html>");
        }
        else
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(outputStream);

            // Both modes write through the same helpers to `out`, which checks isCSV to emit
            // comma-separated text instead of table cells.
            if (virtualUserItems != null)
                if (!isGroupBy)
                {
                    printHeaders();
                    Iterator iterator = virtualUserItems.iterator();
                    while(iterator.hasNext())
                    {
                        u vui = (u) iterator.next();
                        printUser(vui);

                        //print one empty line after each user
                        if (iterator.hasNext())
                            out.println("");
                    }
                }
                else
                {
                    printHeaders_groupBy();
                    printData_groupBy(virtualUserItems);
                }
        }
    }

    /**
     * The header row matches the query built in the constructor: "Count", the group-by caption,
     * then one "func(caption)" cell for each aggregate, in parameter order. While it walks the
     * aggregates it also records which positions are bandwidth columns, so it must run before
     * printData_groupBy. Example: gbi0="Bandwidth Used,sum" and gbi1="Size,max" give headers
     * Count, caption, sum(Bandwidth Used), max(Size), and position 0 is marked as bandwidth.
     */
    private void printHeaders_groupBy()
    {
        if (!isCSV())
        {
            printRow_BEGIN();
            out.println("<td> Count </td>");
            out.println("<td> " + groupByColumnCaption + "</td>");
        }
        else
            out.print("Count," + groupByColumnCaption);

        int colIndex = 0;
        for (int i = 0; i < this.numGroupByItems; i++)
        {
            String groupByItemStr = request.getParameter(GROUP_BY_ITEM_STRING + i);
            // The parameters are parsed again here, the same way as in the constructor, so skipped
            // items never take a column position.
            String[] groupByItemParts = groupByItemStr.split(",");

            if (groupByItemParts.length > 1)
            {
                String colCaption = groupByItemParts[0];
                for (int j = 1; j < groupByItemParts.length; j++)
                {
                    String aggregateFuncName = groupByItemParts[j];
                    String columnDbName = ColumnRegistry.getColumnFromCaption(colCaption).getDbName();
                    if (!isCSV())
                        out.println("<td> " + aggregateFuncName + "(" + colCaption + ")</td>");
                    else
                        out.print("," + aggregateFuncName + "(" + colCaption + ")");

                    //remember bandwidth columns so their values get rounded when printed
                    if (colCaption.toLowerCase().indexOf("bandwidth") >= 0)
                    {
                        this.mapBandwidthColumnIndices.put(new Integer(colIndex),  new Boolean(true));
                    }

                    // Counts only aggregate columns, which is why printData_groupBy subtracts 2
                    // for the count and group-value columns.
                    colIndex++;
                }
            }
        }

        if (!isCSV())
        {
            printRow_END();
        }
        else
            out.print("\n");
    }

    /**
     * Each row is an Object[] in query order: index 0 is count(*), index 1 is the group-by value,
     * and index 2 onward are the aggregates. A date group column is stored as epoch milliseconds
     * and printed as a date. A partnerId group column is mapped to a display caption. Bandwidth
     * aggregates are rounded to whole numbers, and every other cell is printed as text,
     * HTML-escaped in table mode. An exception in one row is logged and the loop moves on, and in
     * HTML mode the row is still closed.
     */
    private void printData_groupBy(List groupByVirtualUserItemData)
    {
        int rowIndex = 0;
        for(Iterator iterator = groupByVirtualUserItemData.iterator(); iterator.hasNext();)
        {
            if (!isCSV())
                printRow_BEGIN();
            try
            {
                Object[] row = (Object[]) iterator.next();
                for (int i = 0; i < row.length; i++)
                {
                    Object cell = row[i];

                    // The group-by column's descriptor is the same for every cell; it only matters
                    // at index 1, where it decides between date, partner and plain output.
                    FieldDescriptor colEntry = ColumnRegistry.
                               getColumnFromCaption(groupByColumnCaption);
                    if (i == 1 && colEntry.isDate())
                    {
                        // The cell at index 1 is cast to Long, so a date group column must come
                        // back from the query as epoch milliseconds; java.sql.Date prints it as
                        // yyyy-mm-dd.
                        Long timestamp = (Long)cell;
                        if (!isCSV())
                            out.println("<td>" + new Date(timestamp.longValue()) + "</td>");
                        else
                            out.print(new Date(timestamp.longValue()) + (i < row.length - 1 ? "," : ""));
                    }
                    else if (i == 1 && colEntry.getDbName().equals("partnerId"))
                    {
                        String partnerId = (String)cell;
                        if (partnerId != null)
                        {
                            // Both the id and every literal are lower-cased, so the match ignores
                            // case; an id with no match prints an empty cell.
                            partnerId = partnerId.toLowerCase();
                            if (!isCSV())
                                out.print("<td>");
                            if (partnerId.equals("A1".toLowerCase()))
                                out.print("Acme");
                            else if (partnerId.equals("AP".toLowerCase()))
                                out.print("Northwind");
                            else if (partnerId.equals("APW".toLowerCase()))
                                out.print("Northwind Web");
                            else if (partnerId.equals("APUSB".toLowerCase()))
                                out.print("Northwind USB");
                            else if (partnerId.equals("AP2".toLowerCase()))
                                out.print("Northwind Camera");
                            else if (partnerId.equals("AD".toLowerCase()))
                                out.print("Download.com");
                            else if (partnerId.equals("AG".toLowerCase()))
                                out.print("Google");
                            else if (partnerId.equals("AS".toLowerCase()))
                                out.print("Initech");
                            else if (partnerId.equals("AWD".toLowerCase()))
                                out.print("Contoso");
                            else if (partnerId.equals("AWDI".toLowerCase()))
                                out.print("Contoso Internal Drive");
                            else if (partnerId.equals("AWDNAS".toLowerCase()))
                                out.print("Contoso NAS");
                            else if (partnerId.equals("AWDDAS".toLowerCase()))
                                out.print("Contoso DAS");
                            else if (partnerId.equals("AWDMBOFFICE".toLowerCase()))
                                out.print("Contoso My Book Office"); 
                            else if (partnerId.equals("AWDPP3".toLowerCase()))
                                out.print("Contoso Passport3");
                            else if (partnerId.equals("AWDMBHOME".toLowerCase()))
                                out.print("Contoso My Book Home");
                            else if (partnerId.equals("AWDMBESSENTIAL".toLowerCase()))
                                out.print("Contoso My Book Essential");
                            else if (partnerId.equals("ASD".toLowerCase()))
                                out.print("Fabrikam");
                            else if (partnerId.equals("AHCC".toLowerCase()))
                                out.print("Globex Corporate");
                            else if (partnerId.equals("AHCR".toLowerCase()))
                                out.print("Globex Residential");

                            else if (partnerId.equals("ARE".toLowerCase()))
                                out.print("Acme");
                            else if (partnerId.equals("ECSULA".toLowerCase()))
                                out.print("ECSULA");
                            else if (partnerId.equals("ECSUSB".toLowerCase()))
                                out.print("ECSUSB");
                            else if (partnerId.equals("EOSU".toLowerCase()))
                                out.print("Springfield State");
                            else if (partnerId.equals("IHCR".toLowerCase()))
                                out.print("AHCR Invitee");
                            else if (partnerId.equals("IHCC".toLowerCase()))
                                out.print("AHCC Invitee");
                            if (!isCSV())
                                out.print("</td>\n");
                            else
                                out.print(",");
                        }
                        else
                        {
                            // A null partner id is shown as the literal "None" instead of an empty
                            // cell.
                            if (!isCSV())
                                out.println("<td>None</td>");
                            else
                                out.print("None" + (i < row.length - 1 ? "," : ""));
                        }
                    }
                    else if (i >= 2)
                    {
                        // For example, when aggregate position 0 is marked as bandwidth, the cell
                        // at index 2 is parsed as a float and rounded, so "1234.6" prints as 1235.
                        if (this.mapBandwidthColumnIndices.get(new Integer(i - 2)) != null)
                        {
                            if (!isCSV())
                                out.println("<td align='right'>" + Math.round(Float.parseFloat(cell.toString()))  + "</td>");
                            else
                                out.print(Math.round(Float.parseFloat(cell.toString())) + (i < row.length - 1 ? "," : ""));
                        }
                        else
                        {
                            if (!isCSV())
                                out.println("<td>" + TotalSignupTracking.escapeHtml(cell.toString()) + "</td>");
                            else
                            {
                                // CSV values are written without quoting or escaping.
                                out.print(cell.toString());
                                //no comma at the end
                                if (i < row.length - 1)
                                {
                                    out.print(",");
                                }
                            }
                        }
                    }
                    else
                    {
                        if (!isCSV())
                            out.println("<td>" + TotalSignupTracking.escapeHtml(cell.toString()) + "</td>");
                        else
                        {
                            out.print(cell.toString());
                            // The comma is left off after the last cell, and the newline at the
                            // end of the row closes it.
                            if (i < row.length - 1)
                                out.print(",");
                        }
                    }
                }
                if (isCSV())
                    out.print("\n");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (!isCSV())
                printRow_END();
            
            rowIndex++;
        }
    }

    /**
     * Returns the caption of the (rowIndex+1)-th "gbiN" item that has at least one aggregate
     * function; items with only a caption are not counted. Example: gbi0="Name" and
     * gbi1="Size,sum" give "Size" for rowIndex 0. It returns null when fewer qualifying items
     * exist. It reads "ngbi" directly and does not catch the NumberFormatException a bad value
     * throws.
     */
    private String getColumnCaptionForGroupBy(int rowIndex)
    {
        String ngbi = this.request.getParameter(NUM_GROUP_BY_ITEM_STRING);
        int numGroupByItems = Integer.parseInt(ngbi);
        int ctr = 0;
        for (int i = 0; i < numGroupByItems; i++)
        {
            String strGBI = request.getParameter(GROUP_BY_ITEM_STRING + i);
            if (strGBI.split(",").length >= 2)
            {
                ctr++;
            }

            if (ctr == rowIndex + 1)
                return strGBI.split(",")[0];
        }
        return null;
    }

    /**
     * Writes one caption for each registry entry whose caption was asked for in "p", following
     * registry order rather than the order in "p", so header columns line up with printUser's
     * cells. Captions in "p" that match no entry produce no column.
     */
    private void printHeaders()
    {
        FieldDescriptor[] entries = ColumnRegistry.getAllEntries();

        numProjectionsPrintedForUser = 0;
        if (!isCSV())
            printRow_BEGIN();
        for (int i = 0; i < entries.length; i++)
        {
            FieldDescriptor entry = entries[i];
            if (isDbColumnProjected(entry.getDbName()))
            {
                if (isCSV())
                {
                    out.print(entry.getCaption());
                    if (numProjectionsPrintedForUser != sqlProjectionParts.length)
                        out.print(",");
                }
                else
                    out.println("<td>" + entry.getCaption() + "</td>");

                numProjectionsPrintedForUser++;
            }
        }
        if (!isCSV())
            printRow_END();
        // Two line breaks follow the header row in both modes.
        out.println();
        out.println();
    }

    /**
     * Writes one user's projected columns in registry order by matching each entry's database name
     * against a fixed set of names. Each branch turns the matching getter into a string, and an
     * entry with no branch writes nothing. Empty text values become "&nbsp;" in HTML, so the cell
     * still renders, and an empty string in CSV. `numProjectionsPrintedForUser` is reset here so
     * that printUserColumn knows when the row's last column has been written.
     */
    private void printUser(u user)
    {
        numProjectionsPrintedForUser = 0;
        if (!isCSV())
            printRow_BEGIN();

        FieldDescriptor[] allEntries = ColumnRegistry.getAllEntries();

        numProjectionsPrintedForUser = 0;
        String emptyText = "";
        if (!isCSV())
            emptyText = "&nbsp;";

        if (!isCSV())
            printRow_BEGIN();
        Object cell = null;
        for (int i = 0; i < allEntries.length; i++)
        {
            String dbName = allEntries[i].getDbName();

            if (dbName.equals("useritemid") && isDbColumnProjected("useritemid"))
            {
                printUserColumn(String.valueOf(user.getUserItemId()));
            }
            else if (dbName.equals("username") && isDbColumnProjected("username"))
            {
                printUserColumn(user.getUsername());
            }
            else if (dbName.equals("firstname") && isDbColumnProjected("firstname"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getFirstName()) ? emptyText : user.getFirstName());
            }
            else if (dbName.equals("lastname") && isDbColumnProjected("lastname"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getLastName()) ? emptyText : user.getLastName());
            }
            else if (dbName.equals("email") && isDbColumnProjected("email"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getEmail()) ? emptyText : user.getEmail());
            }
            else if (dbName.equals("locale") && isDbColumnProjected("locale"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getLocale()) ? emptyText : user.getLocale());
            }
            else if (dbName.equals("signupdate") && isDbColumnProjected("signupdate"))
            {
                // The stored values are epoch milliseconds, and java.sql.Date.toString formats
                // them as yyyy-mm-dd.
                printUserColumn(new java.sql.Date(user.getSignupDate()).toString());
            }
            else if (dbName.equals("expirationdate") && isDbColumnProjected("expirationdate"))
            {
                printUserColumn(new java.sql.Date(user.getExpirationDate()).toString());
            }
            else if (dbName.equals("csname") && isDbColumnProjected("csname"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getCsname()) ? emptyText : user.getCsname());
            }
            else if (dbName.equals("generation") && isDbColumnProjected("generation"))
            {
                printUserColumn(String.valueOf(user.getGeneration()));
            }
            else if (dbName.equals("referral") && isDbColumnProjected("referral"))
            {
                printUserColumn(String.valueOf(user.getReferral()));
            }
            else if (dbName.equals("unverifiedemail") && isDbColumnProjected("unverifiedemail"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getUnverifiedEmail()) ? emptyText : user.getUnverifiedEmail());
            }
            else if (dbName.equals("allowemails") && isDbColumnProjected("allowemails"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getAllowEmails()) ? emptyText : user.getAllowEmails());
            }
            else if (dbName.equals("emailoptout") && isDbColumnProjected("emailoptout"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getEmailOptout()) ? emptyText : user.getEmailOptout());
            }
            else if (dbName.equals("mionetoptout") && isDbColumnProjected("mionetoptout"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getPririTiaOptout()) ? emptyText : user.getPririTiaOptout());
            }
            else if (dbName.equals("paymessageoptout") && isDbColumnProjected("paymessageoptout"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getPayMessageOptout()) ? emptyText : user.getPayMessageOptout());
            }
            else if (dbName.equals("subscriptiondate") && isDbColumnProjected("subscriptiondate"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getSubscriptionDate()) ? emptyText : user.getSubscriptionDate());
            }
            else if (dbName.equals("cancellationdate") && isDbColumnProjected("cancellationdate"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getCancellationDate()) ? emptyText : user.getCancellationDate());
            }
            else if (dbName.equals("billingType") && isDbColumnProjected("billingType"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getBillingType()) ? emptyText : user.getBillingType());
            }
            else if (dbName.equals("userFlags") && isDbColumnProjected("userFlags"))
            {
                // The status value is decoded into flags, and every flag that is set adds its
                // label followed by ';'; with no flag set, a default label is shown instead.
                UserStatus userStatus = new UserStatus(user.getStatus());
                String strFlags = "";

                if (userStatus.hasAdminStatus())
                    strFlags +=	"Acme Admin;";

                if (userStatus.hasViewAOnlyAdminStatus())
                    strFlags +=	"Acme View Only Admin;";

                if (userStatus.hasLorlelinEmpStatus())
                    strFlags +=	"Acme Employee;";

                if (userStatus.hasTestAccountStatus())
                    strFlags +=	"Test Account";

                if (StringFunctions.isEmpty(strFlags))
                    strFlags = "PririTia User";

                printUserColumn(StringFunctions.isEmpty(strFlags) ?	emptyText :	strFlags);
            }
            else if (dbName.equals("partnerId") && isDbColumnProjected("partnerId"))
            {
                // The caption for a partner id comes from FastMarkServer.getPartnerIdCaption here,
                // not from the inline mapping used in group-by output.
                printUserColumn(FastMarkServer.getPartnerIdCaption(user.getPartnerId()));
            }
            else if (dbName.equals("isVerifiedUser") && isDbColumnProjected("isVerifiedUser"))
            {
                UserStatus userStatus = new UserStatus(user.getStatus());
                String strIsVerified;

                if (userStatus.hasEmailVerifiedStatus())
                    strIsVerified = "True";
                else
                    strIsVerified = "False";
                printUserColumn(strIsVerified);
            }
            else if (dbName.equals("numInvitationsSent") && isDbColumnProjected("numInvitationsSent"))
            {
                printUserColumn(String.valueOf(user.getNumInvitationsSent()));
            }
            else if (dbName.equals("numInvitationsAccepted") && isDbColumnProjected("numInvitationsAccepted"))
            {
                printUserColumn(String.valueOf(user.getNumInvitationsAccepted()));
            }
            else if (dbName.equals("perInvitationsAccepted") && isDbColumnProjected("perInvitationsAccepted"))
            {
                // The stored value is a fraction and is shown as a rounded percentage; for example
                // 0.256 becomes 25.6, which prints as 26.
                printUserColumn(String.valueOf(Math.round(user.getPerInvitationsAccepted() * 100.0f)));
            }
            else if (dbName.equals("numPeopleFoldersSharedWith") && isDbColumnProjected("numPeopleFoldersSharedWith"))
            {
                printUserColumn(String.valueOf(user.getNumPeopleFoldersSharedWith()));
            }
            else if (dbName.equals("numPeopleCamerasSharedWith") && isDbColumnProjected("numPeopleCamerasSharedWith"))
            {
                printUserColumn(String.valueOf(user.getNumPeopleCamerasSharedWith()));
            }
            else if (dbName.equals("numPeopleShareFoldersWithMe") && isDbColumnProjected("numPeopleShareFoldersWithMe"))
            {
                printUserColumn(String.valueOf(user.getNumPeopleShareFoldersWithMe()));
            }
            else if (dbName.equals("numPeopleShareCamerasWithMe") && isDbColumnProjected("numPeopleShareCamerasWithMe"))
            {
                printUserColumn(String.valueOf(user.getNumPeopleShareCamerasWithMe()));
            }
            else if (dbName.equals("numFolderSharesOutbound") && isDbColumnProjected("numFolderSharesOutbound"))
            {
                printUserColumn(String.valueOf(user.getNumFolderSharesOutbound()));
            }
            else if (dbName.equals("numCameraSharesOutbound") && isDbColumnProjected("numCameraSharesOutbound"))
            {
                printUserColumn(String.valueOf(user.getNumCameraSharesOutbound()));
            }
            else if (dbName.equals("numFolderSharesInbound") && isDbColumnProjected("numFolderSharesInbound"))
            {
                printUserColumn(String.valueOf(user.getNumFolderSharesInbound()));
            }
            else if (dbName.equals("numCameraSharesInbound") && isDbColumnProjected("numCameraSharesInbound"))
            {
                printUserColumn(String.valueOf(user.getNumCameraSharesInbound()));
            }
            else if (dbName.equals("numNodesOwned") && isDbColumnProjected("numNodesOwned"))
            {
                printUserColumn(String.valueOf(user.getNumNodesOwned()));
            }
            else if (dbName.equals("numCamerasOwned") && isDbColumnProjected("numCamerasOwned"))
            {
                printUserColumn(String.valueOf(user.getNumCamerasOwned()));
            }
            else if (dbName.equals("numTotalSharesGiven") && isDbColumnProjected("numTotalSharesGiven"))
            {
                printUserColumn(String.valueOf(user.getNumTotalSharesGiven()));
            }
            else if (dbName.equals("numTotalSharesReceived") && isDbColumnProjected("numTotalSharesReceived"))
            {
                printUserColumn(String.valueOf(user.getNumTotalSharesReceived()));
            }
            else if (dbName.equals("numTotalSharesAccepted") && isDbColumnProjected("numTotalSharesAccepted"))
            {
                printUserColumn(String.valueOf(user.getNumTotalSharesAccepted()));
            }
            else if (dbName.equals("numPririTiaClientLogin") && isDbColumnProjected("numPririTiaClientLogin"))
            {
                printUserColumn(String.valueOf(user.getNumPririTiaClientLogin()));
            }
            else if (dbName.equals("numPririTiaWebLogin") && isDbColumnProjected("numPririTiaWebLogin"))
            {
                printUserColumn(String.valueOf(user.getNumPririTiaWebLogin()));
            }
            else if (dbName.equals("numTotalPririTiaLogin") && isDbColumnProjected("numTotalPririTiaLogin"))
            {
                printUserColumn(String.valueOf(user.getNumTotalPririTiaLogin()));
            }
            else if (dbName.equals("firstPririTiaClientLogin") && isDbColumnProjected("firstPririTiaClientLogin"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getFirstPririTiaClientLogin()) ?
                                                    emptyText :
                                                    user.getFirstPririTiaClientLogin());
            }
            else if (dbName.equals("lastPririTiaClientLogin") && isDbColumnProjected("lastPririTiaClientLogin"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getLastPririTiaClientLogin()) ?
                                                    emptyText :
                                                    user.getLastPririTiaClientLogin());
            }
            else if (dbName.equals("firstPririTiaWebLogin") && isDbColumnProjected("firstPririTiaWebLogin"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getFirstPririTiaWebLogin()) ?
                                                    emptyText :
                                                    user.getFirstPririTiaWebLogin());
            }
            else if (dbName.equals("lastPririTiaWebLogin") && isDbColumnProjected("lastPririTiaWebLogin"))
            {
                printUserColumn(StringFunctions.isEmpty(user.getLastPririTiaWebLogin()) ?
                                                    emptyText :
                                                    user.getLastPririTiaWebLogin());
            }
        }

        if (!isCSV())
            printRow_END();
    }

    private void printDateColumn(Date date)
    {
    }

    /**
     * Checks a name against the five allowed SQL aggregates after trimming and ignoring case. For
     * example, " SUM " passes and "median" fails; null always fails.
     */
    private static boolean isAggregateFunction(String name)
    {
        if (name == null)
            return false;
        String n = name.trim();
        return n.equalsIgnoreCase("count") || n.equalsIgnoreCase("sum") || n.equalsIgnoreCase("avg")
                        || n.equalsIgnoreCase("min") || n.equalsIgnoreCase("max");
    }

    /**
     * Prints a right-aligned number cell and counts it as a written column; in CSV mode a comma
     * follows unless this was the last column that "p" asked for.
     */
    private void printBwColumn(long bandwidthAmmount)
    {
        if (!isCSV())
            out.print("<td align='right'>" + bandwidthAmmount + "</td>");
        else
            out.print(bandwidthAmmount);

        numProjectionsPrintedForUser++;
        if (numProjectionsPrintedForUser != sqlProjectionParts.length && isCSV())
        {
            out.print(",");
        }
    }

    /**
     * Adds one cell and counts it. HTML values are escaped except the "&nbsp;" placeholder, which
     * is written raw so it renders as a blank; CSV values are written as they are. The counter
     * goes up before the check, so with three captions in "p" commas follow only the first and
     * second values.
     */
    private void printUserColumn(String value)
    {
        if (!isCSV())
            out.print("<td>" + ("&nbsp;".equals(value) ? value : TotalSignupTracking.escapeHtml(value)) + "</td>");
        else
            out.print(value);

        numProjectionsPrintedForUser++;
        if (numProjectionsPrintedForUser != sqlProjectionParts.length && isCSV())
        {
            out.print(",");
        }
    }

    /*
     *  a column is projected when its caption was requested in the "p" parameter
     */
    private boolean isDbColumnProjected(String dbColumn)
    {
        FieldDescriptor entry = ColumnRegistry.getColumnFromDbName(dbColumn);
        Boolean isProjRequested = (Boolean)sqlProjectionMap.get(entry.getCaption());
        if (isProjRequested != null && isProjRequested.booleanValue())
            return true;

        return false;
    }

    private void printRow_BEGIN()
    {
        out.print("<tr>");
    }

    private void printRow_END()
    {
        out.print("</tr>");
    }


    public PrintStream getOut()
    {
        return out;
    }

    public void setOut(PrintStream out)
    {
        this.out = out;
    }

    public String getSqlQuery()
    {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery)
    {
        this.sqlQuery = sqlQuery;
    }

    public String getSqlProjections()
    {
        return sqlProjections;
    }

    public void setSqlProjections(String sqlProjections)
    {
        this.sqlProjections = sqlProjections;
    }

    /**
     * @return the isCSV
     */
    public boolean isCSV() {
        return isCSV;
    }

    /**
     * @param isCSV the isCSV to set
     */
    public void setCSV(boolean isCSV) {
        this.isCSV = isCSV;
    }

}
