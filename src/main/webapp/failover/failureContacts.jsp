<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listFailureContacts. --%>
<% String pageTitle = "failureContacts"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="get" action="<%= request.getContextPath() %>/failover/failureContact.do">
  <label>contactId <input type="text" name="contactId"/></label>
  <input type="submit" value="Edit"/>
</form>
<a href="<%= request.getContextPath() %>/failover/failureContact.do?actionFlag=add">Add a contact</a>
</body></html>
