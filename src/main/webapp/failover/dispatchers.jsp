<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listDispatchers. --%>
<% String pageTitle = "dispatchers"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="get" action="<%= request.getContextPath() %>/failover/dispatcher.do">
  <label>macAddress <input type="text" name="macAddress"/></label>
  <input type="submit" value="Show"/>
</form>
</body></html>
