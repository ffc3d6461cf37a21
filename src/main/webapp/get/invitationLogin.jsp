<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/invitationOldAccountLogin. --%>
<% String pageTitle = "invitationLogin"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
