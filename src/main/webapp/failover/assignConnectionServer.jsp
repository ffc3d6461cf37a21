<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/assignConnectionServer. --%>
<% String pageTitle = "assignConnectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitAssignConnectionServer.do">
  <label>connectionServerId <input type="text" name="connectionServerId"/></label><br/>
  <label>macAddress <input type="text" name="macAddress"/></label><br/>
  <input type="submit" name="cancelFlag" value="cancelFlag"/>
  <input type="submit" name="proceedFlag" value="proceedFlag"/>
</form>
</body></html>
