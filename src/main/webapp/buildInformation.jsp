<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by lorlelin.communication.a.BuildInformationAction: the build and the client release file. --%>
<html><head><title>Build information</title></head><body>
<table>
<tr><td>Build</td><td><%= request.getAttribute("buildLabel") %></td></tr>
<tr><td>Built on</td><td><%= request.getAttribute("buildFormattedTimeStamp") %></td></tr>
<tr><td>Client release file</td><td><%= request.getAttribute("filePath") %></td></tr>
<tr><td>Last modified</td><td><%= request.getAttribute("fileLastModified") %></td></tr>
<tr><td>Length</td><td><%= request.getAttribute("fileLength") %></td></tr>
</table>
</body></html>
