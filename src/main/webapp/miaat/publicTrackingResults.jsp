<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/submitPublicTracking. --%>
<% String pageTitle = "publicTrackingResults"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
