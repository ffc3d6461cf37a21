/*
 * Sends the signup tracking results cached in the session as a semicolon-separated download.
 * execute checks three things in order: that the user is logged in, that the user has admin or
 * view-only admin status, and that an admin session flag is still set. It forwards to
 * "notloggedin", "nonadmin" or "timeout" at the first check that fails. It then passes the
 * SearchResults bean stored under "SignupTrackingResultsBean" to exportToCSV, which builds the
 * whole file in memory and writes it to the response.
 */
package lorlelin.marketingSystem.a;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.marketingSystem.c.RowData;
import lorlelin.marketingSystem.c.SearchResults;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class SignupTrackingExportAction extends Action {
	public static final String EXPORT_FILENAME = "SignupTrackingResults_";

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SessionManager mgr = new SessionManager(request);
		int userItemID = mgr.getUserItemID();
		// The status is looked up from the session's user item id before the login check runs.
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
		
		
		System.out.println("***Export Action get results bean from session***");
		SearchResults resultsBean = (SearchResults)mgr.getSessionObject("SignupTrackingResultsBean");
		exportToCSV(resultsBean,response);
		
		return mapping.findForward("success");
	}
	
	/**
	 * Any failure is caught and only printed, including a null results bean. In that case nothing
	 * is written and execute still forwards to "success".
	 */
	public void exportToCSV(SearchResults resultsBean, HttpServletResponse response) {
		try {
			System.out.println("***Export data***");
			
			ArrayList dataToExport = resultsBean.getSearchResultsAll();			
			// The file is fully buffered so that its byte length is known when Content-Length is
			// set.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			String fileName = EXPORT_FILENAME + getFileNameExtension();
			System.out.println("***filename: "+fileName);

			PrintWriter pw = new PrintWriter(outputStream);
			ArrayList headers = resultsBean.getDisplayedFieldNames();
			ArrayList displayFieldIDs = resultsBean.getDisplayedFieldIDs();
			// The header row lists every displayed field name joined with ";", with no quoting or
			// escaping.
			String header = "";
			for (int i=0; i<headers.size(); i++) {
				header = (String)headers.get(i);
				if (i!=0) {
					pw.write(";");
				}
				pw.write(header);
			}
			pw.println();
			
			RowData rowData = null;
			int fieldID = -1;
			String element = "";
			// A null result list produces a file that holds only the header row.
			for (int i=0; dataToExport != null && i < dataToExport.size(); i++) {
				rowData = (RowData)dataToExport.get(i);
				element = "";
				fieldID = -1;
				// Data columns start at index 1 of the displayed field ids, so the id at index 0
				// is never written. The ";" separator goes before every column after the first one
				// written. A null field value is written as an empty string.
				for (int j=1; j < displayFieldIDs.size(); j++) {
					element = "";
					fieldID = ((Integer)displayFieldIDs.get(j)).intValue();
					if (rowData.getField(fieldID) != null) {
						element = rowData.getField(fieldID);
					}
					if (j != 1) {
						pw.write(";");
					}
					pw.write(element);
				}
				pw.println();
			}
			
			System.out.println("***before output flush***");
			pw.flush();
			
			byte[] resultBytes = outputStream.toByteArray();
			// The attachment disposition and the download content type make the browser save the
			// bytes under fileName.
			response.setContentType("application/x-download");
			response.setHeader("Content-Disposition","attachment; filename=" + fileName);
			ServletOutputStream servletOutputStream = response.getOutputStream();
			response.setContentLength(resultBytes.length);
			servletOutputStream.write(resultBytes);// Writing output bytes
			servletOutputStream.flush();
		} catch (Throwable t) {
			t.printStackTrace();
		}	
	}
	

	// Builds "MMddyyyy.csv" from the current PST date
	public static String getFileNameExtension() {
		// The month field gets 1 added, and both month and day are padded to two digits. For
		// example, a month field of 2 and a day of 7 give "03" and "07". The year and ".csv"
		// follow.
		long time = System.currentTimeMillis();
		int month = SimpleDateFunctions.getField(time, "PST", 2) + 1;
		int day = SimpleDateFunctions.getField(time, "PST", 5);
		int year = SimpleDateFunctions.getField(time, "PST", 1);
		String fileName = "";
		fileName += (month < 10) ? ("0" + month) : String.valueOf(month);
		fileName += (day < 10) ? ("0" + day) : String.valueOf(day);
		fileName += year;
		fileName += ".csv";
		
		return fileName;
	}


	
	
}
