<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/listWorkers. --%>
<% String pageTitle = "workers"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="get" action="<%= request.getContextPath() %>/failover/worker.do">
  <label>macAddress <input type="text" name="macAddress"/></label>
  <input type="submit" value="Show"/>
</form>
<form method="post" action="<%= request.getContextPath() %>/failover/submitWorker.do">
  <label>macAddress <input type="text" name="macAddress"/></label><br/>
  <label>ipAddress <input type="text" name="ipAddress"/></label><br/>
  <label>hostName <input type="text" name="hostName"/></label><br/>
  <label>maxPowerUnits <input type="text" name="maxPowerUnits"/></label><br/>
  <input type="submit" name="submitFlag" value="submitFlag"/>
</form>
</body></html>
