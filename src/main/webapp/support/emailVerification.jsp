<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /support/emailVerification. --%>
<% String pageTitle = "emailVerification"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
