/*
 * Appends each line of a POST body to a fixed CSV file and replies with how many lines were
 * appended; GET does nothing. The class-level lock covers opening, writing and closing the file,
 * so concurrent posts in one JVM append whole bodies one after another.
 */
package lorlelin.webTop.server.reporting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadReceiptsParser extends HttpServlet {
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
	}
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		InputStreamReader inr = new InputStreamReader(request.getInputStream());
		LineNumberReader lnr = new LineNumberReader(inr);
		synchronized (DownloadReceiptsParser.class) {
		// The true argument opens the file in append mode, so earlier receipts are kept.
		OutputStream out = new FileOutputStream("C:\\AkamaiReports\\downloadReceipts.csv",true);
		PrintWriter pw = new PrintWriter(out);

		int lineCount=0;
		while(true){
			lineCount++;
			String lineStr = lnr.readLine();
			System.out.println("Receipts: line: "+lineStr);
			if (lineStr==null){
				pw.flush();
				pw.close();
				// the final read returned no line, so it is not counted
				response.getOutputStream().println("Number of lines written on file: "+(lineCount-1));
				return;
			}
			// readLine strips the line ending and println writes the platform separator, so line
			// endings in the file follow the server rather than the sender.
			pw.println(lineStr);
		}
		}
	}
}
