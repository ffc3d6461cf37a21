<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /admin/editUser, /admin/submitEditUser. --%>
<% String pageTitle = "editUser"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
