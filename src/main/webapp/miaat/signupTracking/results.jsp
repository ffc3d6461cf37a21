<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/signupTrackingRefetchResults, /miaat/signupTrackingResort, /miaat/signupTrackingResults, /miaat/signupTrackingUpdate. --%>
<% String pageTitle = "results"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<a href="<%= request.getContextPath() %>/miaat/signupTrackingExport.do">Export CSV</a>
</body></html>
