<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown by /myAccount/editProfile. --%>
<% String pageTitle = "editProfile"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/myAccount/submitEditProfile.do">
  <label>firstname <input type="text" name="firstname"/></label><br/>
  <label>lastname <input type="text" name="lastname"/></label><br/>
  <label>email <input type="text" name="email"/></label><br/>
  <label>confirmEmail <input type="text" name="confirmEmail"/></label><br/>
  <input type="submit" name="save" value="save"/>
</form>
</body></html>
