<%@ page contentType="text/html; charset=UTF-8" %>
<%-- FastMARK log-in: FastMarkLogin's form, and where it sends a refused log-in. --%>
<html><head><title>FastMARK login</title></head><body>
<h1>FastMARK login</h1>
<form method="post" action="<%= request.getContextPath() %>/servlet/lorlelin.marketingSystem.fastMark.FastMarkLogin">
  <label>username <input type="text" name="u"/></label><br/>
  <label>password <input type="password" name="p"/></label><br/>
  <input type="submit" value="login"/>
</form>
</body></html>
