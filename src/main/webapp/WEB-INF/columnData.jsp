<%@ page contentType="text/javascript; charset=UTF-8" import="lorlelin.marketingSystem.fastMark.*" %>
<%-- columnData.js (web.xml) of QueryBookmark's page: the captions of FastMarkServer's columns. --%>
var g_columns = [<% FieldDescriptor[] entries = ColumnRegistry.getAllEntries();
	for (int i = 0; i < entries.length; i++) { %><%= i == 0 ? "" : ", " %>"<%= entries[i].getCaption().replace("\\", "\\\\").replace("\"", "\\\"") %>"<% } %>];
