<%@ include file="/WEB-INF/jspf/message.jspf" %><html><head><title>Message sets</title></head><body>
<% if (!MessageManager.getIsMessageManagementAllowed(request)) { %>
<h1>Message system</h1>
<form method="post" action="<%= SERVLET %>Login">
Username <input type="text" name="username"> Password <input type="password" name="password">
<input type="submit" value="Sign in">
</form>
<% } else { %>
<h1>Message sets</h1>
<table>
<tr><th>ID</th><th>Name</th><th>Type (1 e-mail, 2 alert, 3 grant)</th><th></th></tr>
<% ListBean sets = (ListBean) new MessageSetDAO().getNamedQueryList("allMessageSets", null);
   for (Iterator it = sets.iterator(); it.hasNext(); ) {
     MessageSet set = (MessageSet) it.next(); %>
<tr><td><%= set.getMessageSetID() %></td>
<td><a href="/MessageSet.jsp?MessageSetID=<%= set.getMessageSetID() %>"><%= esc(set.getName()) %></a></td>
<td><%= set.getMessageType() %></td>
<td><form method="post" action="<%= SERVLET %>SendMessageSet"><input type="hidden" name="MessageSetID" value="<%= set.getMessageSetID() %>"><input type="submit" value="Send now"></form>
<form method="post" action="<%= SERVLET %>DeleteMessageSet"><input type="hidden" name="MessageSetID" value="<%= set.getMessageSetID() %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post" action="<%= SERVLET %>CreateMessageSet"><input type="submit" value="New message set"></form>
<form method="post" action="<%= SERVLET %>DoGrantTermination"><input type="submit" value="End expired grants now"></form>
<% } %>
</body></html>
