<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/connectionServer. --%>
<% String pageTitle = "connectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitConnectionServer.do">
  <label>connectionServerId <input type="text" name="connectionServerId"/></label><br/>
  <label>name <input type="text" name="name"/></label><br/>
  <label>ipAddress <input type="text" name="ipAddress"/></label><br/>
  <label>localIpAddress <input type="text" name="localIpAddress"/></label><br/>
  <label>port <input type="text" name="port"/></label><br/>
  <label>macAddress <input type="text" name="macAddress"/></label><br/>
  <label>maxPowerUnits <input type="text" name="maxPowerUnits"/></label><br/>
  <input type="submit" name="addFlag" value="addFlag"/>
  <input type="submit" name="startFlag" value="startFlag"/>
  <input type="submit" name="stopFlag" value="stopFlag"/>
  <input type="submit" name="assignFlag" value="assignFlag"/>
  <input type="submit" name="deleteFlag" value="deleteFlag"/>
  <input type="submit" name="submitFlag" value="submitFlag"/>
</form>
</body></html>
