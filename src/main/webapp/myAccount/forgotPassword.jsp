<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/forgotPassword (a mailed link that is no longer good); the request goes to
     PririTiaForgotPassword, which answers on /support/forgotPassword.jsp. --%>
<% String pageTitle = "forgotPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="/servlet/lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword">
  <input type="hidden" name="myAccount" value="Y"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <input type="submit" name="send" value="send"/>
</form>
</body></html>
