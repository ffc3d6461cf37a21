/*
 * Struts action that collects build and release details for a display page. It reads the build
 * label and raw build timestamp from the "BuildInformation" resources and reformats the timestamp.
 * It asks ReleaseMonitor for the path, last-modified time and data length of the "PririTiaClient"
 * release. It then stores all five values as request attributes and forwards to "success".
 */
package lorlelin.communication.a;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.resilientefforts.datastructures.numeric.DateTime;
import com.priritia.util.ResourceUtilities;

import lorlelin.webTop.server.backend.ReleaseMonitor;

public class BuildInformationAction extends Action {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
        throws Exception
    {
        String displayDateFormat = "MM/dd/yyyy HH:mm:ss";
        String buildLabel = ResourceUtilities.getResourceString("BuildInformation", "label");

        String buildTimeStampStr = ResourceUtilities.getResourceString("BuildInformation", "cctimestamp");
        // The stored timestamp must be a 14-digit yyyyMMddHHmmss value; it is re-rendered with the
        // same display pattern as the file time, so both appear alike on the page.
        DateTime buildTimeStamp = new DateTime(buildTimeStampStr,
                                               "yyyyMMddHHmmss");
        String buildFormattedTimeStamp = buildTimeStamp.getFormattedDateCustom(displayDateFormat);

        String filePath = ReleaseMonitor.getFilePath("PririTiaClient");
        // The result of getLastModified is wrapped in a Date, so it is treated as epoch
        // milliseconds.
        String fileLastModified = DateTime.convertDateToString((new Date(ReleaseMonitor.getLastModified("PririTiaClient"))),
                                                                         displayDateFormat);
        String fileLength = String.valueOf(ReleaseMonitor.getReleaseDataLength("PririTiaClient"));

        request.setAttribute("buildLabel", buildLabel);
        request.setAttribute("buildFormattedTimeStamp", buildFormattedTimeStamp);
        request.setAttribute("filePath", filePath);
        request.setAttribute("fileLastModified", fileLastModified);
        request.setAttribute("fileLength", fileLength);

        return mapping.findForward("success");
    }
}
