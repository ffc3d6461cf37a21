<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where InvitationSystem sends an invalid invitation link and /pririTiaWeb/pririTiaWeb a logged-out
     account (p1); the log-in goes to /pririTiaWeb/login (PririTiaWebLoginAction). --%>
<% String pageTitle = "pririTiaWebLogin"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/pririTiaWeb/login.do">
  <input type="hidden" name="deviceItemID" value="<%= esc(request.getParameter("deviceItemID")) %>"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
<a href="<%= request.getContextPath() %>/get/signup.do">Sign up</a> <a href="<%= request.getContextPath() %>/myAccount/forgotPassword.jsp">Forgot password</a>
</body></html>
