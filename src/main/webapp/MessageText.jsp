<%@ include file="/WEB-INF/jspf/message.jspf" %><% MessageText text = MessageTextDAO.getStaticMessageTextBean(request); %>
<html><head><title>Message text</title></head><body>
<p><a href="/MessageMember.jsp?MessageMemberID=<%= text.getMessageMember().getMessageMemberID() %>">Its member</a></p>
<h1>Text <%= text.getMessageTextID() %></h1>
<form method="post" action="<%= SERVLET %>UpdateMessageText">
<input type="hidden" name="MessageTextID" value="<%= text.getMessageTextID() %>">
Locale <input type="text" name="Locale" value="<%= esc(text.getLocale()) %>"><br>
Sender <input type="text" name="SenderEmail" value="<%= esc(text.getSenderEmail()) %>"><br>
Subject <input type="text" size="80" name="Subject" value="<%= esc(text.getSubject()) %>"><br>
<textarea name="Message" rows="15" cols="80"><%= esc(text.getMessage()) %></textarea><br>
<input type="submit" value="Save">
</form>
<form method="post" action="<%= SERVLET %>SendSampleMessage"><input type="hidden" name="MessageTextID" value="<%= text.getMessageTextID() %>">
Send a sample to usernames <input type="text" name="Usernames"> <input type="submit" value="Send sample"></form>
<form method="post" action="<%= SERVLET %>DeleteMessageText"><input type="hidden" name="MessageTextID" value="<%= text.getMessageTextID() %>"><input type="submit" value="Delete this text"></form>
</body></html>
