package lorlelin.communication.oasis.ztest.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.communication.util.ResourceUtilities;

/**
 * Hands OasisPerfTestClient the parameters of a test: the file OasisTestParams_[testId].properties
 * in TESTRESULTSBASEDIR (connectionIds, packetSize, totalPackets, packetInterval, routesToTest),
 * sent as it is.
 */
public class OasisTestParamsServlet extends HttpServlet {

    private static final String TESTRESULTSBASEDIR = ResourceUtilities.getResourceString("oasisPerf", "TESTRESULTSBASEDIR");

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        String testId = request.getParameter("testId");
        if (testId == null || !testId.matches("\\w+")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "testId");
            return;
        }
        InputStream in;
        try {
            in = new FileInputStream(TESTRESULTSBASEDIR + "OasisTestParams_" + testId + ".properties");
        } catch (IOException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, testId);
            return;
        }
        response.setContentType("text/plain");
        OutputStream out = response.getOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
