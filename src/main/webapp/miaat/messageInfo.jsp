<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/messageInfo: the delivery period, the message members sent within activeWithinDays
     days, the fields and locales of the results (SubmitMessageInfoAction). --%>
<%@ page import="lorlelin.marketingSystem.c.f" %>
<% String pageTitle = "messageInfo"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% f info = (f) request.getAttribute("varMessageDeliveryInfoBean");
	if (info == null) info = new f();
	String[] dateFields = { "startYear", "startMonth", "startDay", "startHour", "startMin", "endYear", "endMonth", "endDay", "endHour", "endMin" };
	int[] dateValues = { info.getStartYear(), info.getStartMonth(), info.getStartDay(), info.getStartHour(), info.getStartMin(),
		info.getEndYear(), info.getEndMonth(), info.getEndDay(), info.getEndHour(), info.getEndMin() }; %>
<form method="post" action="<%= request.getContextPath() %>/miaat/submitMessageInfo.do">
<% for (int i = 0; i < dateFields.length; i++) { %>
  <label><%= dateFields[i] %> <input type="text" name="<%= dateFields[i] %>" value="<%= dateValues[i] %>"/></label><br/>
<% } %>
  <label>activeWithinDays <input type="text" name="activeWithinDays" value="<%= info.getActiveWithinDays() %>"/></label>
  <input type="submit" name="refetch" value="refetch"/><br/>
  <label>excludeTestAccountClicks <input type="checkbox" name="excludeTestAccountClicks" value="true"/></label><br/>
  <label>excludeEmployeeClicks <input type="checkbox" name="excludeEmployeeClicks" value="true"/></label><br/>
  <label>selectAllMessages <input type="checkbox" name="selectAllMessages" value="true"/></label><br/>
<% for (int i = 0; i < info.getAllAvailableMessageMemberIDs().size(); i++) { %>
  <label>selectedMessageMemberIDs <%= info.getAllAvailableMessageMemberIDs().get(i) %> <input type="checkbox" name="selectedMessageMemberIDs" value="<%= info.getAllAvailableMessageMemberIDs().get(i) %>"/></label><br/>
<% } %>
  <label>selectAllFields <input type="checkbox" name="selectAllFields" value="true"/></label><br/>
<% for (int i = 0; i < f.allAvailableFieldIDs.size(); i++) { %>
  <label><%= f.fieldNamesLookup.get(f.allAvailableFieldIDs.get(i)) %> <input type="checkbox" name="selectFieldID<%= f.allAvailableFieldIDs.get(i) %>" value="true"/></label><br/>
<% } %>
  <label>selectAllLocales <input type="checkbox" name="selectAllLocales" value="true"/></label><br/>
<% for (int i = 0; i < f.allAvailableLocales.size(); i++) { String locale = ((String) f.allAvailableLocales.get(i)).toUpperCase(); %>
  <label><%= locale %> <input type="checkbox" name="selectLocale<%= locale %>" value="true"/></label><br/>
<% } %>
  <input type="submit" name="submit" value="submit"/>
</form>
</body></html>
