<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/subscriberChart, which draws the subscriber charts again (SubscriberChartAction.createCharts
     writes them to the chart folder the code names). --%>
<% String pageTitle = "subscriberChart"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="get" action="<%= request.getContextPath() %>/miaat/subscriberChart.do">
  <input type="submit" name="redraw" value="redraw"/>
</form>
<a href="<%= request.getContextPath() %>/miaat/miaat.do">miaat</a>
</body></html>
