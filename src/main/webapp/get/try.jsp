<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The sign-up form of PririTiaSignup, which sends its errors back here (request attribute errors). --%>
<% String pageTitle = "try"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% if (request.getAttribute("errors") != null) { %><p class="error">errors <%= esc(request.getAttribute("errors")) %></p><% } %>
<form method="post" action="/servlet/lorlelin.webTop.server.webPage.servlet.PririTiaSignup">
  <input type="hidden" name="AllianceID" value="<%= esc(request.getParameter("AllianceID")) %>"/>
  <input type="hidden" name="page_id" value="<%= esc(request.getParameter("page_id")) %>"/>
  <label>username <input type="text" name="username" value="<%= esc(request.getParameter("username")) %>"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <label>confirm <input type="password" name="confirm"/></label><br/>
  <label>first <input type="text" name="first" value="<%= esc(request.getParameter("first")) %>"/></label><br/>
  <label>last <input type="text" name="last" value="<%= esc(request.getParameter("last")) %>"/></label><br/>
  <label>email <input type="text" name="email" value="<%= esc(request.getParameter("email")) %>"/></label><br/>
  <label>confirm_email <input type="text" name="confirm_email" value="<%= esc(request.getParameter("confirm_email")) %>"/></label><br/>
  <label>allow_emails <input type="checkbox" name="allow_emails" value="Y"/></label><br/>
  <input type="submit" name="signup" value="signup"/>
</form>
</body></html>
