<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/assignConnectionServer. --%>
<% String pageTitle = "assignConnectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
