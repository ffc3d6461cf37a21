<%@ include file="/WEB-INF/jspf/message.jspf" %><% MessageMember member = MessageMemberDAO.getStaticMessageMemberBean(request); %>
<html><head><title>Message member</title></head><body>
<p><a href="/MessageSet.jsp?MessageSetID=<%= member.getMessageSet().getMessageSetID() %>">Its message set</a></p>
<h1>Member <%= member.getMessageMemberID() %></h1>
<form method="post" action="<%= SERVLET %>UpdateMessageMember">
<input type="hidden" name="MessageMemberID" value="<%= member.getMessageMemberID() %>">
Name <input type="text" name="Name" value="<%= esc(member.getName()) %>"><br>
Density <input type="text" name="Density" value="<%= member.getDensity() %>"><br>
Alliance <input type="text" name="AllianceID" value="<%= esc(member.getAllianceID()) %>"><br>
<input type="submit" value="Save">
</form>
<form method="post" action="<%= SERVLET %>DeleteMessageMember"><input type="hidden" name="MessageMemberID" value="<%= member.getMessageMemberID() %>"><input type="submit" value="Delete this member"></form>
<h2>Texts</h2>
<ul>
<% for (Iterator it = member.getMessageTexts().iterator(); it.hasNext(); ) { MessageText text = (MessageText) it.next(); %>
<li><a href="/MessageText.jsp?MessageTextID=<%= text.getMessageTextID() %>"><%= esc(text.getLocale()) %>: <%= esc(text.getSubject()) %></a></li>
<% } %>
</ul>
<form method="post" action="<%= SERVLET %>CreateMessageText"><input type="hidden" name="MessageMemberID" value="<%= member.getMessageMemberID() %>"><input type="submit" value="New text"></form>
</body></html>
