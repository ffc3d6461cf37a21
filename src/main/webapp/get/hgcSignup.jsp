<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /get/hgcSignup. --%>
<% String pageTitle = "hgcSignup"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<%-- The e-mail address is the username; hcr (residential) asks a phone number, hcc a locale. --%>
<form method="post" action="<%= request.getContextPath() %>/get/submitCorporateSignup.do">
  <input type="hidden" name="page_id" value="<%= "AHCR".equals(session.getAttribute("CreateAccountAllianceID")) ? "hcr" : "hcc" %>"/>
  <label>email <input type="text" name="email"/></label><br/>
  <label>confirmEmail <input type="text" name="confirmEmail"/></label><br/>
  <label>password <input type="password" name="password"/></label><br/>
  <label>confirmPassword <input type="password" name="confirmPassword"/></label><br/>
  <label>firstname <input type="text" name="firstname"/></label><br/>
  <label>lastname <input type="text" name="lastname"/></label><br/>
  <label>phoneNumber <input type="text" name="phoneNumber"/></label><br/>
  <label>locale <input type="text" name="locale"/></label><br/>
  <input type="submit" name="signup" value="signup"/>
</form>
</body></html>
