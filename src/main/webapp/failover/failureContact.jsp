<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/failureContact. --%>
<% String pageTitle = "failureContact"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitFailureContact.do">
  <label>contactId <input type="text" name="contactId"/></label><br/>
  <label>firstName <input type="text" name="firstName"/></label><br/>
  <label>lastName <input type="text" name="lastName"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <label>enabled <input type="text" name="enabled"/></label><br/>
  <input type="submit" name="addFlag" value="addFlag"/>
  <input type="submit" name="deleteFlag" value="deleteFlag"/>
  <input type="submit" name="submitFlag" value="submitFlag"/>
</form>
</body></html>
