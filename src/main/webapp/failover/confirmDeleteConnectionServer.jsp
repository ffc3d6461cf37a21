<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/connectionServer, /failover/submitConnectionServer. --%>
<% String pageTitle = "confirmDeleteConnectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
