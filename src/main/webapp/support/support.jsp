<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/invitationTry, /get/submitInvitationSignup. --%>
<% String pageTitle = "support"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
