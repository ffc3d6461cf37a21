<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /beta/feedback, /beta/login, /beta/optOut. --%>
<% String pageTitle = "login"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/beta/login.do">
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <label>confirmEula <input type="text" name="confirmEula"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
</body></html>
