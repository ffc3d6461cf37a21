<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listConnectionServers. --%>
<% String pageTitle = "connectionServers"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
