/*
 * Answers GET and POST alike with one text line: the contents of myIP.txt read from the C: drive
 * root through BatchProcessor.readFile, then a per-session counter. The counter is kept in the
 * session under WHO_AM_I_COUNTER, starts from the default 0, and is incremented and stored back
 * before the line is written, so the first request in a session shows 1.
 */
package lorlelin.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.allianceManagement.BatchProcessor;
import lorlelin.webTop.server.webPage.SessionManager;

public class WhoAmIServlet extends HttpServlet {

    public static final String FILE_NAME = "myIP.txt";

    public WhoAmIServlet() {
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet( request, response);
    }

    public void doGet( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        System.out.println( "***Enter WhoAmIServlet.java***");
        String myIP = BatchProcessor.readFile( new File( "C:\\" + FILE_NAME));
        SessionManager mgr = new SessionManager( request);
        int counter = mgr.getSessionInt( "WHO_AM_I_COUNTER", 0);
        counter++;
        mgr.setSessionInt( "WHO_AM_I_COUNTER", counter);
        response.getOutputStream().println( "Who Am I: " + myIP + "  Counter: " + counter);
        
        
    }
}
