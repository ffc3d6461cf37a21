<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /beta/login. --%>
<% String pageTitle = "feedback"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
