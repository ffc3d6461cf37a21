<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/messageInfoExport, /miaat/submitMessageInfo. --%>
<% String pageTitle = "messageInfoResults"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
