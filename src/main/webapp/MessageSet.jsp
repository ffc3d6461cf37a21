<%@ include file="/WEB-INF/jspf/message.jspf" %><% MessageSet set = MessageSetDAO.getStaticMessageSetBean(request); %>
<html><head><title>Message set</title></head><body>
<p><a href="/MessageSets.jsp">All message sets</a></p>
<h1>Message set <%= set.getMessageSetID() %></h1>
<form method="post" action="<%= SERVLET %>UpdateMessageSet">
<input type="hidden" name="MessageSetID" value="<%= set.getMessageSetID() %>">
Name <input type="text" name="Name" value="<%= esc(set.getName()) %>"><br>
Type <input type="text" name="MessageType" value="<%= set.getMessageType() %>"> (1 e-mail, 2 alert, 3 grant)<br>
Users where <input type="text" size="80" name="UserWhereClause" value="<%= esc(set.getUserWhereClause()) %>"><br>
and <input type="text" size="80" name="UserWhereClause2" value="<%= esc(set.getUserWhereClause2()) %>"><br>
<input type="submit" value="Save">
</form>
<h2>Members</h2>
<ul>
<% for (Iterator it = set.getMessageMembers().iterator(); it.hasNext(); ) { MessageMember member = (MessageMember) it.next(); %>
<li><a href="/MessageMember.jsp?MessageMemberID=<%= member.getMessageMemberID() %>"><%= esc(member.getName()) %></a> (density <%= member.getDensity() %>)</li>
<% } %>
</ul>
<form method="post" action="<%= SERVLET %>CreateMessageMember"><input type="hidden" name="MessageSetID" value="<%= set.getMessageSetID() %>"><input type="submit" value="New member"></form>
<h2>Scheduled deliveries</h2>
<ul>
<% for (Iterator it = set.getMessageScheduledDeliverys().iterator(); it.hasNext(); ) { MessageScheduledDelivery delivery = (MessageScheduledDelivery) it.next(); %>
<li><a href="/MessageScheduledDelivery.jsp?MessageScheduledDeliveryID=<%= delivery.getMessageScheduledDeliveryID() %>">day type <%= delivery.getDayType() %>, <%= delivery.getRelativeDays() %> days<%= delivery.isEnabled() ? "" : " (disabled)" %></a></li>
<% } %>
</ul>
<form method="post" action="<%= SERVLET %>CreateMessageScheduledDelivery"><input type="hidden" name="MessageSetID" value="<%= set.getMessageSetID() %>"><input type="submit" value="New scheduled delivery"></form>
<h2>Grants</h2>
<% for (Iterator it = set.getMessageGrants().iterator(); it.hasNext(); ) { MessageGrant grant = (MessageGrant) it.next(); %>
<form method="post" action="<%= SERVLET %>UpdateMessageGrant">
<input type="hidden" name="MessageGrantID" value="<%= grant.getMessageGrantID() %>">
Device <input type="text" name="DeviceID" value="<%= grant.getDeviceItemID() %>">
Permission <input type="text" name="PermissionCode" value="<%= grant.getPermissionCode() %>">
Days <input type="text" name="DaysToExpire" value="<%= grant.getDaysToExpire() %>">
Note <input type="text" name="NoteTexts" value="<%= esc(grant.getNoteTexts()) %>">
<input type="submit" name="submit" value="Submit Changes"> <input type="submit" name="submit" value="Delete This Item">
</form>
<% } %>
<form method="post" action="<%= SERVLET %>CreateMessageGrant"><input type="hidden" name="MessageSetID" value="<%= set.getMessageSetID() %>"><input type="submit" value="New grant"></form>
</body></html>
