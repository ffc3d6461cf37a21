package lorlelin.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.SessionInfo;

public class ConvertText extends HttpServlet
{
    /**
     * Held by the servlet instance rather than per request, so every request sees the value left
     * by the most recent POST.
     */
    String currentText = "Test";
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        currentText = RequestParams.getParameterString("bleep", "No Input", request);
        // Math.min keeps substring in range: "ab" becomes "" instead of throwing, "abcXYZ" becomes
        // "XYZ", and the default "No Input" becomes "Input".
        currentText = currentText.substring(Math.min(3, currentText.length()));
        System.out.println ("Got it:" + currentText.length());
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        SessionInfo sessionInfo = new SessionInfo(request);
        sessionInfo.setLanguageIndex(1);

        //Setup response
        response.setContentType("text/html");
        RequestParams.setNoCaching(response);

        //Get output stream
        OutputStream os = response.getOutputStream();
        // Closing this PrintStream at the end of doGet also closes the response output stream
        // beneath it.
        PrintStream ps  = new PrintStream(os);

        //Send HTML page
        ps.print((new StringBuffer())
            .append("<html><title>Text Converter</title><body>") 
            .append("Enter Text to be converted to format for coding (keep the 3 characters in the front):<br>")
            .append("<form name=\"Convert\" action=\"/servlet/lorlelin.util.ConvertText\" method=\"post\"> ")
            .append("<input type=textbox name=\"bleep\" size=\"40\" value=\"")
            .append("&#21066;")
            .append("  \"> <input type=submit name=\"Submit\">")
            .append("</form><br>")
            .append("     Value: ").append(getBrowserCodeStr(currentText)).append("<br>")
            .append("<br>Java Value: ").append(getJavaCodeStr(currentText)).append("<br>")
            .append("<br>HTML Value: ").append(getBrowserCodeStr2(currentText)).append("<br>")
            .append("<body></html>").toString());
        ps.close();
    }

    String getJavaCodeStr (String textStr)
    {
        String codeStr = "";
        char c;
        int code;
        String hexStr;
        for (int i=0; i<textStr.length(); i++)
        {
            c = textStr.charAt(i);
            code = c;
            hexStr = Integer.toHexString(code);
            while (hexStr.length() < 4)
                hexStr = "0" + hexStr;
            codeStr = codeStr + "\\u" + hexStr;
        }
        return codeStr;
    }
    /**
     * Also per char, so a surrogate pair yields two references, each holding one surrogate's
     * value.
     */
    String getBrowserCodeStr (String textStr)
    {
        String codeStr = "";
        char c;
        int code;

        for (int i=0; i<textStr.length(); i++)
        {
            c = textStr.charAt(i);
            code = c;
            // Decimal reference, e.g. 'A' becomes "&#65;", which the browser renders as the
            // character itself.
            codeStr = codeStr + "&#" + code + ";";
        }
        return codeStr;
    }
    String getBrowserCodeStr2 (String textStr)
    {
        String codeStr = "";
        char c;
        int code;

        for (int i=0; i<textStr.length(); i++)
        {
            c = textStr.charAt(i);
            code = c;
            // The ampersand is escaped, so the page shows the literal text "&#65;" that can be
            // pasted into HTML source.
            codeStr = codeStr + "&amp;#" + code + ";";
        }
        return codeStr;
    }
}
