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

import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.marketingSystem.c.MessageDeliveryRow;
import lorlelin.marketingSystem.c.MessageSentCounts;
import lorlelin.marketingSystem.c.f;
import lorlelin.marketingSystem.c.MessageClickCounts;
import lorlelin.marketingSystem.c.UrlClickCounts;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.util.StringFunctions;

/**
 * Struts action that sends the message delivery results held in the session as a CSV file
 * download, one header row followed by one row per result.
 */
public class MessageDeliveryInfoExpToCSVAction extends Action {

	public static final String EXPORT_FILENAME = "MessageDeliveryInfo_";

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		System.out.println("***MessageDeliveryInfoExpToCSVAction***");

		SessionManager mgr = new SessionManager(request);
		int userItemID = mgr.getUserItemID();
		UserStatus status = UserItemQueries.getUserStatus(userItemID);

		// Checks run in this order: no login goes to "notloggedin", a user without either admin
		// status goes to "nonadmin", and a user whose admin session is not active goes to
		// "timeout".
		if (!mgr.getIsLoggedIn()) {
			System.out.println("***failed log in, forward to login***");
			return mapping.findForward("notloggedin");
		} else if (!status.hasAdminStatus() && !status.hasViewAOnlyAdminStatus()) {
			System.out.println("***not admin, forward to home***");
			return mapping.findForward("nonadmin");
		} else if (!mgr.getIsAdminLoggedIn() && !mgr.getIsViewOnlyAdminLoggedIn()) {
			System.out.println("***failed admin log in, forward to admin login***");
			return mapping.findForward("timeout");
		}

		// get results from bean in session
		System.out.println("***Export Action get results bean from session***");
		// The results bean must already be in the session under this key; the export reads its
		// rows and field selection from it.
		f deliveryInfoBean = (f) mgr.getSessionObject("MessageDeliveryInfoBean");
		// export the results to CSV
		exportToCSV(deliveryInfoBean, response);
		

		// The CSV has already been written to the response by this point; any failure inside
		// exportToCSV is only printed, so this forward is still returned.
		return mapping.findForward("success");
	}
	
	// adds the results to the response
	public void exportToCSV(f deliveryInfoBean, HttpServletResponse response) {
		try {
			System.out.println("***Export data***");

			// get the results to export
			ArrayList dataToExport = deliveryInfoBean.getMessageDeliveryInfoResults();

			// Create the byte array output stream and the printer
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			// filename
			String fileName = EXPORT_FILENAME + SignupTrackingExportAction.getFileNameExtension();
			System.out.println("***filename: " + fileName);

			// create a printer
			PrintWriter pw = new PrintWriter(outputStream);

			// get the display fields to display
			deliveryInfoBean.setAllDisplayedFieldIDs();
			ArrayList displayFieldIDs = deliveryInfoBean.getAllDisplayedFieldIDs();
			ArrayList selectedLocales = deliveryInfoBean.getSelectedLocales();
			int numSelectedLocaleDependentClicks = getNumLoclaeDependentClicks(displayFieldIDs);
			int totalAddedColumns = numSelectedLocaleDependentClicks * selectedLocales.size();

			// the headers of the columns are the field name and if it's a
			// 2dimenional array field it also has each locale name
			String header = "";
			int fieldID = -1;
			String locale = null;
			int localeIndex = -1;
			// Each field writes one column, and fields 4 to 15 add one column per selected locale
			// to its right. For example, fields [1, 4] with locales [a, b] give the header
			// "name1,name4,a,b".
			for (int columnIndex = 0; columnIndex < displayFieldIDs.size(); columnIndex++) {

				// get the fieldID
				fieldID = ((Integer) displayFieldIDs.get(columnIndex));

				header = ((String) f.fieldNamesLookup.get(new Integer(fieldID)));

				// if not the first column then add commma
				if (columnIndex != 0) {
					pw.write(",");
				}
				
				// write header
				pw.write(header);

				// does this column have subcolumns (i.e. is it a 2 dimensional array)
				// if yes then print for each selected locale to the right of this column
				if (getHasSubcolumns(fieldID)) {

					// this field has subcolumns, write a header for each selected locale
					for (int subColumnIndex = 0; subColumnIndex < selectedLocales.size(); subColumnIndex++) {
						// Locale subcolumns follow the order of selectedLocales, and the data rows
						// below use the same order so values line up with these headers.
						locale = (String) selectedLocales.get(subColumnIndex);						
						pw.write(","); 
						pw.write(locale);
					}
				}
			}

			// add the end of line
			pw.println();

			MessageDeliveryRow rowData = null;
			// populate the data
			for (int rowIndex = 0; (dataToExport != null)
					&& (rowIndex < dataToExport.size()); rowIndex++) {

				String element = "";

				rowData = ((MessageDeliveryRow) dataToExport.get(rowIndex));

				// for each field ID get the appropriate field to write to
				// the data file
				for (int fieldIndex = 0; fieldIndex < displayFieldIDs.size(); fieldIndex++) {

					// get the field ID to write from the field ID array
					fieldID = ((Integer) displayFieldIDs.get(fieldIndex));

					System.out.println("***fieldID: " + fieldID);

					// if not the first column then add commma
					if (fieldIndex != 0) {
						pw.write(",");
					}

					// write the content to the file
					// put empty if no field exists
					if (rowData.getField(fieldID) != null) {

						// handle the different classes for writing
						if (rowData.getField(fieldID) instanceof String) {
							element = (String) rowData.getField(fieldID);
							System.out.println("***field is a String element: " + element);
							pw.write(StringFunctions.toCsvField(element));
						} else if (rowData.getField(fieldID) instanceof UrlClickCounts) {
							element = String.valueOf(((UrlClickCounts) rowData.getField(fieldID)).getTotalClicks());
							pw.write(element);
							// write total clicks
							System.out.println("***field is a MarketingURLClicks total clicks: " + element);

							// Total first, then one value per selected locale in header order,
							// matching the subcolumns written for this field.
							for (int localeLoopIndex = 0; localeLoopIndex < selectedLocales.size(); localeLoopIndex++) {
								locale = (String) selectedLocales.get(localeLoopIndex);
								localeIndex = UrlClickCounts.getLocaleIndex(locale);
																
								// write the clicks for each locale
								pw.write(",");
								element = String.valueOf(((UrlClickCounts) rowData.getField(fieldID)).getLocaleClicks(locale));
								System.out.println("***locale: " + locale + " clicks: " + element);
								pw.write(element);
								
							}

						} else if (rowData.getField(fieldID) instanceof MessageSentCounts) {
							element = String.valueOf(((MessageSentCounts) rowData.getField(fieldID)).getTotalSentCount());
							pw.write(element);
							// write total sent
							System.out.println("***field is a MessageMemberSentCounts total sent: " + element);

							for (int localeLoopIndex = 0; localeLoopIndex < selectedLocales.size(); localeLoopIndex++) {
								locale = (String) selectedLocales.get(localeLoopIndex);
								localeIndex = UrlClickCounts.getLocaleIndex(locale);
								
								// write the counts for each locale
								pw.write(",");
								element = String.valueOf(((MessageSentCounts) rowData.getField(fieldID)).getLocaleCount(locale));
								System.out.println("***locale: " + locale + " count: " + element);								
								pw.write(element);
							}
						} else if (rowData.getField(fieldID) instanceof MessageClickCounts) {
							element = String.valueOf(((MessageClickCounts) rowData.getField(fieldID)).getTotalClickCounts());
							pw.write(element);
							// write total clicks
							System.out.println("***field is a MessageMemberClickCounts total clicks: " + element);

							for (int localeLoopIndex = 0; localeLoopIndex < selectedLocales.size(); localeLoopIndex++) {
								locale = (String) selectedLocales.get(localeLoopIndex);
								localeIndex = UrlClickCounts.getLocaleIndex(locale);
								
								// write the counts for each locale
								pw.write(",");
								element = String.valueOf(((MessageClickCounts) rowData.getField(fieldID)).getLocaleCount(locale));
								System.out.println("***locale: " + locale + " count: " + element);	
								pw.write(element);
							}
						} else if (rowData.getField(fieldID) instanceof lorlelin.marketingSystem.c.MessageClickRates) {
							element = String.valueOf(((lorlelin.marketingSystem.c.MessageClickRates) rowData.getField(fieldID)).getTotalClickRate());
							pw.write(element);
							// write total rate
							System.out.println("***field is a MessageMemberClickRates total rate: " + element);
	
							for (int localeLoopIndex = 0; localeLoopIndex < selectedLocales.size(); localeLoopIndex++) {
								locale = (String) selectedLocales.get(localeLoopIndex);
								localeIndex = UrlClickCounts.getLocaleIndex(locale);
								
								// write the rates for each locale
								pw.write(",");
								element = String.valueOf(((lorlelin.marketingSystem.c.MessageClickRates) rowData.getField(fieldID)).getLocaleRate(locale, true));
								System.out.println("***locale: " + locale + " click rate: " + element);	
								pw.write(element);
							}
						}
					} else if (getHasSubcolumns(fieldID)) {
						// keep the row aligned with the locale subcolumn headers
						for (int localeLoopIndex = 0; localeLoopIndex < selectedLocales.size(); localeLoopIndex++) {
							pw.write(",");
						}
					}
				}

				// add the end of line at the end of each row
				pw.println();
			}

			System.out.println("***before output flush***");
			// The PrintWriter buffers characters and encodes them with the platform default
			// charset. It must be flushed before toByteArray, or the tail of the file is missing.
			pw.flush();
			// Building the whole file in memory first lets the exact byte length be set as the
			// content length.
			byte[] resultBytes = outputStream.toByteArray();

			// set the content type to application/x-download
			response.setContentType("application/x-download");

			// pass the filename and set Content-Disposition as
			// "attachment;filename="
			response.setHeader("Content-Disposition", "attachment; filename="
					+ fileName);

			// send off the bytes in the output stream
			ServletOutputStream servletOutputStream = response.getOutputStream();

			// write to the repsonse stream
			response.setContentLength(resultBytes.length);
			// setContentLength is called before any body bytes are written, because headers can no
			// longer change once the response is committed.
			servletOutputStream.write(resultBytes);
			servletOutputStream.flush();
		} catch (Throwable t) {
			// Every error, including a missing session bean, is printed here and never rethrown.
			// The client may then get an empty or partly written file.
			t.printStackTrace();
		}
	}
		
	/**
	 * Counts the displayed fields whose IDs are in 4 to 15 inclusive. For example, IDs [2, 4, 15,
	 * 16] give 2.
	 */
	public int getNumLoclaeDependentClicks(ArrayList displayedFieldIDs){
		int fieldID = -1;
		int count = 0;
		for(int i = 0; i < displayedFieldIDs.size(); i++){
			
			fieldID = ((Integer)displayedFieldIDs.get(i)).intValue();
			
			// locale dependent clicks range from 4-15
			if((fieldID >= 4) && (fieldID <= 15)){				
				count++;
			}
		}
		
		return count;
	}
	/**
	 * If this field has a 2 dimensional array then it will need subcolumns for each locale
	 */
	public boolean getHasSubcolumns(int fieldID){
		boolean retVal = false;
		
		// locale dependent clicks range from 4-15
		if((fieldID >= 4) && (fieldID <= 15)){				
			retVal = true;
		}
		
		return retVal;
		
	}
	

}
