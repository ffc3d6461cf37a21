<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The web-to-case form (WebToCase). WebToCase sends it back here with what was entered
     and errors, the sum of 2 (no e-mail), 4 (no description) and 8 (no operating system). --%>
<%! static String field(javax.servlet.http.HttpServletRequest request, String label, String name, String param) {
	return "<label>" + label + " <input type=\"text\" name=\"" + name + "\" value=\""
		+ StringEscapeUtils.escapeHtml(request.getParameter(param) == null ? "" : request.getParameter(param)) + "\"/></label><br/>";
} %>
<html><head><title>Contact support</title></head><body>
<h1>Contact support</h1>
<% if (request.getParameter("errors") != null) { %>
<p id="errors">Please fill in your e-mail, the description and the operating system (<%= StringEscapeUtils.escapeHtml(request.getParameter("errors")) %>).</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/servlet/lorlelin.webTop.server.support.WebToCase">
  <%= field(request, "e-mail", "email", "email") %>
  <%= field(request, "name", "name", "name") %>
  <%= field(request, "phone", "phone", "phone") %>
  <%= field(request, "reason", "reason", "reason") %>
  <%= field(request, "subject", "subject", "subject") %>
  <%= field(request, "priority", "priority", "priority") %>
  <%= field(request, "operating system", "00N30000000lYyQ", "os") %>
  <%= field(request, "version", "00N30000000lYmb", "version") %>
  <label>description <textarea name="description"><%= StringEscapeUtils.escapeHtml(request.getParameter("description") == null ? "" : request.getParameter("description")) %></textarea></label><br/>
  <input type="submit" value="send"/>
</form>
</body></html>
