<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listDispatchers. --%>
<% String pageTitle = "dispatchers"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
