<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/billingInfo. --%>
<% String pageTitle = "billingInfo"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
