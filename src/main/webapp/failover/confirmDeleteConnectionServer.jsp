<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/connectionServer, /failover/submitConnectionServer. --%>
<% String pageTitle = "confirmDeleteConnectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitConnectionServer.do">
  <label>connectionServerId <input type="text" name="connectionServerId"/></label><br/>
  <input type="submit" name="confirmDeleteFlag" value="confirmDeleteFlag"/>
</form>
</body></html>
