<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/dispatcher. --%>
<% String pageTitle = "dispatcher"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitDispatcher.do">
  <label>macAddress <input type="text" name="macAddress"/></label><br/>
  <input type="submit" name="makeAuthorityFlag" value="makeAuthorityFlag"/>
</form>
</body></html>
