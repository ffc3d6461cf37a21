<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/submitWorker, /failover/worker. --%>
<% String pageTitle = "confirmDeleteWorker"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitWorker.do">
  <label>macAddress <input type="text" name="macAddress"/></label><br/>
  <input type="submit" name="confirmDeleteFlag" value="confirmDeleteFlag"/>
</form>
</body></html>
