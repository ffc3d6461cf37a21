<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /admin/editUser, /admin/searchUser, /admin/searchUserForm, /miaat/editAdminPassword, /miaat/logout, /miaat/messageInfo, /miaat/messageInfoExport, /miaat/publicTracking, /miaat/signupTracking, /miaat/signupTrackingExport, /miaat/signupTrackingRefetchResults, /miaat/signupTrackingResort, /miaat/signupTrackingResults, /miaat/signupTrackingUpdate, /miaat/submitMessageInfo, /miaat/subscriberChart, /myAccount/billingInfo, /myAccount/editPassword, /myAccount/editProfile, /myAccount/login, /myAccount/loginRequired, /myAccount/logout, /myAccount/myAccount, /pririTiaWeb/login, /pririTiaWeb/logout, /pririTiaWeb/pririTiaWeb. --%>
<% String pageTitle = "login"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/myAccount/login.do">
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
<a href="<%= request.getContextPath() %>/get/signup.do">Sign up</a> <a href="<%= request.getContextPath() %>/myAccount/forgotPassword.jsp">Forgot password</a>
</body></html>
