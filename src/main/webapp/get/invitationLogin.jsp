<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/invitationOldAccountLogin. --%>
<% String pageTitle = "invitationLogin"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% lorlelin.beans.b.e invitation = (lorlelin.beans.b.e) request.getAttribute("varInvitationLoginBean");
	if (invitation == null) invitation = new lorlelin.beans.b.e(); %>
<form method="post" action="<%= request.getContextPath() %>/get/submitInvitationOldAccountLogin.do">
  <input type="hidden" name="p1" value="<%= invitation.getUserItemID() %>"/>
  <input type="hidden" name="p2" value="<%= esc(invitation.getTempPassword()) %>"/>
  <input type="hidden" name="dpid" value="<%= esc(request.getParameter("dpid")) %>"/>
  <input type="hidden" name="allianceID" value="<%= esc(invitation.getAllianceID()) %>"/>
  <input type="hidden" name="currentUserLogin" value="Y"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <input type="submit" name="login" value="login"/>
</form>
</body></html>
