<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/publicTracking. --%>
<% String pageTitle = "publicTracking"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
