<%@ include file="/WEB-INF/jspf/message.jspf" %><% MessageScheduledDelivery delivery = MessageScheduledDeliveryDAO.getStaticMessageScheduledDeliveryBean(request); %>
<html><head><title>Scheduled delivery</title></head><body>
<p><a href="/MessageSet.jsp?MessageSetID=<%= delivery.getMessageSet().getMessageSetID() %>">Its message set</a></p>
<h1>Scheduled delivery <%= delivery.getMessageScheduledDeliveryID() %></h1>
<form method="post" action="<%= SERVLET %>UpdateMessageScheduledDelivery">
<input type="hidden" name="MessageScheduledDeliveryID" value="<%= delivery.getMessageScheduledDeliveryID() %>">
Enabled (1 yes, 0 no) <input type="text" name="IsEnabled" value="<%= delivery.isEnabled() ? 1 : 0 %>"><br>
Day type <input type="text" name="DayType" value="<%= delivery.getDayType() %>"><br>
Relative days <input type="text" name="RelativeDays" value="<%= delivery.getRelativeDays() %>"><br>
<input type="submit" value="Save">
</form>
<form method="post" action="<%= SERVLET %>DeleteMessageScheduledDelivery"><input type="hidden" name="MessageScheduledDeliveryID" value="<%= delivery.getMessageScheduledDeliveryID() %>"><input type="submit" value="Delete"></form>
</body></html>
