<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/dispatcher. --%>
<% String pageTitle = "dispatcher"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
