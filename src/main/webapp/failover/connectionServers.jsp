<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listConnectionServers. --%>
<% String pageTitle = "connectionServers"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="get" action="<%= request.getContextPath() %>/failover/connectionServer.do">
  <label>connectionServerId <input type="text" name="connectionServerId"/></label>
  <input type="submit" value="Edit"/>
</form>
<a href="<%= request.getContextPath() %>/failover/connectionServer.do?actionFlag=add">Add a connection server</a>
</body></html>
