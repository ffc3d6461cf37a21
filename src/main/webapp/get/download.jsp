<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/submitSignup, /get/try. --%>
<% String pageTitle = "download"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
