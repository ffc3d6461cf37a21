<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/publicTracking: the period and the public downloads and tracked sites to count
     (SubmitPublicTrackingAction; a checked type is sent as Y). --%>
<%@ page import="lorlelin.marketingSystem.c.w,java.util.Vector" %>
<% String pageTitle = "publicTracking"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% w tracking = (w) request.getAttribute("varPublicSiteTrackingBean");
	if (tracking == null) tracking = new w();
	String[] dateFields = { "startYear", "startMonth", "startDay", "startHour", "startMin", "endYear", "endMonth", "endDay", "endHour", "endMin" };
	int[] dateValues = { tracking.getStartYear(), tracking.getStartMonth(), tracking.getStartDay(), tracking.getStartHour(), tracking.getStartMin(),
		tracking.getEndYear(), tracking.getEndMonth(), tracking.getEndDay(), tracking.getEndHour(), tracking.getEndMin() };
	Vector types = new Vector();
	if (tracking.getPublicDownloads() != null) types.addAll(tracking.getPublicDownloads());
	if (tracking.getTrackedSites() != null) types.addAll(tracking.getTrackedSites()); %>
<form method="post" action="<%= request.getContextPath() %>/miaat/submitPublicTracking.do">
<% for (int i = 0; i < dateFields.length; i++) { %>
  <label><%= dateFields[i] %> <input type="text" name="<%= dateFields[i] %>" value="<%= dateValues[i] %>"/></label><br/>
<% } %>
<% for (int i = 0; i < types.size(); i++) { %>
  <label><%= esc(types.get(i)) %> <input type="checkbox" name="<%= esc(types.get(i)) %>" value="Y"/></label><br/>
<% } %>
  <input type="submit" name="submit" value="submit"/>
</form>
</body></html>
