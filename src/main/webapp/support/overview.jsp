<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The support page of the site's own brand (WebURLManager.LORLELIN_SUPPORT, ClickTracking's SUPPORT_URL). --%>
<% String pageTitle = "overview"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<a href="<%= request.getContextPath() %>/support/supportLogin.jsp">Support log-in</a> <a href="<%= request.getContextPath() %>/support/webtocase.jsp">Ask a question</a> <a href="<%= request.getContextPath() %>/support/forgotPassword.jsp">Forgot password</a>
</body></html>
