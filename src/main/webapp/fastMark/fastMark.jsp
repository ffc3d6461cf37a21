<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The admin menu's FastMark entry (MenuMaker): FastMarkServer's report form. --%>
<%@ include file="/servlet/fastMark.html" %>
