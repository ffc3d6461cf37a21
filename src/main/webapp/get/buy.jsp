<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/invitationTry, /get/submitInvitationSignup. --%>
<% String pageTitle = "buy"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
