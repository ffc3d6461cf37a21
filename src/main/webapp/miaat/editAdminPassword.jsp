<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/editAdminPassword, /miaat/submitAdminPassword. --%>
<% String pageTitle = "editAdminPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/miaat/submitAdminPassword.do">
  <label>adminPassword <input type="password" name="adminPassword"/></label><br/>
  <label>newAdminPassword <input type="password" name="newAdminPassword"/></label><br/>
  <label>confirmAdminPassword <input type="password" name="confirmAdminPassword"/></label><br/>
  <input type="submit" name="submit" value="submit"/>
</form>
</body></html>
