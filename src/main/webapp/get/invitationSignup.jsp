<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/invitationTry. --%>
<% String pageTitle = "invitationSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% lorlelin.beans.b.e invitation = (lorlelin.beans.b.e) request.getAttribute("varInvitationSignupBean");
	if (invitation == null) invitation = new lorlelin.beans.b.e(); %>
<form method="post" action="<%= request.getContextPath() %>/get/submitInvitationSignup.do">
  <input type="hidden" name="p1" value="<%= invitation.getUserItemID() %>"/>
  <input type="hidden" name="p2" value="<%= esc(invitation.getTempPassword()) %>"/>
  <input type="hidden" name="dpid" value="<%= esc(request.getParameter("dpid")) %>"/>
  <input type="hidden" name="allianceID" value="<%= esc(invitation.getAllianceID()) %>"/>
  <label>username <input type="text" name="username"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <label>confirmPassword <input type="password" name="confirmPassword"/></label><br/>
  <label>firstname <input type="text" name="firstname"/></label><br/>
  <label>lastname <input type="text" name="lastname"/></label><br/>
  <label>phoneNumber <input type="text" name="phoneNumber"/></label><br/>
  <label>allowEmails <input type="checkbox" name="allowEmails" value="Y"/></label><br/>
  <input type="submit" name="signup" value="signup"/>
</form>
<a href="<%= esc(invitation.getCurrentUserLoginUrl()) %>">I have an account</a>
</body></html>
