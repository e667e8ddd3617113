<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="wsa.security.User, wsa.model.WsService, java.util.List" %>
<% User user = (User) request.getAttribute("user_info"); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${customer_name}</title>
</head>
<body>
<h1>${customer_name}</h1>
<p><%= user.getUserName() %> (<%= user.getOrgName() %>), ${cur_year}-${cur_month}-${cur_day}
  · <a href="editpwd.html">Change password</a> · <a href="pub/j_security_checkoff">Log off</a></p>
<h2>Menus</h2>
<pre id="menus">${main_menus}</pre>
<h2>Messages</h2>
<pre id="messages">General: ${msg_summary.generalCount}, tasks: ${msg_summary.taskCount}, warnings: ${msg_summary.warnCount}, workflow: ${msg_summary.workflowCount}</pre>
<h2>Modules</h2>
<pre id="modules"><% for (WsService s : (List<WsService>) request.getAttribute("modules_useratio")) { %><%= s.getServiceName() %> (<%= s.getNamespace() %>, <%= s.getUrl() %>): <%= s.getUseCount() %>
<% } %></pre>
</body>
</html>
