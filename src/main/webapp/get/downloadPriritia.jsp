<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where DownloadManager sends a download request (AllianceID, status). The link goes to
     DownloadChooser, which logs the download and sends the browser to the alliance's installer. --%>
<% String allianceID = request.getParameter("AllianceID"), status = request.getParameter("status");
   String link = request.getContextPath() + "/servlet/lorlelin.webTop.server.backend.DownloadChooser?aid="
       + java.net.URLEncoder.encode(allianceID == null ? "" : allianceID, "UTF-8")
       + (status == null ? "" : "&amp;status=" + java.net.URLEncoder.encode(status, "UTF-8")); %>
<html><head><title>Download</title></head><body>
<h1>Download</h1>
<p><a id="installer" href="<%= link %>">Download the installer</a></p>
</body></html>
