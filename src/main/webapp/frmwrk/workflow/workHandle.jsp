<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, util.LabelValue" %>
<%-- Handling page of one task: what wsa.wf.WorkHanleEntry puts in the request. --%>
<% List<LabelValue> paths = (List<LabelValue>) request.getAttribute("workflow_paths"); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${topic}</title>
</head>
<body>
<h1>${topic}</h1>
<dl>
  <dt>uuId</dt><dd id="uuId">${uuId}</dd>
  <dt>recordId</dt><dd id="recordId">${recordId}</dd>
  <dt>wf_no</dt><dd id="wf_no">${wf_no}</dd>
  <dt>entityId</dt><dd id="entityId">${entityId}</dd>
  <dt>nodeId</dt><dd id="nodeId">${nodeId}</dd>
  <dt>nodeSeq</dt><dd id="nodeSeq">${nodeSeq}</dd>
  <dt>pathId</dt><dd id="pathId">${pathId}</dd>
  <dt>dest_node</dt><dd id="dest_node">${dest_node}</dd>
  <dt>objType</dt><dd id="objType">${objType}</dd>
  <dt>skip</dt><dd id="skip">${skip}</dd>
  <dt>co_sign</dt><dd id="co_sign">${co_sign}</dd>
  <dt>form_url</dt><dd id="form_url">${form_url}</dd>
  <dt>invisible_perm</dt><dd id="invisible_perm">${invisible_perm}</dd>
  <dt>readonly_perm</dt><dd id="readonly_perm">${readonly_perm}</dd>
  <dt>required_perm</dt><dd id="required_perm">${required_perm}</dd>
</dl>
<h2>Paths</h2>
<ul id="workflow_paths">
<% if (paths != null) for (LabelValue p : paths) { %>
  <li data-id="<%= p.getValue() %>"><%= p.getLabel() %></li>
<% } %>
</ul>
</body>
</html>
