<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listFailureContacts. --%>
<% String pageTitle = "failureContacts"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitFailureContact.do">
  <label>name <input type="text" name="name"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <label>phone <input type="text" name="phone"/></label><br/>
  <input type="submit" name="addFlag" value="addFlag"/>
</form>
</body></html>
