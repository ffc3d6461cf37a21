<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /beta/feedback. --%>
<% String pageTitle = "feedbackDone"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
