<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /support/optOut, /support/pririTiaOptOut (the link of the verification mail: g1, g2). --%>
<% String pageTitle = "optOut"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/support/submitEmailOptOut.do">
  <label>userItemID <input type="text" name="userItemID"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <input type="submit" name="optOut" value="optOut"/>
</form>
<% lorlelin.beans.d.OptOutForm optOut = (lorlelin.beans.d.OptOutForm) request.getAttribute("varOptOutBean"); %>
<form method="post" action="<%= request.getContextPath() %>/support/submitPririTiaOptOut.do">
  <input type="hidden" name="userItemID" value="<%= optOut == null ? -1 : optOut.getUserItemID() %>"/>
  <input type="hidden" name="encryptedEmail" value="<%= optOut == null ? "" : esc(optOut.getEncryptedEmail()) %>"/>
  <input type="submit" name="pririTiaOptOut" value="pririTiaOptOut"/>
</form>
</body></html>
