/*
 * Serves performance charts as images over HTTP. doGet checks the session and turns request
 * parameters into a graph number, an hourly date range and server, can and connection ids.
 * generateGraph then routes the graph number to one of four chart builders. Each builder calls a
 * matching extract method, which runs SQL on a pooled connection and fills a ChartData object with
 * timestamps and up to three value lists; the builder then sets jCharts axis, line and legend
 * properties, turns timestamps into axis labels and hands the AxisChart to encodeGraph, which
 * writes a GIF or a JPEG. An empty result becomes a placeholder chart from generateEmptyGraph;
 * exceptions caught in the builders come back as plain text, while the extract methods swallow
 * theirs and return whatever rows they had read.
 */
package lorlelin.communication.perfmon.servlet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.encoders.ServletEncoderHelper;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LegendProperties;
import org.jCharts.properties.LineChartProperties;
import org.jCharts.properties.PointChartProperties;
import org.jCharts.properties.util.ChartFont;
import org.jCharts.properties.util.ChartStroke;
import org.jCharts.types.ChartType;

import lorlelin.db.connection.ConnectionPools;

/**
 * GET and POST both go through doGet. Graph numbers select the content: 10 and 11 are system
 * counters; 12 and 30 to 32 go through the connection server builder, with 12 reading system I/O
 * counters; 20 to 26 are per-process counters; 40 to 42 are counters of a single connection.
 */
public class GraphGenerator extends HttpServlet {
    
    /**
     * Pattern for the startDate and endDate parameters: year, month, day, a dot and a 24-hour
     * hour. "2004-01-01.00" is midnight starting that day and "2004-12-31.23" is 23:00 on the last
     * day, both in the server's default time zone. Minutes are not in the pattern, so ranges are
     * set in whole hours.
     */
    protected static String DATE_RANGE_FORMAT = "yyyy-MM-dd.HH"; 
    
    /**
     * Passes the config on to HttpServlet, so the inherited config and context getters keep
     * working.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    public void destroy() {
    }
    
    /**
     * Checks the session first, then parses every parameter before drawing. A missing numeric
     * parameter becomes -1, and a missing text or date parameter becomes null. Any exception that
     * reaches the outer catch is sent back as escaped text instead of an image.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
      // Both checks also receive the response. A true result ends the request here without
      // drawing, and the login check runs before the admin check.
      lorlelin.webTop.server.webPage.SessionManager sessionChecker = new lorlelin.webTop.server.webPage.SessionManager(request);
      //Returns true if not logged in 
      if (sessionChecker.doFailedLoginForwarding(request, response)) {
        return;
      }
      //Returns true if not an admin
      if (sessionChecker.doFailedAdminForwarding(request, response)) {
        return;
      }
      
        try {
            // A new formatter is made per request because SimpleDateFormat keeps parse state and
            // is not thread-safe, while one servlet instance serves concurrent requests. Strict
            // parsing rejects values such as month 13 or hour 24 instead of rolling them into the
            // next year or day.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_RANGE_FORMAT);
            sdf.setLenient(false);
            
            // get the graphtype parameter
            String graphTypeStr = request.getParameter("graphType");
            // A non-numeric graphType throws NumberFormatException, which is caught below. An
            // absent one gives -1, which generateGraph answers with "Invalid graphtype: -1".
            int graphType = (graphTypeStr != null) ? Integer.parseInt(graphTypeStr) : -1;
            
            // get the startdate parameter
            Date startDate = null;
            String startDateStr = request.getParameter("startDate");
            if (startDateStr != null) {
                // This parse form returns null instead of throwing when the text does not match,
                // and it ignores any text after a match. A null date is not checked here: the
                // extract method later throws on startDate.getTime(), swallows that and returns no
                // rows, so the user sees the "No ... Data Available" placeholder.
                startDate = sdf.parse(startDateStr, new ParsePosition(0));
            }
            
            // get the enddate parameter
            Date endDate = null;
            String endDateStr = request.getParameter("endDate");
            if (endDateStr != null) {
                // Parsed the same way as the start date. Every query treats both ends of the range
                // as inclusive.
                endDate = sdf.parse(endDateStr, new ParsePosition(0));
            }
            
            // get the csName parameter
            String csName = (request.getParameter("csName") != null) ? request.getParameter("csName") : null;
            
            // get the csId parameter
            String csIdStr = (request.getParameter("csId") != null) ? request.getParameter("csId") : null;
            // csId, canId and connId default to -1 when absent, and that value is passed to the
            // queries unchanged.
            int csId = (csIdStr != null) ? Integer.parseInt(csIdStr) : -1;
            
            // get the canId parameter            
            String canIdStr = (request.getParameter("canId") != null) ? request.getParameter("canId") : null;
            int canId = (canIdStr != null) ? Integer.parseInt(canIdStr) : -1;
            
            // get the connId parameter             
            String connIdStr = (request.getParameter("connId") != null) ? request.getParameter("connId") : null;
            int connId = (connIdStr != null) ? Integer.parseInt(connIdStr) : -1;
            
            // csName is used only in chart titles, where a missing value prints as "null".
            generateGraph(response, graphType, startDate, endDate, csId, csName, canId, connId);
        } catch (Exception e) {
            // Reached for malformed numbers and for anything generateGraph throws. The message is
            // escaped because a NumberFormatException message quotes the parameter text: For input
            // string: "<b>" is written as For input string: &quot;&lt;b&gt;&quot;.
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(escapeHtml(e.getMessage()));
            pout.flush();
            pout.close();
        }
    }
    
    // messages may contain request parameter values, so they are escaped before being written as html
    private static String escapeHtml(String text) {
        // Some exceptions carry no message. That null is passed through, and println then prints
        // the word null.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first. Done later, it would turn the entities added by the
        // other replacements into "&amp;lt;" and the like.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    /**
     * POST is handled exactly like GET, so parameters may come from the query string or from a
     * form body.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
    
    /**
     * Groups graph numbers by the builder that knows their query and labels. The builder and its
     * extract method switch on the same number again to choose titles and columns, so a new number
     * needs a case here, in the builder and in the extract method.
     */
    private void generateGraph(HttpServletResponse response, int graphType, Date startDate, Date endDate, int csId, String csName, int canId, int connId) throws IOException {
        switch (graphType) {
            case 10 :
            case 11 :
                generateSystemGraph(response, graphType, startDate, endDate, csId, csName);
                break;
            case 12 :
            case 30 :
            case 31 :
            case 32 :
                generateConnectionServerGraph(response, graphType, startDate, endDate, csId, csName);
                break;
            case 20 :
            case 21 :
            case 22 :
            case 23 :
            case 24 :
            case 25 :
            case 26 :
                generateProcessGraph(response, graphType, startDate, endDate, csId, csName);
                break;
            case 40 :
            case 41 :
            case 42 :
                generateConnectionGraph(response, graphType, startDate, endDate, csId, csName, canId, connId);
                break;
            default: 
                // Any other number, including -1 for a missing parameter, gets a plain-text error
                // and no image.
                response.setContentType("text/html");
                PrintWriter pout = new PrintWriter(response.getOutputStream());
                pout.println("Invalid graphtype: " + graphType);
                pout.flush();
                pout.close();
                break;
        }
    }
    
    /**
     * Draws a placeholder with one point of value 0 under the single label "x", so a request with
     * no rows still gets an image. title becomes the chart title and msg the x-axis title. At 500
     * by 250 pixels it is smaller than the data charts, and it is always sent as a colour GIF.
     */
    private void generateEmptyGraph(HttpServletResponse response, String title, String msg) throws IOException {
        try {
            // create LegendProperties obj 
            LegendProperties legendProperties = new LegendProperties();
            
            // create ChartProperties obj 
            ChartProperties chartProperties = new ChartProperties();
            
            // create Properties obj 
            AxisProperties axisProperties = new AxisProperties(false);
            
            // set axis scale font
            ChartFont axisScaleFont = new ChartFont(new Font("Georgia Negreta cursiva", Font.PLAIN, 13), Color.black);
            axisProperties.getXAxisProperties().setScaleChartFont( axisScaleFont );
            axisProperties.getYAxisProperties().setScaleChartFont( axisScaleFont );
            
            // set axis title font
            ChartFont axisTitleFont = new ChartFont(new Font("Arial Narrow", Font.PLAIN, 14), Color.black);
            axisProperties.getXAxisProperties().setTitleChartFont(axisTitleFont);
            axisProperties.getYAxisProperties().setTitleChartFont(axisTitleFont);
            
            // create lineChartProperties obj
            Stroke[] strokes = {LineChartProperties.DEFAULT_LINE_STROKE};
            // A point shape is given here, unlike the data charts, so the single value gets a
            // visible marker.
            Shape[] shapes = {PointChartProperties.SHAPE_TRIANGLE};
            LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);
            
            // create dataSeries obj
            String[] xAxisLabels = {"x"};
            DataSeries dataSeries = new DataSeries(xAxisLabels, msg, null, title);
            double[][] data = {{0}};
            Paint[] paints = {Color.red};
            // Legend labels are null and the AxisChart receives no LegendProperties, so no legend
            // is drawn.
            AxisChartDataSet acds = new AxisChartDataSet(data, null, paints, ChartType.LINE, lineChartProperties);
            dataSeries.addIAxisPlotDataSet(acds);
            
            // create AxisChart obj
            AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, 500, 250);
            
            // send gif back to browser
            encodeGraph(axisChart, response, true, true);
        } catch (Exception e) {
            // Errors from building or encoding the placeholder are written as plain text.
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(e.getMessage());
            pout.flush();
            pout.close();
        }
    }
    
    /**
     * Builds the single-line charts for graph 10, processor time in red, and graph 11, memory in
     * blue, with one value per timestamp from extractSystemData.
     */
    private void generateSystemGraph(HttpServletResponse response, int graphType, Date startDate, Date endDate, int csId, String csName) throws IOException {
        // Database errors never reach this catch, because extractSystemData swallows them.
        // Exceptions raised while building the chart, such as a failed cast, are written as text.
        try {
            // create graphData obj
            ChartData graphData = extractSystemData(graphType, startDate, endDate, csId);
            
            // create LegendProperties obj 
            LegendProperties legendProperties = new LegendProperties();
            
            // create ChartProperties obj 
            ChartProperties chartProperties = new ChartProperties();
            
            // create Properties obj 
            AxisProperties axisProperties = new AxisProperties();
            
            // set axis scale font
            ChartFont axisScaleFont = new ChartFont(new Font("Georgia Negreta cursiva", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setScaleChartFont( axisScaleFont );
            axisProperties.getYAxisProperties().setScaleChartFont( axisScaleFont );
            
            // set axis title font
            ChartFont axisTitleFont = new ChartFont(new Font("Arial Narrow", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setTitleChartFont(axisTitleFont);
            axisProperties.getYAxisProperties().setTitleChartFont(axisTitleFont);
            
            // create lineChartProperties obj
            Stroke[] strokes = {LineChartProperties.DEFAULT_LINE_STROKE};
            // A null shape means the line has no point markers. The stroke and shape arrays each
            // hold one entry per series in the data set, here one.
            Shape[] shapes = {null};
            LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);
            
            // set X axis label orientation
            axisProperties.setXAxisLabelsAreVertical(true);
            
            // Both axes draw 1-pixel light grey grid lines.
            ChartStroke xAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getXAxisProperties().setGridLineChartStroke(xAxisGridLines);
            axisProperties.getXAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
            
            ChartStroke yAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getYAxisProperties().setGridLineChartStroke(yAxisGridLines);
            axisProperties.getYAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);           
            
            // declare variables
            String title = null;
            String xAxisTitle = null;
            String yAxisTitle = null;
            Object[] timestamps = null;
            Object[] dataArr = null;
            // One-element arrays because this chart has a single series; the switch below fills in
            // its label and colour.
            String[] legendLabels = {""};
            Paint[] paints = new Paint[1];
            
            // depending on the chart type, do something different
            switch (graphType) {
                case 10 :
                    title = csName + "    csId: " + csId + "    Processor Time (%)";
                    xAxisTitle = "Time";
                    yAxisTitle = "Processor Time (%)";
                    
                    legendLabels[0] = "Processor Time (%)";
                    paints[0] = Color.red;
                    break;
                
                case 11 :
                    title = csName + "    csId: " + csId + "    Memory Usage (KB)";
                    xAxisTitle = "Time";
                    yAxisTitle = "Memory Usage (KB)";
                    
                    legendLabels[0] = "Memory Usage (KB)";
                    paints[0] = Color.blue;
                    break;
                
                // generateGraph routes only 10 and 11 here.
                default:
                    response.setContentType("text/html");
                    PrintWriter pout = new PrintWriter(response.getOutputStream());
                    pout.println("Invalid graphtype: " + graphType);
                    pout.flush();
                    pout.close();
                    break;
            }
            
            // Checked after the title is built, so the placeholder still names the server and the
            // measure.
            if (graphData.getXData().size() == 0) {
                generateEmptyGraph(response, title, "No System Data Available");
                return;
            } else {
                // toArray returns Object elements. They are cast back below to the Timestamp and
                // Integer types that extractSystemData stored.
                timestamps = graphData.getXData().toArray();
                dataArr = graphData.getY1Data().toArray();
            }
            
            // make the time labels on the X axis
            String[] xAxisLabels = new String[timestamps.length];
            // One label per point: a reading at 14:30 becomes "14:30", and one at 23:45 also gets
            // month and day (see generateXTimeLabel).
            for (int i = 0; i < timestamps.length; i++) {
                Timestamp ts = (Timestamp)timestamps[i];
                xAxisLabels[i] = generateXTimeLabel(ts);
            }
            
            // create a dataSeries obj
            DataSeries dataSeries = new DataSeries(xAxisLabels, null, null, title);
            
            // create a dataSet obj
            double[][] data = new double[1][dataArr.length];
            // Row 0 is the only series. Each Integer from the Y1 list becomes a double for
            // jCharts.
            for (int i = 0; i < dataArr.length; i++) {
                Integer pt = (Integer)dataArr[i];
                data[0][i] = pt.doubleValue();
            }
            // Legend labels are set, but the AxisChart gets null legend properties, so these
            // charts show no legend.
            AxisChartDataSet acds = new AxisChartDataSet(data, legendLabels, paints, ChartType.LINE, lineChartProperties);
            
            // add dataSet to dataSeries
            dataSeries.addIAxisPlotDataSet(acds);
            
            // create axisChart obj
            AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, 700, 350);
            
            // send gif back to browser
            encodeGraph(axisChart, response, true,true);
        } catch (Exception e) {
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(e.getMessage());
            pout.flush();
            pout.close();
        }
    }
    
    /**
     * Reads one server's system counter rows in time order and keeps the timestamp plus one chosen
     * column per row. MEM_USAGE is divided by 1000 in SQL, so a stored 512000 is plotted as 512.
     * Any exception is swallowed after the resources are released, and the caller gets whatever
     * rows were added before it, possibly none.
     */
    private ChartData extractSystemData(int graphType, Date startDate, Date endDate, int csId) {
        ChartData graphData = new ChartData(csId);
        
       Connection conn = null;
       PreparedStatement ps = null;
       ResultSet result = null;
       try {
            // get connection and make prepared statement
            conn = ConnectionPools.getConnectionSlave();
            conn.setAutoCommit(false);
            ps = conn.prepareStatement
            ("SELECT TIMESTAMP, PCT_PROCESSOR_TIME, MEM_USAGE/1000 " +
            "FROM PM_SYSTEMCOUNTERS  WHERE CONNECTIONSERVERID = ?  AND TIMESTAMP >= ?  AND TIMESTAMP <= ?  ORDER BY TIMESTAMP");
            
            // set the y data column
            int yPtIdx = 0;
            // JDBC columns count from 1. Column 2 is PCT_PROCESSOR_TIME for graph 10 and column 3
            // the scaled memory for graph 11. Any other number leaves 0, and getInt(0) fails on
            // the first row.
            switch (graphType) {
                case 10 :
                    yPtIdx = 2; 
                    break;
                case 11 :
                    yPtIdx = 3;
                    break;
                default:
                    break;
            }
           
            ps.setInt(1, csId);
            // Dates become Timestamps bounding an inclusive range. A null date throws here, inside
            // the try.
            ps.setTimestamp(2, new Timestamp(startDate.getTime()));
            ps.setTimestamp(3, new Timestamp(endDate.getTime()));
            result = ps.executeQuery();
            while (result.next()) {
                // get the timestamp and add to the graphData object
                Timestamp xPt = result.getTimestamp(1);
                // X and Y1 each get one entry per row, so the two lists always have the same
                // length.
                graphData.getXData().add(xPt);
                
                // get the y data and add to the graphData object
                int yPt = result.getInt(yPtIdx);
                // getInt drops any fraction, and SQL NULL reads as 0.
                graphData.getY1Data().add(new Integer(yPt));
            }
            // Each resource is nulled right after it is closed, so if a later close fails, the
            // catch block receives only what is still open. The connection is released through
            // ConnectionPools.
            result.close();
            result = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(conn);
            conn = null;
           
        } catch (Exception e) {
            // Releases whichever of the three are still set. The exception itself is dropped, and
            // the partly filled graphData is returned below.
            ConnectionPools.closeAndCatch(result, ps, conn);
        }
        
        return graphData;
    }
    
    /**
     * Draws three lines for one measure: a total, then the connection server process and the HTTP
     * server process. The total comes from the TOTAL process type, or from system counters for
     * graph 20. It is the only builder with three series, and it sends a JPEG with a legend.
     */
    private void generateProcessGraph(HttpServletResponse response, int graphType, Date startDate, Date endDate, int csId, String csName) throws IOException {
        try {
            // create graphData obj
            ChartData graphData = extractProcessData(graphType, startDate, endDate, csId);
            
            // create LegendProperties obj 
            LegendProperties legendProperties = new LegendProperties();
            
            // create ChartProperties obj 
            ChartProperties chartProperties = new ChartProperties();
            
            // create Properties obj 
            AxisProperties axisProperties = new AxisProperties();
            
            // set axis scale font
            ChartFont axisScaleFont = new ChartFont(new Font("Georgia Negreta cursiva", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setScaleChartFont( axisScaleFont );
            axisProperties.getYAxisProperties().setScaleChartFont( axisScaleFont );
            
            // set axis title font
            ChartFont axisTitleFont = new ChartFont(new Font("Arial Narrow", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setTitleChartFont(axisTitleFont);
            axisProperties.getYAxisProperties().setTitleChartFont(axisTitleFont);
            
            // create lineChartProperties obj            
            Stroke[] strokes = {
                            new BasicStroke(1f,
                                BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_MITER,
                                5.0f,
                                new float[] {10f, 10f, 15f, 10f},
                                5.0f),
                            LineChartProperties.DEFAULT_LINE_STROKE,
                            LineChartProperties.DEFAULT_LINE_STROKE
                        };
            // Three strokes and three null shapes, one per series, in the same order as
            // legendLabels and paints. The total is red and dashed (10 on, 10 off, 15 on, 10 off),
            // the connection server blue and the HTTP server green.
            Shape[] shapes = {null, null, null};
            LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);
            
            // set X axis label orientation
            axisProperties.setXAxisLabelsAreVertical(true);
            
            ChartStroke xAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getXAxisProperties().setGridLineChartStroke(xAxisGridLines);
            axisProperties.getXAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
            
            ChartStroke yAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getYAxisProperties().setGridLineChartStroke(yAxisGridLines);
            axisProperties.getYAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
           
            // declare variables
            String title = null;
            String xAxisTitle = null;
            String yAxisTitle = null;
            // Label order must match the row order of data: Y1, then Y2, then Y3.
            String[] legendLabels = {"Total System Processes", "Connection Server", "HTTP Server"};
            Paint[] paints = {Color.red, Color.blue, Color.green};
            
            // depending on the chart type, do something different
            switch (graphType) {
                case 20 :
                    title = csName + "    csId: " + csId + "    Processor Time (%)";
                    xAxisTitle = "Time";
                    yAxisTitle = "Processor Time (%)";
                    break;
                
                case 21 :
                    title = csName + "    csId: " + csId + "    Memory Usage (KB)";
                    xAxisTitle = "Time";
                    yAxisTitle = "Memory Usage (KB)";
                    break;
                
                case 22 :
                    title = csName + "    csId: " + csId + "    Virtual Memory Usage (KB)";
                    xAxisTitle = "Time";
                    yAxisTitle = "Virtual Memory Usage (KB)";
                    break;
                
                case 23 :
                    title = csName + "    csId: " + csId + "    Thread Count";
                    xAxisTitle = "Time";
                    yAxisTitle = "Thread Count";
                    break;
                
                case 24 :
                    title = csName + "    csId: " + csId + "    Handle Count";
                    xAxisTitle = "Time";
                    yAxisTitle = "Handle Count";
                    break;
                
                case 25 :
                    title = csName + "    csId: " + csId + "    I/O Read (KB/sec)";
                    xAxisTitle = "Time";
                    yAxisTitle = "I/O Read (KB/sec)";
                    break;
                
                case 26 :
                    title = csName + "    csId: " + csId + "    I/O Write (KB/sec)";
                    xAxisTitle = "Time";
                    yAxisTitle = "I/O Write (KB/sec)";
                    break;
                                    
                // generateGraph routes only 20 to 26 here.
                default:
                    response.setContentType("text/html");
                    PrintWriter pout = new PrintWriter(response.getOutputStream());
                    pout.println("Invalid graphtype: " + graphType);
                    pout.flush();
                    pout.close();
                    break;
            }
            
            if (graphData.getXData().size() == 0) {
                generateEmptyGraph(response, title, "No Process Data Available");
                return;
            } 
            
            // All three lists are read by the index of the timestamp list, which comes only from
            // the first query. The second and third series are matched to it by position, not by
            // time, so each must have at least as many rows.
            Object[] timestamps = graphData.getXData().toArray();
            Object[] dataArr1 = graphData.getY1Data().toArray();
            Object[] dataArr2 = graphData.getY2Data().toArray();
            Object[] dataArr3 = graphData.getY3Data().toArray();
            
            // make the time labels on the X axis
            String[] xAxisLabels = new String[timestamps.length];
            for (int i = 0; i < timestamps.length; i++) {
                Timestamp ts = (Timestamp)timestamps[i];
                xAxisLabels[i] = generateXTimeLabel(ts);
            }
            
            // create a dataSeries obj
            DataSeries dataSeries = new DataSeries(xAxisLabels, null, null, title);
            
            // create a dataSet obj
            double[][] data = new double[3][timestamps.length];
            // Row i of data is series i: 0 the total, 1 the connection server, 2 the HTTP server.
            // With 4 timestamps but only 3 HTTP server rows, dataArr3[3] throws, and the catch
            // below answers with text.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < timestamps.length; j++) {
                    Integer pt = new Integer(0);
                    switch (i) {
                        case 0 :
                            pt = (Integer)dataArr1[j];
                            break;
                        case 1 :
                            pt = (Integer)dataArr2[j];
                            break;
                        case 2 :
                            pt = (Integer)dataArr3[j];
                            break;
                        default:
                            break;
                    }
                    data[i][j] = pt.doubleValue();
                }
            }
            // Unlike the system charts, the AxisChart here receives LegendProperties, so the three
            // labels appear in a legend. The image is sent as a JPEG.
            AxisChartDataSet acds = new AxisChartDataSet(data, legendLabels, paints, ChartType.LINE, lineChartProperties);
            
            // add dataSet to dataSeries
            dataSeries.addIAxisPlotDataSet(acds);
            
            // create axisChart obj
            AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, legendProperties, 700, 350);
            
            // send jpeg back to browser
            encodeGraph(axisChart, response, false,false);
        } catch (Exception e) {
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(e.getMessage());
            pout.flush();
            pout.close();
        }
    }
    
    /**
     * Fills three value lists for one measure, using three queries on one connection. First the
     * total goes into Y1 with the timestamps. Then the CONNECTIONSERVER process type goes into Y2
     * and HTTPSERVER into Y3, with no timestamps. The same statement is reused for each process
     * type by changing its NAME parameter.
     */
    private ChartData extractProcessData(int graphType, Date startDate, Date endDate, int csId) {
        ChartData graphData = new ChartData(csId);
        
      Connection conn = null;
      PreparedStatement ps = null;
      PreparedStatement ps0 = null;
      ResultSet result = null;
      try {
            // get connection and make prepared statement
            conn = ConnectionPools.getConnectionSlave();
            conn.setAutoCommit(false);
          // Columns 2 to 8 hold the seven measures, with memory and I/O bytes divided by 1000 in
          // SQL. The process type is selected by NAME through the join.
          ps = conn.prepareStatement
            ("SELECT PC.TIMESTAMP, PC.PCT_PROCESSOR_TIME, " +
            " PC.MEM_USAGE/1000, PC.VMEM_USAGE/1000, " +
            " PC.THREAD_COUNT, PC.HANDLE_COUNT, " +
            " PC.IO_READ_BYTES_PER_SEC/1000, PC.IO_WRITE_BYTES_PER_SEC/1000 " +
            " FROM PM_PROCESSTYPE PT, PM_PROCESSCOUNTERS PC " +
            " WHERE PT.PROCESSTYPEID = PC.PROCESSTYPEID " +
            " AND PT.NAME = ? " +
            " AND CONNECTIONSERVERID = ? " +
            " AND TIMESTAMP >= ? " +
            " AND TIMESTAMP <= ? " +
            " ORDER BY TIMESTAMP");
          // Used only for graph 20. Its column 2 is also processor time, so the yPtIdx of 2 fits
          // both statements.
          ps0 = conn.prepareStatement
            ("SELECT TIMESTAMP, PCT_PROCESSOR_TIME " +
            "FROM PM_SYSTEMCOUNTERS " +
            " WHERE CONNECTIONSERVERID = ? " +
            " AND TIMESTAMP >= ? " +
            " AND TIMESTAMP <= ? " +
            " ORDER BY TIMESTAMP");
            
            
            // set the y data column
            int yPtIdx = 0;
            // Graphs 20 to 26 map in order to columns 2 to 8 of ps; graph 24, for example, reads
            // column 6, HANDLE_COUNT.
            switch (graphType) {
                case 20 :
                    yPtIdx = 2;
                    break;

                case 21 :
                    yPtIdx = 3;
                    break;
                    
                case 22 :
                    yPtIdx = 4;
                    break;

                case 23 :
                    yPtIdx = 5;
                    break;
                    
                case 24 :
                    yPtIdx = 6;
                    break;
                    
                case 25 :
                    yPtIdx = 7;
                    break;
                case 26 :
                    yPtIdx = 8;
                    break;
                default:
                    break;
            }
            
            // the processor time total comes from the system counters
            if ( graphType == 20 ) {
                // The system counter query has no process type, so it takes only the server id and
                // the range.
                ps0.setInt(1, csId);
                ps0.setTimestamp(2, new Timestamp(startDate.getTime()));
                ps0.setTimestamp(3, new Timestamp(endDate.getTime()));
                result = ps0.executeQuery();
            } else {
                // For every graph other than 20, the TOTAL process type supplies the first line.
                ps.setString(1, "TOTAL");
                ps.setInt(2, csId);
                ps.setTimestamp(3, new Timestamp(startDate.getTime()));
                ps.setTimestamp(4, new Timestamp(endDate.getTime()));
                result = ps.executeQuery();
            }
            // Only this first result set adds timestamps, so it sets how many points the chart
            // has.
            while (result.next()) {
                // get the timestamp and add to the graphData object
                Timestamp xPt = result.getTimestamp(1);
                graphData.getXData().add(xPt);
                
                // get the y data and add to the graphData object
                int yPt = result.getInt(yPtIdx);
                graphData.getY1Data().add(new Integer(yPt));
            }
            // ps0 is closed after the first query in both branches. result is closed before it is
            // replaced by the next query.
            ps0.close();
            result.close();
            
            // All four parameters are set again for each type name. The same yPtIdx column is
            // read, so for graph 20 these rows give the process PCT_PROCESSOR_TIME.
            ps.setString(1, "CONNECTIONSERVER");
            ps.setInt(2, csId);
            ps.setTimestamp(3, new Timestamp(startDate.getTime()));
            ps.setTimestamp(4, new Timestamp(endDate.getTime()));
            result = ps.executeQuery();
            // No timestamps are read here. These rows line up with the first query only by their
            // position.
            while (result.next()) {
                // get the y data and add to the graphData object
                int yPt = result.getInt(yPtIdx);
                graphData.getY2Data().add(new Integer(yPt));
            }
            result.close();
            
            
            // The third series, the HTTPSERVER process type, goes into Y3.
            ps.setString(1, "HTTPSERVER");
            ps.setInt(2, csId);
            ps.setTimestamp(3, new Timestamp(startDate.getTime()));
            ps.setTimestamp(4, new Timestamp(endDate.getTime()));
            result = ps.executeQuery();
            while (result.next()) {

                // get the y data and add to the graphData object
                int yPt = result.getInt(yPtIdx);
                graphData.getY3Data().add(new Integer(yPt));
            }
            result.close();
            result = null;
            ps.close();
            ps = null;
            ps0.close();
            ps0 = null;
            ConnectionPools.closeConnection(conn);
            conn = null;
           
        } catch (Exception e) {
           // ps0 is released on its own, then the rest. Lists filled before the failure are still
           // returned.
           ConnectionPools.closeAndCatch(ps0);   
           ConnectionPools.closeAndCatch(result, ps, conn);          
        }
        return graphData;
    }
    
    /**
     * Draws two lines labelled Received and Sent: system I/O for graph 12 and connection server
     * I/O for 30. Graphs 31 (cans) and 32 (connections) have one count series, and their second
     * line is all zeros. Values arrive as Long, and the chart is sent as a JPEG.
     */
    private void generateConnectionServerGraph(HttpServletResponse response, int graphType, Date startDate, Date endDate, int csId, String csName) throws IOException {
        
        try {
            // create graphData obj
            ChartData graphData = extractConnectionServerData(graphType, startDate, endDate, csId);
            
            // create LegendProperties obj 
            LegendProperties legendProperties = new LegendProperties();
            
            // create ChartProperties obj 
            ChartProperties chartProperties = new ChartProperties();
            
            // create Properties obj 
            AxisProperties axisProperties = new AxisProperties();
            
            // set axis scale font
            ChartFont axisScaleFont = new ChartFont(new Font("Georgia Negreta cursiva", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setScaleChartFont( axisScaleFont );
            axisProperties.getYAxisProperties().setScaleChartFont( axisScaleFont );
            
            // set axis title font
            ChartFont axisTitleFont = new ChartFont(new Font("Arial Narrow", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setTitleChartFont(axisTitleFont);
            axisProperties.getYAxisProperties().setTitleChartFont(axisTitleFont);
            
            // create lineChartProperties obj            
            Stroke[] strokes = {
                            LineChartProperties.DEFAULT_LINE_STROKE,
                            LineChartProperties.DEFAULT_LINE_STROKE
                        };
            Shape[] shapes = {null, null};
            LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);
            
            // set X axis label orientation
            axisProperties.setXAxisLabelsAreVertical(true);
            
            ChartStroke xAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getXAxisProperties().setGridLineChartStroke(xAxisGridLines);
            axisProperties.getXAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
            
            ChartStroke yAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getYAxisProperties().setGridLineChartStroke(yAxisGridLines);
            axisProperties.getYAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
           
            // declare variables
            String title = null;
            String xAxisTitle = null;
            String yAxisTitle = null;
            // Received is series 0 (Y1) in blue, and Sent is series 1 (Y2) in green.
            String[] legendLabels = {"Received", "Sent"};
            Paint[] paints = {Color.blue, Color.green};
            
            // depending on the chart type, do something different
            switch (graphType) {
                case 12 :
                    title = csName + "    csId: " + csId + "    System I/O (KB/sec)";
                    xAxisTitle = "Time";
                    yAxisTitle = "System (KB/sec)";
                    break;
                
                case 30 :
                    title = csName + "    csId: " + csId + "    Connection Server I/O (KB/sec)";
                    xAxisTitle = "Time";
                    yAxisTitle = "Connection Server (KB/sec)";
                    break;     
                
                case 31 :
                    title = csName + "    csId: " + csId + "    # of Cans";
                    xAxisTitle = "Time";
                    yAxisTitle = "# of Cans";
                    break;
                case 32 :
                    title = csName + "    csId: " + csId + "    # of Connections";
                    xAxisTitle = "Time";
                    yAxisTitle = "# of Connections";
                    break;
                    
                // generateGraph routes only 12 and 30 to 32 here.
                default:
                    response.setContentType("text/html");
                    PrintWriter pout = new PrintWriter(response.getOutputStream());
                    pout.println("Invalid graphtype: " + graphType);
                    pout.flush();
                    pout.close();
                    break;
            }
            
            if (graphData.getXData().size() == 0) {
                generateEmptyGraph(response, title, "No Connection Server Data Available");
                return;
            } 
            
            // For graphs 31 and 32 the Y2 list is empty, which the zero default below covers.
            Object[] timestamps = graphData.getXData().toArray();
            Object[] dataArr1 = graphData.getY1Data().toArray();
            Object[] dataArr2 = graphData.getY2Data().toArray();
            
            // make the time labels on the X axis
            String[] xAxisLabels = new String[timestamps.length];
            for (int i = 0; i < timestamps.length; i++) {
                Timestamp ts = (Timestamp)timestamps[i];
                xAxisLabels[i] = generateXTimeLabel(ts);
            }
            
            // create a dataSeries obj
            DataSeries dataSeries = new DataSeries(xAxisLabels, null, null, title);
            
            // create a dataSet obj; a series without data is drawn as zero
            double[][] data = new double[2][timestamps.length];
            // An empty list gives zeros for its whole row. A non-empty list shorter than the
            // timestamps throws once j passes its end. For graph 31 with 5 rows, row 0 holds the
            // can counts and row 1 holds five zeros.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < timestamps.length; j++) {
                    // Starts at 0, so an empty series is drawn as a flat line at zero.
                    Long pt = new Long(0);
                    switch (i) {
                        case 0 :
                            if (dataArr1.length != 0) {
                                pt = (Long)dataArr1[j];
                            }
                            break;
                        case 1 :
                            if (dataArr2.length != 0) {
                                pt = (Long)dataArr2[j];
                            }
                            break;
                        default:
                            break;
                    }
                    data[i][j] = pt.doubleValue();
                }
            }
            AxisChartDataSet acds = new AxisChartDataSet(data, legendLabels, paints, ChartType.LINE, lineChartProperties);
            
            // add dataSet to dataSeries
            dataSeries.addIAxisPlotDataSet(acds);
            
            // create axisChart obj
            AxisChart axisChart = null;
            // Only the two-line I/O charts get a legend. For 31 and 32 no legend is passed, so the
            // zero Sent line stays unlabelled.
            if (graphType == 12 || graphType == 30) {
                axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, legendProperties, 700, 350);
            }
            if (graphType == 31 || graphType == 32) {
                axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, 700, 350);
            }
            
            // send jpeg back to browser
            encodeGraph(axisChart, response, false,false);
        } catch (Exception e) {
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(e.getMessage());
            pout.flush();
            pout.close();
        }
    }
    
    /**
     * Chooses one of two queries. Graph 12 reads per-second columns from PM_SYSTEMCOUNTERS; the
     * others read totals, the interval and the can and connection counts from
     * PM_CONNECTIONSERVERCOUNTERS. Every value is stored as a Long, so the builder can cast all of
     * them the same way.
     */
    private ChartData extractConnectionServerData(int graphType, Date startDate, Date endDate, int csId) {
        ChartData graphData = new ChartData(csId);
        
       Connection conn = null;
       PreparedStatement ps = null;
       ResultSet result = null;
       try {
            // get connection and make prepared statement
            conn = ConnectionPools.getConnectionSlave();
            conn.setAutoCommit(false);
            if ( graphType == 12 ) {
                ps = conn.prepareStatement("SELECT TIMESTAMP, BYTES_RECEIVED_PER_SEC/1000, " +
                    "BYTES_SENT_PER_SEC/1000 " +
                    "FROM PM_SYSTEMCOUNTERS " +
                    " WHERE CONNECTIONSERVERID = ? " +
                    " AND TIMESTAMP >= ? " +
                    " AND TIMESTAMP <= ? " +
                    " ORDER BY TIMESTAMP");
            } else {   
                // Columns: 2 the received total and 3 the sent total (both divided by 1000), 4
                // TIME_INTERVAL, 5 CAN_COUNT, 6 CONNECTION_COUNT.
                ps = conn.prepareStatement("SELECT TIMESTAMP, TOTAL_BYTES_RECEIVED/1000, " +
                    "TOTAL_BYTES_SENT/1000, TIME_INTERVAL, " +
                    " CAN_COUNT, CONNECTION_COUNT " +
                    " FROM PM_CONNECTIONSERVERCOUNTERS " +
                    " WHERE CONNECTIONSERVERID = ? " +
                    " AND TIMESTAMP >= ? " +
                    " AND TIMESTAMP <= ? " +
                    " ORDER BY TIMESTAMP");
            }
            
            // set the y data columns
            int yPtIdx = 0;
            // Only 31 and 32 use yPtIdx. Graphs 12 and 30 read fixed columns below.
            switch (graphType) {
                case 31 :
                        yPtIdx = 5; 
                        break;
                        
                case 32 :
                        yPtIdx = 6;
                        break;
                    
                default:
                    break;
            }
            
            ps.setInt(1, csId);
            ps.setTimestamp(2, new Timestamp(startDate.getTime()));
            ps.setTimestamp(3, new Timestamp(endDate.getTime()));
            result = ps.executeQuery();
            // Each row adds one timestamp. Per graph, it adds two values (12 and 30) or one (31
            // and 32).
            while (result.next()) {
                // get the timestamp and add to the graphData object
                Timestamp xPt = result.getTimestamp(1);
                graphData.getXData().add(xPt);
                
               switch (graphType) {
                  case 12 :
                      // get the y data and add to the graphData object
                      int y1Pt = result.getInt(2);
                      int y2Pt = result.getInt(3);
                      graphData.getY1Data().add(new Long(y1Pt));
                      graphData.getY2Data().add(new Long(y2Pt));
                      break;
                  
                  case 30 :
                      // totals are divided by the interval to get a rate
                      long totRec = result.getLong(2);
                      long totSent = result.getLong(3);
                      int interval = result.getInt(4);
                      // With TOTAL_BYTES_RECEIVED/1000 at 6000 and TIME_INTERVAL at 60, the point
                      // is 100. Long division drops the remainder, so 59 over 60 gives 0. A zero
                      // interval gives 0 instead of throwing ArithmeticException.
                      long yy1Pt = (interval != 0) ? totRec / interval : 0;
                      long yy2Pt = (interval != 0) ? totSent / interval : 0;
                      graphData.getY1Data().add(new Long(yy1Pt));
                      graphData.getY2Data().add(new Long(yy2Pt));
                      break;
                      
                  case 31 :
                  case 32 :
                      // The count columns go only into Y1, leaving Y2 empty.
                      int yPt = result.getInt(yPtIdx);
                      graphData.getY1Data().add(new Long(yPt));
                      break;
                  default:
                      break;
                 }
            }
            result.close();
            result = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(conn);
            conn = null;

           
        } catch (Exception e) {
            // Releases the resources and drops the exception. The rows read so far are returned.
            ConnectionPools.closeAndCatch(result, ps, conn); 
            
        }
        return graphData;
    }
    
       /**
        * Draws one connection's traffic as rates per interval. Graph 40 shows received and sent
        * with a legend; 41 shows only received and 42 only sent. The title ends with the
        * connection type name that extractConnectionData stores in U1, and the chart is sent as a
        * colour GIF.
        */
       private void generateConnectionGraph(HttpServletResponse response, int graphType, Date startDate, Date endDate, int csId, String csName, int canId, int connId) throws IOException {
        try {
            // create graphData obj
            ChartData graphData = extractConnectionData(graphType, startDate, endDate, csId, canId, connId);
            
            // create LegendProperties obj 
            LegendProperties legendProperties = new LegendProperties();
            
            // create ChartProperties obj 
            ChartProperties chartProperties = new ChartProperties();
            
            // create Properties obj 
            AxisProperties axisProperties = new AxisProperties();
            
            // set axis scale font
            ChartFont axisScaleFont = new ChartFont(new Font("Georgia Negreta cursiva", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setScaleChartFont( axisScaleFont );
            axisProperties.getYAxisProperties().setScaleChartFont( axisScaleFont );
            
            // set axis title font
            ChartFont axisTitleFont = new ChartFont(new Font("Arial Narrow", Font.PLAIN, 12), Color.black);
            axisProperties.getXAxisProperties().setTitleChartFont(axisTitleFont);
            axisProperties.getYAxisProperties().setTitleChartFont(axisTitleFont);
            
            // create lineChartProperties obj            
            Stroke[] strokes = {
                            LineChartProperties.DEFAULT_LINE_STROKE,
                            LineChartProperties.DEFAULT_LINE_STROKE
                        };
            Shape[] shapes = {null, null};
            LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);
            
            // set X axis label orientation
            axisProperties.setXAxisLabelsAreVertical(true);
            
            ChartStroke xAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getXAxisProperties().setGridLineChartStroke(xAxisGridLines);
            axisProperties.getXAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
            
            ChartStroke yAxisGridLines = new ChartStroke(new BasicStroke(1), Color.lightGray);
            axisProperties.getYAxisProperties().setGridLineChartStroke(yAxisGridLines);
            axisProperties.getYAxisProperties().setShowGridLines(2);
            axisProperties.getXAxisProperties().setShowTicks(2);
           
            // declare variables
            String title = null;
            String xAxisTitle = null;
            String yAxisTitle = null;
            String[] legendLabels = {"Received", "Sent"};
            Paint[] paints = {Color.blue, Color.green};
            
            // depending on the chart type, do something different
            switch (graphType) {
                case 40 :
                    // getU1Data is read after extraction, so it holds the type name from the last
                    // row read. Unlike 41 and 42, this title leaves out the server name and id.
                    title = "canId: " + canId + "    connId: " + connId + "    I/O (KB/sec)    " + graphData.getU1Data();
                    xAxisTitle = "Time";
                    yAxisTitle = "Connection (KB/sec)";
                    break;
                case 41 :
                    title = csName + "    csId: " + csId + "    canId: " + canId + "    connId: " + connId + "    Receive Rate (KB/sec)    " + graphData.getU1Data();
                    xAxisTitle = "Time";
                    yAxisTitle = "Receive Rate (KB/sec)";
                    break;
                case 42 :
                    title = csName + "    csId: " + csId + "    canId: " + canId + "    connId: " + connId + "    Send Rate (KB/sec)    " + graphData.getU1Data();
                    xAxisTitle = "Time";
                    yAxisTitle = "Send Rate (KB/sec)";
                    break;
                // generateGraph routes only 40 to 42 here.
                default:
                    response.setContentType("text/html");
                    PrintWriter pout = new PrintWriter(response.getOutputStream());
                    pout.println("Invalid graphtype: " + graphType);
                    pout.flush();
                    pout.close();
                    break;
            }
            
            // The title built above, with ids and type name, is reused as the placeholder title.
            if (graphData.getXData().size() == 0) {
                generateEmptyGraph(response, title, "No Connection Data Available");
                return;
            } 
            
            // Y1 and Y2 are Long lists from extractConnectionData. For 41 and 42, Y2 is empty.
            Object[] timestamps = graphData.getXData().toArray();
            Object[] dataArr1 = graphData.getY1Data().toArray();
            Object[] dataArr2 = graphData.getY2Data().toArray();
            
            // make the time labels on the X axis
            String[] xAxisLabels = new String[timestamps.length];
            for (int i = 0; i < timestamps.length; i++) {
                Timestamp ts = (Timestamp)timestamps[i];
                xAxisLabels[i] = generateXTimeLabel(ts);
            }
            
            // create a dataSeries obj
            DataSeries dataSeries = new DataSeries(xAxisLabels, null, null, title);
            
            // create a dataSet obj; a series without data is drawn as zero
            double[][] data = new double[2][timestamps.length];
            // Uses the same zero handling as the connection server chart. For 41 and 42 only Y1 is
            // filled, so row 1 is all zeros.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < timestamps.length; j++) {
                    Long pt = new Long(0);
                    switch (i) {
                        case 0 :
                            if (dataArr1.length != 0) {
                                pt = (Long)dataArr1[j];
                            }
                            break;
                        case 1 :
                            if (dataArr2.length != 0) {
                                pt = (Long)dataArr2[j];
                            }
                            break;
                        default:
                            break;
                    }
                    data[i][j] = pt.doubleValue();
                }
            }
            AxisChartDataSet acds = new AxisChartDataSet(data, legendLabels, paints, ChartType.LINE, lineChartProperties);
            
            // add dataSet to dataSeries
            dataSeries.addIAxisPlotDataSet(acds);
            
            // create axisChart obj
            AxisChart axisChart = null;
            // Only graph 40 gets a legend. Graphs 41 and 42 show one real line and an unlabelled
            // zero line.
            if (graphType == 40) {
                axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, legendProperties, 700, 350);
            }
            if (graphType == 41 || graphType == 42) {
                axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, 700, 350);
            }
            
            // send gif back to browser
            encodeGraph(axisChart, response, true,true);
        } catch (Exception e) {
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(e.getMessage());
            pout.flush();
            pout.close();
        }
    }

    
    /**
     * Reads the counters of one connection, selected by server, can and connection id and joined
     * to its type for the name. Each value is a total divided by TIME_INTERVAL, stored as Long.
     * Exceptions are swallowed like the other extract methods.
     */
    private ChartData extractConnectionData(int graphType, Date startDate, Date endDate, int csId, int canId, int connId) {
        ChartData graphData = new ChartData(csId);

       Connection conn = null;
       PreparedStatement ps = null;
       ResultSet result = null;
       try {
            // get connection and make prepared statement
            conn = ConnectionPools.getConnectionSlave();
            conn.setAutoCommit(false);
            // Columns: 2 the received total and 3 the sent total (both divided by 1000), 4
            // TIME_INTERVAL, 5 the connection type NAME.
            ps = conn.prepareStatement("SELECT CC.TIMESTAMP, CC.BYTES_RECEIVED/1000, " +
                "CC.BYTES_SENT/1000, CC.TIME_INTERVAL, CT.NAME " +
                " FROM PM_CONNECTIONTYPE CT, PM_CONNECTIONCOUNTERS CC " +
                "WHERE CT.CONNECTIONTYPEID = CC.CONNECTIONTYPEID " +
                " AND CONNECTIONSERVERID = ? " +
                " AND CANID = ? " +
                " AND CONNECTIONID = ? " +
                " AND TIMESTAMP >= ? " +
                " AND TIMESTAMP <= ? " +
                " ORDER BY TIMESTAMP");
            
            // set the y data columns
            int yPtIdx = 0;
            // Graph 41 reads column 2 (received) and 42 column 3 (sent). Graph 40 reads both
            // below.
            switch (graphType) {
                case 41 :
                        yPtIdx = 2; 
                        break;
                        
                case 42 :
                        yPtIdx = 3;
                        break;
                    
                default:
                    break;
            }
            
            ps.setInt(1, csId);
            ps.setInt(2, canId);
            ps.setInt(3, connId);
            ps.setTimestamp(4, new Timestamp(startDate.getTime()));
            ps.setTimestamp(5, new Timestamp(endDate.getTime()));
            result = ps.executeQuery();
            // Every row adds a timestamp and at least a Y1 value, and overwrites the type name.
            while (result.next()) {
                // get the timestamp and add to the graphData object
                Timestamp xPt = result.getTimestamp(1);
                graphData.getXData().add(xPt);
                
               switch (graphType) {
                  case 40 :
                      // totals are divided by the interval to get a rate
                      long totRec = result.getLong(2);
                      long totSent = result.getLong(3);
                      int interval = result.getInt(4);
                      long yy1Pt = (interval != 0) ? totRec / interval : 0;
                      long yy2Pt = (interval != 0) ? totSent / interval : 0;
                      graphData.getY1Data().add(new Long(yy1Pt));
                      graphData.getY2Data().add(new Long(yy2Pt));
                      break;
                  
                  case 41 :
                  case 42 :
                      long tot = result.getLong(yPtIdx);  
                      int inter = result.getInt(4);   
                      // A sent total of 900 over an interval of 30 gives 30. A zero interval gives
                      // 0.
                      long yPt = (inter != 0) ? tot / inter : 0;
                      graphData.getY1Data().add(new Long(yPt));
                      break;
                  default:
                      break;
                 }
                 // connection type name, shown in the title
                 graphData.setU1Data(result.getString(5));  
            }
            result.close();
            result = null;
            ps.close();
            ps = null;
            ConnectionPools.closeConnection(conn);
            conn = null;
        } catch (Exception e) {
            ConnectionPools.closeAndCatch(result, ps, conn);
        }
        return graphData;
    }
    
    /**
     * Renders the chart and writes it to the response. With gif true, the chart is drawn into a
     * BufferedImage and passed through GifWriter onto the servlet stream. Otherwise jCharts'
     * ServletEncoderHelper writes a JPEG with a quality argument of 1. colorgif matters only on
     * the GIF path.
     */
    private void encodeGraph(AxisChart axisChart, HttpServletResponse response, boolean gif, boolean colorgif) throws IOException {
        try {

            if (gif) {
                response.setContentType("image/gif");
                ServletOutputStream out = response.getOutputStream();
                
                // The image is 16-bit greyscale unless colorgif asks for 5 bits per RGB channel.
                // Every caller here passes both flags with the same value, so GIF output always
                // uses the colour type.
                int imageColor = BufferedImage.TYPE_USHORT_GRAY;
                if (colorgif) {
                    imageColor = BufferedImage.TYPE_USHORT_555_RGB;
                }
                
                // The chart's own width and height size the image: 700 by 350 for data charts, 500
                // by 250 for the placeholder.
                BufferedImage image = new BufferedImage(axisChart.getImageWidth(), axisChart.getImageHeight(), imageColor);
                // render draws through the Graphics2D it was given, so the graphics must be set
                // before rendering.
                axisChart.setGraphics2D(image.createGraphics());
                axisChart.render();
                
                lorlelin.util.compression.a.a.GifWriter gifEncoder = new lorlelin.util.compression.a.a.GifWriter(image, out);
                // The encoder writes the rendered image onto the servlet output stream, which the
                // content type above marks as a GIF.
                gifEncoder.encode();
                
                // The stream is flushed and closed only after encoding, which completes the
                // response body.
                out.flush();
                out.close();                
            } else {
                // On the JPEG path the helper writes directly to the response.
                ServletEncoderHelper.encodeJPEG13(axisChart, 1, response);
            }
        } catch (Exception e) {
            response.setContentType("text/html");
            PrintWriter pout = new PrintWriter(response.getOutputStream());
            pout.println(e.getMessage());
            pout.flush();
            pout.close();
        }
    }
    
    // shows only the time, or also the date around midnight
    private String generateXTimeLabel(Timestamp ts) {
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f", so characters 11 and 12 are the hour
        // and characters 11 to 15 are hour and minute. "2004-03-05 14:30:00.0" becomes "14:30".
        // Hours 00 and 23 also get month and day, so "2004-03-05 23:45:00.0" becomes "03-05
        // 23:45".
        String label = ts.toString();
        if (!label.substring(11, 13).equals("00") && !label.substring(11, 13).equals("23")) {
            return ts.toString().substring(11, 16);
        }
        return label.substring(5, 16);
    }
    
    /**
     * Parses the sample range "2004-01-01.00" to "2004-12-31.23" with the DATE_RANGE_FORMAT
     * pattern and creates a servlet instance. Nothing is drawn or printed unless an exception
     * occurs.
     */
    public static void main(String[] args) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH");
            sdf.setLenient(false);
            Date startDate = null;
            startDate = sdf.parse("2004-01-01.00", new ParsePosition(0));
            Date endDate = null;
            endDate = sdf.parse("2004-12-31.23", new ParsePosition(0));
            new GraphGenerator();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
