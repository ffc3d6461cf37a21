<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/forgotPassword. --%>
<% String pageTitle = "forgotPasswordSent"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
