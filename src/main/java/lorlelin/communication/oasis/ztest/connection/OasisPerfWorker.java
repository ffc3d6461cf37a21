/*
 * Reads a client properties file once, then polls an HTTP servlet for the current test plan and
 * restarts the perf test client whenever the plan's timestamp is newer than the last one seen.
 * main passes the file to monitor, which loops forever. On each newer plan it kills any running
 * client through OasisPerfTestClient, then calls startPerfClient, which builds a Windows command
 * line and hands it to executeCommand. The only state carried between polls is lastTestDate, which
 * is local to monitor.
 */
package lorlelin.communication.oasis.ztest.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class OasisPerfWorker {

    /**
     * Appended directly to the paramsResultsURLBase property, so that base must end with a path
     * separator; testId is then added as a query parameter.
     */
    private static final String PARAM_SERVLET_PATH = "servlet/lorlelin.communication.oasis.ztest.connection.OasisTestParamsServlet";

    /**
     * Returns the started process, or null when Runtime.exec throws an IOException, which is only
     * printed; callers neither wait for the process nor read its output.
     */
    public static Process executeCommand(String command) {
        Process process = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return process;
    }

    public void monitor(File clientPropFile) {

        try {
            System.out.println("loading client properties file [" + clientPropFile.getName() + "]");
            Properties clientProps = new Properties();
            clientProps.load(new FileInputStream(clientPropFile));

            // Null until the first successful poll, so the first plan read always starts a client.
            Date lastTestDate = null;

            // Each pass either restarts the client and polls again at once, or sleeps 10 seconds;
            // failures inside a pass are reported and the loop continues, so monitor never returns
            // normally once the file has loaded.
            while(true) {
                try {
                    System.out.println("READING TEST PARAMETERS...");

                    // build params servlet url
                    String paramsResultsURLBase =  clientProps.getProperty("paramsResultsURLBase");
                    String testId = clientProps.getProperty("testId");
                    String testParamsURL = paramsResultsURLBase +
                            PARAM_SERVLET_PATH +
                            "?testId=" + testId;
                    System.out.println("---> test parameters URL = " + testParamsURL);

                    // create connection to servlet
                    URL paramUrl = new URL(testParamsURL);
                    HttpURLConnection paramUrlConn = (HttpURLConnection) paramUrl.openConnection();

                    // load test parameters
                    Properties testParamProps = new Properties();
                    testParamProps.load(paramUrlConn.getInputStream());
                    String timeStamp = testParamProps.getProperty("timeStamp");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    // timeStamp must follow the pattern above, with month first and a 24-hour
                    // clock; a malformed value raises a ParseException, which is handled by the
                    // generic catch below.
                    Date testPlanDate = simpleDateFormat.parse(timeStamp);

                    // close connection
                    paramUrlConn.disconnect();

                    // see if testDate is after last testDate
                    if(lastTestDate == null || testPlanDate.after(lastTestDate)) {
                        // set last timestamp of plan
                        lastTestDate = testPlanDate;

                        // kill test client, if it is currently running
                        if(OasisPerfTestClient.isPerfClientRunning()) {
                            OasisPerfTestClient.killPerfClient();
                        }

                        // start perf test client
                        startPerfClient(clientPropFile);
                    } else {
                        // sleep for a bit, then check again
                        Thread.sleep(10000);
                    }
                } catch(RuntimeException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    // could not connect or get data from servlet
                    System.err.println("Error in connection to Params servlet");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(FileNotFoundException e) {
            // These outer handlers are reached only when the properties file cannot be opened or
            // loaded, because the inner loop catches everything else.
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void startPerfClient(File clientPropFile) {
        // The properties file path is made absolute and quoted so the batch file receives it as
        // one argument; the batch file name itself is relative to the working directory.
        String command = "cmd /C start \"Oasis Perf Test Client\" Start_OasisTestClient.bat " +
                "\"" + clientPropFile.getAbsolutePath() + "\"";
        System.out.println("OasisPerfMonitor starting client...");
        executeCommand(command);
    }

    public static void main(String[] args) {
        // Without an argument, main returns without doing anything.
        if(args != null && args.length > 0) {
            try {
                File clientPropFile = new File(args[0]);
                OasisPerfWorker perfTestMonitor = new OasisPerfWorker();
                perfTestMonitor.monitor(clientPropFile);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
