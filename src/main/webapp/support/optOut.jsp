<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /support/optOut. --%>
<% String pageTitle = "optOut"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/support/submitEmailOptOut.do">
  <label>userItemID <input type="text" name="userItemID"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <input type="submit" name="optOut" value="optOut"/>
</form>
</body></html>
