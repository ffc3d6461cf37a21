<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/editAdminPassword, /miaat/messageInfo, /miaat/messageInfoExport, /miaat/publicTracking, /miaat/signupTracking, /miaat/signupTrackingExport, /miaat/signupTrackingRefetchResults, /miaat/signupTrackingResort, /miaat/signupTrackingResults, /miaat/signupTrackingUpdate, /miaat/submitMessageInfo, /miaat/subscriberChart. --%>
<% String pageTitle = "nonadmin"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
