<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/resetPasswordForm. --%>
<% String pageTitle = "resetPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/myAccount/submitResetPassword.do">
  <label>newPassword <input type="password" name="newPassword"/></label><br/>
  <label>confirmPassword <input type="password" name="confirmPassword"/></label><br/>
  <input type="submit" name="reset" value="reset"/>
</form>
</body></html>
