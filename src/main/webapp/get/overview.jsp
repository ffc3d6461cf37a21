<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where PririTiaSignup and SubmitSignupAction send a sign-up that made no account or could not log in
     (error=1). --%>
<% String pageTitle = "overview"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<% if (request.getParameter("error") != null) { %><p class="error">error <%= esc(request.getParameter("error")) %></p><% } %>
<a href="<%= request.getContextPath() %>/get/signup.do">Sign up</a> <a href="<%= request.getContextPath() %>/myAccount/login.jsp">Log in</a>
</body></html>
