/*
 * Handles a GET request whose "filename" parameter names a file, which is read from the root of
 * drive C with BatchProcessor.readFile. The text goes to BatchProcessor.report and then
 * processEmails, and every string of every returned row is written to the response on its own
 * line. An empty name, a name with a directory part, or a failed read produces a one-line error
 * message instead.
 */
package lorlelin.webTop.server.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;
import lorlelin.webTop.server.allianceManagement.BatchProcessor;

public class LoadMessageTexts extends HttpServlet {
	public static final String PARAM_FILE_NAME = "filename";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		System.out.println("***Entering LoadMessageTexts.doGet()***");
		
		// A missing parameter defaults to "", so an absent name and an empty name both take the
		// final else branch.
		String fileName = lorlelin.servlet.util.RequestParams.getParameterString(
				PARAM_FILE_NAME, "", request);
		
		if (!StringFunctions.isEmpty(fileName)) {
			
			System.out.println("***filename: " + fileName);
			// getName() keeps only the last path element, so the two match only for a bare name:
			// "a.csv" passes, while "sub\\a.csv" becomes "a.csv" and is rejected.
			if (!new File(fileName).getName().equals(fileName)) {
				response.getOutputStream().println("Error reading file! Check the filename you entered.");
				return;
			}
			String csvData = BatchProcessor.readFile(new File("C:\\"
					+ fileName));
			if (csvData == null)
			{
				response.getOutputStream().println("Error reading file! Check the filename you entered.");
				return;
			}
			else {
				BatchProcessor.report(csvData);
				
				Vector rowOutput = BatchProcessor.processEmails(csvData);
				StringVector columnOutput = null;
				if (rowOutput != null) {
					for (int i = 0; i < rowOutput.size(); i++) {
						columnOutput = (StringVector) rowOutput.elementAt(i);
	
						// The columns of all rows are written one per line, with nothing marking
						// where one row ends and the next begins.
						for (int j = 0; j < columnOutput.size(); j++) {
							response.getOutputStream().println(
									columnOutput.getString(j));
						}
					
	
					}
				} else
					response.getOutputStream().println(
							"Load message texts error: row output is null! Filename: C:\\"
									+ fileName);
			}
		} else {
			System.out.println("***file name is null***");
			response.getOutputStream()
					.println(
							"Load message texts error: please enter a file name to load, eg. ?filename=TestUTF_hk.csv");
		}
	}
}
