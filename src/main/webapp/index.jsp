<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/try. --%>
<% String pageTitle = "index"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
