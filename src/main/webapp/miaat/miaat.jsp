<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /miaat/miaat (the Admin page's target): the admin's password state and the MIAAT tools. --%>
<% String pageTitle = "miaat"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<ul>
  <li><a href="/miaat/signupTracking.do">signupTracking</a></li>
  <li><a href="/miaat/publicTracking.do">publicTracking</a></li>
  <li><a href="/miaat/messageInfo.do">messageInfo</a></li>
  <li><a href="/miaat/subscriberChart.do">subscriberChart</a></li>
  <li><a href="/miaat/operation/onlineOfflineStatus.jsp">onlineOfflineStatus</a></li>
  <li><a href="/fastMark/fastMark.jsp">fastMark</a></li>
  <li><a href="/servlet/lorlelin.webTop.server.webPage.servlet.AdminUsageData">adminUsageData</a></li>
  <li><a href="/miaat/editAdminPassword.do">editAdminPassword</a></li>
  <li><a href="/miaat/logout.do">logout</a></li>
</ul>
</body></html>
