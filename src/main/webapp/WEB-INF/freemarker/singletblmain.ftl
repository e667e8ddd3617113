<#-- TableCodeGenerator, read-only list (Main.html). Receives cols (ColumnInfo), decodes (code
     lists), pks, pkPolicy, filters (ColumnInfo), pkfield ("" when the key is not generated),
     objecttype, and the shared title, ctxpath, namespace, author, tblname. For a TABLE the
     rows link to Edit.html and can be deleted; Add.html adds rows. -->
<#assign table = objecttype?upper_case == "TABLE">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title?html}</title>
</head>
<body>
<h1>${title?html}</h1>
<form id="filters" onsubmit="query(); return false;">
<#list filters as f>
  <label>${f.comment?html} <input name="${f.columnName}"></label>
</#list>
  <button type="submit">Query</button>
<#if table>
  <a href="Add.html">Add</a>
</#if>
</form>
<table id="grid" border="1">
<thead><tr>
<#list cols as c>
  <th style="width:${c.columnLen?c}px">${c.comment?html}</th>
</#list>
<#if table>
  <th></th>
</#if>
</tr></thead>
<tbody></tbody>
</table>
<script>
// Code lists shown by name:<#list decodes as d> ${d}</#list>; key:<#list pks as k> ${k}</#list> (policy ${pkPolicy?c}<#if pkfield != "">, generated ${pkfield}</#if>).
var cols = [<#list cols as c>{name: "${c.columnName}", align: "${c.columnAlign}", ref: "${c.refCode!}"}<#sep>, </#sep></#list>];
var pks = [<#list pks as k>"${k}"<#sep>, </#sep></#list>];
var keys = [];

<#include "ws.ftl">

function query() {
  var filter = {}, d = "", inputs = document.getElementById("filters").getElementsByTagName("input");
  for (var i = 0; i < inputs.length; i++)
    if (inputs[i].value)
      filter[inputs[i].name] = inputs[i].value;
  for (var i = 0; i < cols.length; i++)
    if (cols[i].ref)
      d += "<" + cols[i].name + ' dict="' + cols[i].ref + '" name="' + cols[i].name + '_NAME"/>';
  list(filter, d, show);
}

function show(rows) {
  var html = "";
  keys = [];
  for (var r = 0; r < rows.length; r++) {
    html += "<tr>";
    for (var i = 0; i < cols.length; i++)
      html += '<td style="' + cols[i].align + '">' + esc(text(rows[r], cols[i].ref ? cols[i].name + "_NAME" : cols[i].name)) + "</td>";
<#if table>
    var qs = [];
    keys[r] = {};
    for (var i = 0; i < pks.length; i++) {
      keys[r][pks[i]] = text(rows[r], pks[i]);
      qs.push(pks[i] + "=" + encodeURIComponent(keys[r][pks[i]]));
    }
    html += '<td><a href="Edit.html?' + esc(qs.join("&")) + '">Edit</a> <button onclick="remove(' + r + ')">Delete</button></td>';
</#if>
    html += "</tr>";
  }
  document.getElementById("grid").tBodies[0].innerHTML = html;
}
<#if table>

function remove(r) {
  if (!confirm("Delete this row?")) return;
  save("delete", rowXml(keys[r]), query);
}
</#if>

query();
</script>
</body>
</html>
