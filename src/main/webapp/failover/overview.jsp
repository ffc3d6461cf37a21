<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/overview. --%>
<% String pageTitle = "overview"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<a href="<%= request.getContextPath() %>/failover/listConnectionServers.do">listConnectionServers</a> <a href="<%= request.getContextPath() %>/failover/listDispatchers.do">listDispatchers</a> <a href="<%= request.getContextPath() %>/failover/listWorkers.do">listWorkers</a> <a href="<%= request.getContextPath() %>/failover/listFailureContacts.do">listFailureContacts</a> <a href="<%= request.getContextPath() %>/failover/listFailoverLog.do">listFailoverLog</a>
</body></html>
