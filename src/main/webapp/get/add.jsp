<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where SessionManager sends logged-out users (nextscreen) and LoginForm a refused log-in
     (loginError, page ID 3); the log-in goes to PririTiaLogin, which sends its errors back here. --%>
<% String pageTitle = "add"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% if (request.getParameter("loginError") != null || request.getParameter("errors") != null) { %>
<p class="error">errors <%= esc(request.getParameter("errors") != null ? request.getParameter("errors") : request.getParameter("loginError")) %></p>
<% } %>
<form method="post" action="/servlet/lorlelin.webTop.server.webPage.servlet.PririTiaLogin">
  <input type="hidden" name="loginurl" value="get/add.jsp"/>
  <input type="hidden" name="nextscreen" value="<%= esc(request.getParameter("nextscreen")) %>"/>
  <input type="hidden" name="destu" value="<%= esc(request.getParameter("destu")) %>"/>
  <input type="hidden" name="vap" value="<%= esc(request.getParameter("vap")) %>"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
<a href="/get/try.jsp">Sign up</a> <a href="/get/forgotPassword.jsp">Forgot password</a>
</body></html>
