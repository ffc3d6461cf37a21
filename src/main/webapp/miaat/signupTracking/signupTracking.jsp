<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/signupTracking. --%>
<% String pageTitle = "signupTracking"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/miaat/signupTrackingSearch.do">
  <label>startYear1 <input type="text" name="startYear1"/></label><br/>
  <label>startMonth1 <input type="text" name="startMonth1"/></label><br/>
  <label>startDay1 <input type="text" name="startDay1"/></label><br/>
  <label>endYear1 <input type="text" name="endYear1"/></label><br/>
  <label>endMonth1 <input type="text" name="endMonth1"/></label><br/>
  <label>endDay1 <input type="text" name="endDay1"/></label><br/>
  <input type="submit" name="search" value="search"/>
</form>
</body></html>
