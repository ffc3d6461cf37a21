<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/invitationTry. --%>
<% String pageTitle = "invitationSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
