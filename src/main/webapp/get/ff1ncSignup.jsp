<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/ff1ncSignup. --%>
<% String pageTitle = "ff1ncSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% String pageID = "", allianceID = ""; %>
<%@ include file="/WEB-INF/jspf/signupForm.jspf" %>
</body></html>
