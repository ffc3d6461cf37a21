<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/awd4ncSignup. --%>
<% String pageTitle = "awd4ncSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% String pageID = "awd4nc", allianceID = "AWD4NC"; %>
<%@ include file="/WEB-INF/jspf/signupForm.jspf" %>
</body></html>
