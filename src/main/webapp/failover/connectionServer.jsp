<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/connectionServer. --%>
<% String pageTitle = "connectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
