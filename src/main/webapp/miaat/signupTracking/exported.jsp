<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/signupTrackingExport. --%>
<% String pageTitle = "exported"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
