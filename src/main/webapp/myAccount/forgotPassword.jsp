<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/forgotPassword. --%>
<% String pageTitle = "forgotPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/myAccount/forgotPassword.do">
  <label>email <input type="text" name="email"/></label><br/>
  <input type="submit" name="send" value="send"/>
</form>
</body></html>
