<%@ page contentType="text/html; charset=UTF-8" %>
<%-- PririTia Web: where /pririTiaWeb/login and /pririTiaWeb/pririTiaWeb send a logged-in account, and an
     invitation's device link (p1 user, p2 password) leads; the browser applet with that account
     and the device to open (p3). --%>
<% String pageTitle = "pririTiaWeb"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<applet code="lorlelin.webTop.client.apps.applet.AppletLoader" codebase="/" width="800" height="600">
  <param name="userItemID" value="<%= esc(request.getParameter("p1") != null ? request.getParameter("p1") : session.getAttribute("UserItemID")) %>"/>
  <param name="userName" value="<%= esc(session.getAttribute("Username")) %>"/>
  <param name="password" value="<%= esc(request.getParameter("p2") != null ? request.getParameter("p2") : session.getAttribute("userSignupPassword")) %>"/>
  <param name="allianceID" value="<%= esc(session.getAttribute("AllianceID")) %>"/>
  <param name="deviceID" value="<%= esc(request.getParameter("p3")) %>"/>
</applet>
<a href="/pririTiaWeb/logout.do">logout</a>
</body></html>
