<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The online/offline report (OnlineOfflineItemServlet queues it for the JobRunner; the report is mailed):
     data is a comma-separated list of the datatype's values (none for all). --%>
<% String pageTitle = "onlineOfflineStatus"; %>
<html><body>
<%@ include file="/WEB-INF/jspf/beans.jspf" %>
<p><%= esc(request.getParameter("message_alert")) %></p>
<form method="post" action="/servlet/lorlelin.marketingSystem.servlets.OnlineOfflineItemServlet">
  <label>datatype <select name="datatype">
    <option>usernamelist</option><option>nodeidlist</option><option>versioninfoidlist</option><option>all</option>
  </select></label><br/>
  <label>data <input type="text" name="data"/></label><br/>
  <input type="submit" name="queue" value="queue"/>
</form>
</body></html>
