/*
 * Collects a binary reply in memory, then sends it in one write with an octet-stream type and an
 * exact Content-Length. getDataOutputStream must be called before close, and calling it again
 * discards whatever was buffered.
 */
package lorlelin.util.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class ServletBinaryResponse {

  HttpServletResponse servletResponse;
  DataOutputStream dataOutputStream;
  ByteArrayOutputStream byteOutputStream;
  
  /** Creates a new instance of ServletBinaryResponse */
  public ServletBinaryResponse(HttpServletResponse servletResponse) {
    
    this.servletResponse=servletResponse;
  }
  
  public DataOutputStream getDataOutputStream() {
    byteOutputStream=new ByteArrayOutputStream();
    dataOutputStream=new DataOutputStream(byteOutputStream);
    return dataOutputStream;
  }
  
  public void close() {
    try {
      dataOutputStream.flush();
      byte buf[]=byteOutputStream.toByteArray();
      
      servletResponse.setContentType("application/octet-stream");
      // Called before the body is written, because headers must be set before output starts.
      lorlelin.servlet.util.RequestParams.setNoCaching(servletResponse);    
      // The length is exact because the whole body is buffered first.
      servletResponse.setContentLength(buf.length);
      
      ServletOutputStream servletOut=servletResponse.getOutputStream();
      servletOut.write(buf);
      servletOut.close();
    } catch (Exception e) {}
  }

}
