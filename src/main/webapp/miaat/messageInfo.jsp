<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/messageInfo. --%>
<% String pageTitle = "messageInfo"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
