<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/overview. --%>
<% String pageTitle = "overview"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
