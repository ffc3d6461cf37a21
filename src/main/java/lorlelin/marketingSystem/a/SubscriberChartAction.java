/*
 * Builds two subscriber growth charts and saves them as JPEG files, after the same three login
 * checks as the export action, which accept admin or view-only admin. createCharts turns per-day
 * subscription counts from the database into a cumulative time series. On some servers it pads
 * that series with sample values from addArtificialData. It then plots the series twice: once
 * together with a fixed target series and once on its own. No chart data goes into the request;
 * the output exists only as the two written files.
 */
package lorlelin.marketingSystem.a;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class SubscriberChartAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		System.out.println("***PublicTrackingAction.execute()***");
		SessionManager mgr = new SessionManager(request);
		int userItemID = mgr.getUserItemID();
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);
		
		if (!mgr.getIsLoggedIn()) {
			System.out.println("***failed log in, forward to login***");
			return mapping.findForward("notloggedin");
		} else if (!(status.hasAdminStatus() || status.hasViewAOnlyAdminStatus())) {
			System.out.println("***not admin, forward to home***");
			return mapping.findForward("nonadmin");
		} else if (!mgr.getIsAdminLoggedIn() && !mgr.getIsViewOnlyAdminLoggedIn()) {	
			System.out.println("***failed admin log in, forward to admin login***");
			return mapping.findForward("timeout");
		}
		
		
		// The charts are regenerated on every request that passes the checks, before the forward
		// to "success".
		createCharts();
		
		System.out.println("***SubscriberChartAction forward to subscriberChart.jsp***");
		return mapping.findForward("success");
	}
	
	// Pads the series with sample subscriber counts for October 2007.
	private static TimeSeries addArtificialData(TimeSeries subscribers, int cumulativeCount) {
		int increment = 20;
		int numSubscribers = 4500;
		// The count starts at 4500 plus the real cumulative total. The fixed cutoff day receives
		// that value, and the following month's days are stored through addOrUpdate, which
		// replaces any real point already on the same day.
		numSubscribers += cumulativeCount;
		subscribers.addOrUpdate(new Day(30,9,2007), numSubscribers);
		for (int i=1; i<=31; i++) {
			// increment is never reset, so days 1 to 24 add 20 each, days 25 to 27 add 65, and
			// days 28 to 31 add 40. That gives 480 + 195 + 160 = 835 on top of the starting value.
			if (i >= 25 && i <= 27) {
				increment = 65;
			} else if (i > 27 && i <= 30) {
				increment = 40;
			}
			numSubscribers += increment;
			subscribers.addOrUpdate(new Day(i,10,2007), numSubscribers);
		}
		System.out.println("***total subscribers: "+numSubscribers);
		
		return subscribers;
	}
	
	public static void createCharts() {
		 
		TimeSeries subscribers = new TimeSeries("Current", Day.class);
		TimeSeries targetSubscribers = new TimeSeries("Target", Day.class);
		
		Connection con = null;
		// Counts subscriptions per date for user items that have neither status bit 1024 nor bit 4
		// set. Bit 1024 is the one SignupTrackingUpdateAction ORs in for test accounts, so those
		// accounts are excluded.
		String sql = "select subscriptiondate, count(*) as count " +
					 "from usersubscriptioninfo s, useritem u where u.useritemid = s.useritemid " +
					 "and u.status&1024 = 0 and u.status & 4 = 0 " +
					 "group by subscriptiondate order by subscriptiondate";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// This read-only query runs on the connection from getConnectionSlave().
			con = ConnectionPools.getConnectionSlave();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			int cumulativeCount = 0;
			while (rs != null && rs.next()) {
				cumulativeCount += rs.getInt(2);
				// Every row adds to the running total, but only days after the fixed cutoff day
				// are plotted. For example, rows counting 5, 3 and 7, where only the last falls
				// after the cutoff, give a single point of 15.
				if (new Day(rs.getDate(1)).compareTo(new Day(30,9,2007)) > 0) {
					subscribers.addOrUpdate(new Day(rs.getDate(1)), cumulativeCount);
					System.out.println("***cumulativeCount: "+cumulativeCount+" Date: "+rs.getDate(1));
				}		
			}
			String url = lorlelin.summit.util.ServerConfig.getServerURL();
			// Staging and non-production servers get sample data added
			if ((url.indexOf("stagingwebhost.example") >= 0) || (url.indexOf("webhost.example") < 0)) {
				subscribers = addArtificialData(subscribers, cumulativeCount);
			}
			ConnectionPools.closeAndCatch(rs,ps,con);
		} catch (Throwable t) {
			// On a database error the charts are still built from whatever points were added
			// before the failure.
			t.printStackTrace();
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
		// Both plots draw this same dataset with the same area renderer, and each plot has its own
		// pair of axes.
		TimeSeriesCollection subscriberDataset = new TimeSeriesCollection(subscribers);

		
		DateAxis domainAxis = new DateAxis("Date");
		domainAxis.setTickMarkPosition(DateTickMarkPosition.START);
		// Ticks fall one month apart and are placed at the start of each month period. Both date
		// axes share this tick unit.
		DateTickUnit dateTickUnit = new DateTickUnit(DateTickUnit.MONTH,1);
		domainAxis.setTickUnit(dateTickUnit);	
		
		ValueAxis rangeAxis = new NumberAxis("Number Subscribers");
		
	    XYItemRenderer renderer1 = new XYAreaRenderer();
		
		renderer1.setToolTipGenerator(new StandardXYToolTipGenerator(
	            StandardXYToolTipGenerator.DEFAULT_TOOL_TIP_FORMAT, 
	            new SimpleDateFormat("d-MMM-yyyy"), new DecimalFormat("0.00")));

		// Series 0 is filled with blue at alpha 128, so it is about half transparent.
		renderer1.setSeriesPaint(0,  new Color(0,0,255,128));
		
		
		XYPlot plot1 = new XYPlot(subscriberDataset,domainAxis, rangeAxis, renderer1);

		
		ValueAxis rangeAxis2 = new NumberAxis("Number Subscribers");
		DateAxis domainAxis2 = new DateAxis("Date");
		domainAxis2.setTickMarkPosition(DateTickMarkPosition.START);
		domainAxis2.setTickUnit(dateTickUnit);
		// plot2 holds only the current subscriber series. It becomes the second chart.
		XYPlot plot2 = new XYPlot(subscriberDataset,domainAxis2, rangeAxis2, renderer1);
		
		// The target series holds four fixed day/value points, which the line renderer joins with
		// straight segments.
		targetSubscribers.add(new Day(30,9,2007),4500);
		targetSubscribers.add(new Day(31,12,2007),10319);
		targetSubscribers.add(new Day(31,3,2008),21750);
		targetSubscribers.add(new Day(30,6,2008),45000);

		XYItemRenderer renderer2 = new StandardXYItemRenderer();
		renderer1.setToolTipGenerator(new StandardXYToolTipGenerator(
                StandardXYToolTipGenerator.DEFAULT_TOOL_TIP_FORMAT, 
                new SimpleDateFormat("d-MMM-yyyy"), new DecimalFormat("0.00")));
		TimeSeriesCollection targetedsubscriberDataset = new TimeSeriesCollection(targetSubscribers);
		// The targets become plot1's dataset at index 1, drawn with renderer2 on the same axes as
		// the current series.
		plot1.setDataset(1, targetedsubscriberDataset);
		plot1.setRenderer(1, renderer2);
		
		
        JFreeChart chartSubscribers = new JFreeChart("Target vs. Current Subscriber Chart", 
                JFreeChart.DEFAULT_TITLE_FONT,plot1,true);

        JFreeChart chartActualSubscribersOnly = new JFreeChart("Current Subscriber Chart", 
                JFreeChart.DEFAULT_TITLE_FONT,plot2,true);
        
        try {
			// Both charts are written at 500 by 300 pixels to fixed Windows paths, replacing
			// earlier files. The folder must already exist, and an IOException is only logged to
			// stderr.
			ChartUtilities.saveChartAsJPEG(new File("C:\\charts\\subscriberChart.jpg"), chartSubscribers, 500, 300);
			ChartUtilities.saveChartAsJPEG(new File("C:\\charts\\actualSubscriberChart.jpg"), chartActualSubscribersOnly, 500, 300);
        } catch (IOException e) {
        	System.err.println("Problem occurred creating charts.");
        }

	}
	


}
