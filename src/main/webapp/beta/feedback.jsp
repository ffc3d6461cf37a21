<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /beta/login. --%>
<% String pageTitle = "feedback"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/beta/feedback.do">
  <label>email <input type="text" name="email"/></label><br/>
  <label>feedback <textarea name="feedback"></textarea></label><br/>
  <input type="submit" name="send" value="send"/>
</form>
</body></html>
