<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/signupTracking. --%>
<% String pageTitle = "signupTracking"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% lorlelin.marketingSystem.c.x st = (lorlelin.marketingSystem.c.x) request.getAttribute("varSignupTrackingBean"); %>
<form method="post" action="<%= request.getContextPath() %>/miaat/signupTrackingSearch.do">
  <label>startYear1 <input type="text" name="startYear1" value="<%= st == null ? "" : String.valueOf(st.getStartYear1()) %>"/></label>
  <label>startMonth1 <input type="text" name="startMonth1" value="<%= st == null ? "" : String.valueOf(st.getStartMonth1()) %>"/></label>
  <label>startDay1 <input type="text" name="startDay1" value="<%= st == null ? "" : String.valueOf(st.getStartDay1()) %>"/></label>
  <label>startHour1 <input type="text" name="startHour1" value="<%= st == null ? "" : String.valueOf(st.getStartHour1()) %>"/></label>
  <label>startMin1 <input type="text" name="startMin1" value="<%= st == null ? "" : String.valueOf(st.getStartMin1()) %>"/></label>
  <label>endYear1 <input type="text" name="endYear1" value="<%= st == null ? "" : String.valueOf(st.getEndYear1()) %>"/></label>
  <label>endMonth1 <input type="text" name="endMonth1" value="<%= st == null ? "" : String.valueOf(st.getEndMonth1()) %>"/></label>
  <label>endDay1 <input type="text" name="endDay1" value="<%= st == null ? "" : String.valueOf(st.getEndDay1()) %>"/></label>
  <label>endHour1 <input type="text" name="endHour1" value="<%= st == null ? "" : String.valueOf(st.getEndHour1()) %>"/></label>
  <label>endMin1 <input type="text" name="endMin1" value="<%= st == null ? "" : String.valueOf(st.getEndMin1()) %>"/></label>
  <label>startYear2 <input type="text" name="startYear2" value="<%= st == null ? "" : String.valueOf(st.getStartYear2()) %>"/></label>
  <label>startMonth2 <input type="text" name="startMonth2" value="<%= st == null ? "" : String.valueOf(st.getStartMonth2()) %>"/></label>
  <label>startDay2 <input type="text" name="startDay2" value="<%= st == null ? "" : String.valueOf(st.getStartDay2()) %>"/></label>
  <label>startHour2 <input type="text" name="startHour2" value="<%= st == null ? "" : String.valueOf(st.getStartHour2()) %>"/></label>
  <label>startMin2 <input type="text" name="startMin2" value="<%= st == null ? "" : String.valueOf(st.getStartMin2()) %>"/></label>
  <label>endYear2 <input type="text" name="endYear2" value="<%= st == null ? "" : String.valueOf(st.getEndYear2()) %>"/></label>
  <label>endMonth2 <input type="text" name="endMonth2" value="<%= st == null ? "" : String.valueOf(st.getEndMonth2()) %>"/></label>
  <label>endDay2 <input type="text" name="endDay2" value="<%= st == null ? "" : String.valueOf(st.getEndDay2()) %>"/></label>
  <label>endHour2 <input type="text" name="endHour2" value="<%= st == null ? "" : String.valueOf(st.getEndHour2()) %>"/></label>
  <label>endMin2 <input type="text" name="endMin2" value="<%= st == null ? "" : String.valueOf(st.getEndMin2()) %>"/></label>
  <input type="hidden" name="dateRange1Type" value="1"/>
  <input type="hidden" name="searchButton1Type" value="2"/>
  <input type="submit" name="submit1" value="Search"/>
</form>
</body></html>
