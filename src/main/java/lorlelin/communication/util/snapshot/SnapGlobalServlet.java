/*
 * Servlet that keeps the most recently uploaded image in memory and serves it back. A POST body
 * holds an int source ID, an int byte count and then that many bytes. doPost stores the bytes in
 * snapShot, records the header in debugMessage and answers with the count as one 4-byte int. A GET
 * returns those bytes as a JPEG, or an HTML notice with the last debugMessage if nothing has been
 * posted. State lives in instance fields, so every request handled by this servlet instance sees
 * the latest upload.
 */
package lorlelin.communication.util.snapshot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple servlet that will handle displaying the most recently posted snapshot
 */
public class SnapGlobalServlet extends HttpServlet
{
  private static String serverName;

  private static int[] port = new int[3];

  private static int userID;

  private static int groupID;

  private String debugMessage = "";

  public final static int SERVLET_SNAPSHOT_COMPONENT_ID = 1008;

  public byte[] snapShot = null;

  public void init(ServletConfig cfg) throws ServletException
  {
    super.init(cfg);
  }

  public void doGet(HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      long startTime = System.currentTimeMillis();

      if (snapShot != null)
      {
        displaySnapShot(response, snapShot);
      }
      else
      {
        displayMessage(response, "Sorry, snap shot can not be displayed at this time. " + debugMessage );
      }
    }
    catch (Exception e)
    {
      System.out.println("Error in getting capture data: " + e);
      displayMessage(response,"Sorry, snap shot can not be displayed at this time.");
    }
  }

  public void doPost( HttpServletRequest request, HttpServletResponse resp )
    throws ServletException, IOException
  {
    DataInputStream in = new DataInputStream( request.getInputStream() );
    // Each readInt throws EOFException if the body is shorter than the 8-byte header; that
    // exception propagates to the container.
    int sourceID = in.readInt();
    int byteCount = in.readInt();
    debugMessage = "SourceID: " + sourceID + "   " + "Bytes:" + byteCount;

    byte[] imageBuffer = readBytes(in, byteCount);
    // The whole array reference is replaced, so a GET streams either the old or the new image,
    // never a mix.
    snapShot = imageBuffer;

	resp.setContentType("text/html");
    // Matches the single int written below.
    resp.setContentLength(4);
    ServletOutputStream servletOut = resp.getOutputStream();
	DataOutputStream tempData = new DataOutputStream(servletOut);
    tempData.writeInt(byteCount);
    // Each flush and close sits in its own try so one failure does not skip the rest.
    try{
        tempData.flush();
    }catch(Exception ignored){}
    try{
        servletOut.flush();
    }catch(Exception ignored){}
    try{
        tempData.close();
    }catch(Exception ignored){}
    try{
        servletOut.close();
    }catch(Exception ignored){}
    try{
        in.close();
    }catch(Exception ignored){}
  }

  private static byte[] readBytes(DataInputStream in, int count) throws IOException
  {
    if (count < 0)
    {
      throw new IOException("Invalid byte count: " + count);
    }
    // Capacity is capped at 8192 so an inflated count does not preallocate; 20000 bytes arrive in
    // reads of at most 8192, 8192 and 3616.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(count, 8192));
    byte[] chunk = new byte[8192];
    int remaining = count;
    while (remaining > 0)
    {
      int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (read < 0)
      {
        throw new EOFException();
      }
      buffer.write(chunk, 0, read);
      remaining -= read;
    }
    return buffer.toByteArray();
  }

  private void displayMessage(HttpServletResponse response, String status)
    throws ServletException, IOException
  {
    response.setContentType("text/html");
    PrintWriter out = new PrintWriter(response.getOutputStream());

    out.println("<html>");
    out.println("<head>");
    out.println("<META http-equiv=\"Pragma\" content=\"no-cache\">");
    out.println("<meta http-equiv=Content-Type content=text/html; charset=iso-8859-1>");
    out.println("<title>Test</title>");
    out.println("</head>");
    out.println("<body>");
    out.println("<br><font size=+2>" + status + "</font><br>");
    // Closing the writer flushes the buffered HTML to the response.
    out.close();
  }

  private void displaySnapShot(HttpServletResponse response, byte[] snapShot) throws ServletException, IOException {
      response.setContentType("image/jpeg");
      // The exact length lets the client know where the image ends.
      response.setContentLength(snapShot.length);
      ServletOutputStream out = response.getOutputStream();
      out.write(snapShot,0,snapShot.length);
      out.flush();
      out.close();
  }
}
