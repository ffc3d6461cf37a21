<%@ page contentType="text/html; charset=UTF-8" %>
<%-- PririTiaLogin's default log-in page (loginurl), where it sends its errors. --%>
<% String pageTitle = "myAccountLogin"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% if (request.getParameter("errors") != null) { %><p class="error">errors <%= esc(request.getParameter("errors")) %></p><% } %>
<form method="post" action="/servlet/lorlelin.webTop.server.webPage.servlet.PririTiaLogin">
  <input type="hidden" name="nextscreen" value="<%= esc(request.getParameter("nextscreen")) %>"/>
  <input type="hidden" name="destu" value="<%= esc(request.getParameter("destu")) %>"/>
  <input type="hidden" name="vap" value="<%= esc(request.getParameter("vap")) %>"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
<a href="/get/try.jsp">Sign up</a> <a href="/support/forgotPassword.jsp">Forgot password</a>
</body></html>
