<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/betaSignup. --%>
<% String pageTitle = "betaSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% String pageID = "", allianceID = ""; %>
<%@ include file="/WEB-INF/jspf/signupForm.jspf" %>
</body></html>
