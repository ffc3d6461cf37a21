<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/editAdminPassword, /miaat/submitAdminPassword. --%>
<% String pageTitle = "editAdminPassword"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
