<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/failureContact. --%>
<% String pageTitle = "failureContact"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
