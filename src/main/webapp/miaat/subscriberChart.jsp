<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/subscriberChart. --%>
<% String pageTitle = "subscriberChart"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
