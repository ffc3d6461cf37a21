<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/submitInvitationSignup. --%>
<% String pageTitle = "warning"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
