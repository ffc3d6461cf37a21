<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/forgotPassword (the mailed link, its temporary password good): the new password,
     which SubmitResetPasswordAction stores. --%>
<% String pageTitle = "forgotPasswordSent"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/myAccount/submitResetPassword.do">
  <label>newPassword <input type="password" name="newPassword"/></label><br/>
  <label>confirmPassword <input type="password" name="confirmPassword"/></label><br/>
  <input type="submit" name="reset" value="reset"/>
</form>
</body></html>
