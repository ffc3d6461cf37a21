<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listFailoverLog. --%>
<% String pageTitle = "failoverLog"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
