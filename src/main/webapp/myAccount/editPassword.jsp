<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/editPassword. --%>
<% String pageTitle = "editPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/myAccount/submitEditPassword.do">
  <label>oldPassword <input type="password" name="oldPassword"/></label><br/>
  <label>newPassword <input type="password" name="newPassword"/></label><br/>
  <label>confirmPassword <input type="password" name="confirmPassword"/></label><br/>
  <input type="submit" name="change" value="change"/>
</form>
</body></html>
