<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/adminLogin, /miaat/adminLoginForm, /miaat/editAdminPassword, /miaat/messageInfo, /miaat/messageInfoExport, /miaat/publicTracking, /miaat/signupTracking, /miaat/signupTrackingExport, /miaat/signupTrackingRefetchResults, /miaat/signupTrackingResort, /miaat/signupTrackingResults, /miaat/signupTrackingUpdate, /miaat/submitMessageInfo, /miaat/subscriberChart. --%>
<% String pageTitle = "adminLogin"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/miaat/adminLogin.do">
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
</body></html>
