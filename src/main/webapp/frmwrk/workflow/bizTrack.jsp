<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="wsa.wf.WorkTrack, wsa.wf.WorkTrackHis" %>
<%-- Track page of one instance: the TRACK_RS that wsa.wf.WorkTrackEntry puts in the request. --%>
<% WorkTrackHis his = (WorkTrackHis) request.getAttribute("TRACK_RS"); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Track</title>
</head>
<body>
<% if (his != null) { %>
<h1><%= his.getTopic() %></h1>
<p>Created <%= his.getCreateTime() %></p>
<table id="tracks">
<tr><th>node_id</th><th>node_name</th><th>time_limit</th><th>use_time</th><th>yb_name</th><th>sb_name</th><th>source_type</th>
  <th>create_time</th><th>finish_time</th><th>state</th><th>handle_result</th><th>remark</th></tr>
<% for (WorkTrack t : his.getTracks()) { %>
<tr><td><%= t.getNodeId() %></td><td><%= t.getNodeName() %></td><td><%= t.getTimelimt() %></td><td><%= t.getUsetime() %></td>
  <td><%= t.getYbName() %></td><td><%= t.getSbName() %></td><td><%= t.getSourceType() %></td><td><%= t.getCreateTime() %></td>
  <td><%= t.getFinishTime() %></td><td><%= t.getStatus() %></td><td><%= t.getHandleResult() %></td><td><%= t.getRemark() %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
