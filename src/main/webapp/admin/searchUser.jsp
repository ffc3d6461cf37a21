<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /admin/searchUserForm. --%>
<% String pageTitle = "searchUser"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
