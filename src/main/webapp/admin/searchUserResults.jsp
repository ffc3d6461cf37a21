<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /admin/searchUser. --%>
<% String pageTitle = "searchUserResults"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
</body></html>
