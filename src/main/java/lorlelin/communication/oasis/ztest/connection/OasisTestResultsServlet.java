/*
 * Receives an XML-encoded ConnectionTestResult in the request body, decodes it, and appends one
 * comma-separated row of its counts and averages to a results file in the configured directory.
 * The bean's intermediate flag picks the file, so interim and final rows never share a file.
 * doPost forwards to doGet, and nothing is written to the response.
 */
package lorlelin.communication.oasis.ztest.connection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.util.ResourceUtilities;

public class OasisTestResultsServlet extends HttpServlet {

    /**
     * Loaded once from the oasisPerf resource and concatenated with the file name, so it must end
     * with a path separator.
     */
    private static final String TESTRESULTSBASEDIR = ResourceUtilities.getResourceString("oasisPerf", "TESTRESULTSBASEDIR");

    public void doPost(HttpServletRequest request, 
                       HttpServletResponse response) 
    throws ServletException, IOException {
        this.doGet(request, response);
    }

    public void doGet(HttpServletRequest request, 
                      HttpServletResponse response) 
    throws ServletException, IOException {
        System.out.println("---> in OasisTestResultsServlet::doGet()");

        // read in the xml results, as 1 string
        ServletInputStream requestIn = request.getInputStream();
        // The body is decoded with the platform default charset, because no charset is passed.
        InputStreamReader requestReader = new InputStreamReader(requestIn);
        int bytesRead = 0;
        char buffer[] = new char[1024];
        StringBuffer resultsBuffer = new StringBuffer();
        // Collects the full body before decoding, since decodeXML needs the complete document as
        // one string.
        while((bytesRead = requestReader.read(buffer, 0, buffer.length)) != -1) {
            resultsBuffer.append(buffer, 0, bytesRead);
        }
        // The cast requires decodeXML to return a ConnectionTestResult; any other type makes doGet
        // throw a ClassCastException before anything is written.
        ConnectionTestResult resultsBean = (ConnectionTestResult) ConnectionTestResult.decodeXML(resultsBuffer.toString());
        requestIn.close();
        System.out.println("resultsBean = " + resultsBean);

        // write the results to the results file with timestamp
        String resultsFileName;
        // Interim rows go to OasisTestIntermediateResults.txt and final rows to
        // OasisTestResults.txt.
        if(resultsBean.isIntermediateResults()) {
            resultsFileName = "OasisTestIntermediateResults.txt";
        } else {
            resultsFileName = "OasisTestResults.txt";
        }
        // Append mode keeps every earlier row; each request adds exactly one line.
        FileOutputStream resultOut = new FileOutputStream(TESTRESULTSBASEDIR + resultsFileName, true);
        OutputStreamWriter resultWriter = new OutputStreamWriter(resultOut);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateTimeStr = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        // Columns, in order: timestamp, test id, source and destination connection ids, total
        // packets, cs failure and success packets, Oasis failure and success packets, packet size,
        // cs average RTT and throughput, then Oasis average RTT and throughput. That is fourteen
        // fields, ended with CRLF.
        resultWriter.write(dateTimeStr); resultWriter.write(",");
        resultWriter.write(resultsBean.getTestId()); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getSrcConnId())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getDestConnId())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getTotalPackets())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getCsFailurePackets())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getCsSuccessPackets())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getOasisFailurePackets())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getOasisSuccessPackets())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getPacketSize())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getCsAvgRTT())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getCsAvgThroughput())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getOasisAvgRTT())); resultWriter.write(",");
        resultWriter.write(String.valueOf(resultsBean.getOasisAvgThroughput()));
        resultWriter.write("\r\n");
        // Flushing and closing the writer also closes the file stream, so the row is on disk
        // before the request ends.
        resultWriter.flush();
        resultWriter.close();
    }
}
