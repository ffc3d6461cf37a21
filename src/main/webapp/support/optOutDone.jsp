<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /support/submitEmailOptOut, /support/submitPaymentEmailOptOut, /support/submitPririTiaOptOut. --%>
<% String pageTitle = "optOutDone"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
