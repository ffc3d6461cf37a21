<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where PririTiaForgotPassword answers (found=1 or errors). --%>
<% String pageTitle = "forgotPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% if (request.getParameter("found") != null) { %><p>found</p><% } %>
<% if (request.getParameter("errors") != null) { %><p class="error">errors <%= esc(request.getParameter("errors")) %></p><% } %>
<form method="post" action="/servlet/lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword">
  <label>username <input type="text" name="username"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <input type="submit" name="send" value="send"/>
</form>
</body></html>
