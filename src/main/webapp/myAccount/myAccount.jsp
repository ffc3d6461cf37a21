<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/myAccount. --%>
<% String pageTitle = "myAccount"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<a href="<%= request.getContextPath() %>/myAccount/editPassword.do">Change password</a> <a href="<%= request.getContextPath() %>/myAccount/editProfile.do">Profile</a> <a href="<%= request.getContextPath() %>/myAccount/logout.do">Log out</a>
</body></html>
