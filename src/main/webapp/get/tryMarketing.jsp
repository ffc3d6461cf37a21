<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where PririTiaLogin sends a new account that has not told about itself yet; the form of
     PririTiaMarketingInfo, which then sends the verification mail. --%>
<% String pageTitle = "tryMarketing"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<p><%= esc(request.getParameter("username")) %></p>
<form method="post" action="/servlet/lorlelin.webTop.server.webPage.servlet.PririTiaMarketingInfo">
<% String[] fields = { "age_group", "gender", "country", "zip", "num_computer", "occupation", "company_type",
		"num_emp_local", "num_emp_total", "media" };
	for (int i = 0; i < fields.length; i++) { %>
  <label><%= fields[i] %> <input type="text" name="<%= fields[i] %>"/></label><br/>
<% } %>
  <input type="submit" name="send" value="send"/>
</form>
</body></html>
