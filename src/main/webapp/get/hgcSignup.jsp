<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/hgcSignup. --%>
<% String pageTitle = "hgcSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
