<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /pririTiaWeb/pririTiaWeb. --%>
<% String pageTitle = "noPririTia"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
