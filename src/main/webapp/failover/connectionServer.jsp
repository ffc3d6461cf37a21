<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /failover/connectionServer: the server's fields, and whether it runs (updating), which
     EditConnectionServerAction reads to send Start or Stop. --%>
<% String pageTitle = "connectionServer"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% lorlelin.beans.ConnectionServerBean cs = (lorlelin.beans.ConnectionServerBean) request.getAttribute("varConnectionServerBean");
	if (cs == null) cs = new lorlelin.beans.ConnectionServerBean(); %>
<form method="post" action="<%= request.getContextPath() %>/failover/submitConnectionServer.do">
  <input type="hidden" name="updating" value="<%= cs.isUpdating() %>"/>
  <label>connectionServerId <input type="text" name="connectionServerId" value="<%= esc(cs.getConnectionServerId()) %>"/></label><br/>
  <label>name <input type="text" name="name" value="<%= esc(cs.getName()) %>"/></label><br/>
  <label>ipAddress <input type="text" name="ipAddress" value="<%= esc(cs.getIpAddress()) %>"/></label><br/>
  <label>localIpAddress <input type="text" name="localIpAddress" value="<%= esc(cs.getLocalIpAddress()) %>"/></label><br/>
  <label>port <input type="text" name="port" value="<%= esc(cs.getPort()) %>"/></label><br/>
  <label>macAddress <input type="text" name="macAddress" value="<%= esc(cs.getMacAddress()) %>"/></label><br/>
  <label>maxPowerUnits <input type="text" name="maxPowerUnits" value="<%= esc(cs.getMaxPowerUnits()) %>"/></label><br/>
  <label>operational <input type="text" name="operational" value="<%= cs.isOperational() %>"/></label><br/>
  <input type="submit" name="addFlag" value="addFlag"/>
  <input type="submit" name="startFlag" value="startFlag"/>
  <input type="submit" name="stopFlag" value="stopFlag"/>
  <input type="submit" name="assignFlag" value="assignFlag"/>
  <input type="submit" name="deleteFlag" value="deleteFlag"/>
  <input type="submit" name="submitFlag" value="submitFlag"/>
</form>
</body></html>
