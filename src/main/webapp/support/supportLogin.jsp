<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The log-in of registered users' support (SupportLogin); SupportLogin sends a refused
     log-in back here with the count of errors. --%>
<html><head><title>Support login</title></head><body>
<h1>Support login</h1>
<% if (request.getParameter("errors") != null) { %>
<p id="errors">The username or password is not right (<%= StringEscapeUtils.escapeHtml(request.getParameter("errors")) %>).</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/servlet/lorlelin.webTop.server.support.SupportLogin">
  <input type="hidden" name="support_login" value="Y"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" value="login"/>
</form>
</body></html>
