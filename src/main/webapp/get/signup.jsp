<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/signup. --%>
<% String pageTitle = "signup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/get/submitSignup.do">
  <label>username <input type="text" name="username"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <label>confirmEmail <input type="text" name="confirmEmail"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <label>confirmPassword <input type="password" name="confirmPassword"/></label><br/>
  <label>firstname <input type="text" name="firstname"/></label><br/>
  <label>lastname <input type="text" name="lastname"/></label><br/>
  <input type="hidden" name="allowEmails" value="Y"/>
  <input type="submit" name="signup" value="signup"/>
</form>
</body></html>
