<#-- TableCodeGenerator, editable grid (Main.html). Receives cols (ColumnInfo), decodes (code
     lists), pks, pkPolicy, filters (ColumnInfo), objecttype, pkfield (the generated key column,
     or null), and the shared title, ctxpath, namespace, author, tblname. Rows are edited in
     place and checked by ${tblname}_validate.js before they are saved. -->
<#assign table = objecttype?upper_case == "TABLE">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title?html}</title>
<script src="${tblname}_validate.js"></script>
</head>
<body>
<h1>${title?html}</h1>
<form id="filters" onsubmit="query(); return false;">
<#list filters as f>
  <label>${f.comment?html} <input name="${f.columnName}"></label>
</#list>
  <button type="submit">Query</button>
<#if table>
  <button type="button" onclick="addRow({})">Add row</button>
  <button type="button" onclick="saveAll()">Save</button>
</#if>
</form>
<table id="grid" border="1">
<thead><tr>
<#list cols as c>
  <th style="width:${c.columnLen?c}px">${c.comment?html}</th>
</#list>
</tr></thead>
<tbody></tbody>
</table>
<script>
// Code lists:<#list decodes as d> ${d}</#list>; key:<#list pks as k> ${k}</#list> (policy ${pkPolicy?c}).
var cols = [<#list cols as c>"${c.columnName}"<#sep>, </#sep></#list>];
var pks = [<#list pks as k>"${k}"<#sep>, </#sep></#list>];
var pkfield = "${pkfield!}";
// Each grid row: {input: {COLUMN: input element}, old: values as listed, or null for a new row}.
var rows = [];

<#include "ws.ftl">

function query() {
  var filter = {}, inputs = document.getElementById("filters").getElementsByTagName("input");
  for (var i = 0; i < inputs.length; i++)
    if (inputs[i].value)
      filter[inputs[i].name] = inputs[i].value;
  list(filter, null, function (found) {
    rows = [];
    document.getElementById("grid").tBodies[0].innerHTML = "";
    for (var r = 0; r < found.length; r++) {
      var old = {};
      for (var i = 0; i < cols.length; i++)
        old[cols[i]] = text(found[r], cols[i]);
      addRow(old);
    }
  });
}

// Adds a grid row; old is {} for a new row. Key columns of listed rows and a generated key stay read-only.
function addRow(old) {
  var tr = document.getElementById("grid").tBodies[0].insertRow(-1), row = {input: {}, old: cols[0] in old ? old : null};
  for (var i = 0; i < cols.length; i++) {
    var input = document.createElement("input");
    input.value = old[cols[i]] || "";
    input.readOnly = cols[i] == pkfield || (row.old != null && pks.indexOf(cols[i]) >= 0);
    tr.insertCell(-1).appendChild(input);
    row.input[cols[i]] = input;
  }
  rows.push(row);
}

// Saves the new rows (insert) and the changed ones (update) after validateRowSet accepts them.
function saveAll() {
  var inserts = [], updates = [];
  for (var r = 0; r < rows.length; r++) {
    var values = {}, changed = false;
    for (var i = 0; i < cols.length; i++) {
      var v = rows[r].input[cols[i]].value;
      if (rows[r].old == null) {
        if (v !== "") values[cols[i]] = v;
      } else if (pks.indexOf(cols[i]) >= 0 || v !== rows[r].old[cols[i]]) {
        changed = changed || pks.indexOf(cols[i]) < 0;
        values[cols[i]] = v === "" ? "nvl" : v;
      }
    }
    if (rows[r].old == null) inserts.push(values); else if (changed) updates.push(values);
  }
  var msg = validateRowSet(inserts, true) || validateRowSet(updates, false);
  if (msg) { alert(msg); return; }
  var xml = function (list) { var s = ""; for (var i = 0; i < list.length; i++) s += rowXml(list[i]); return s; };
  var doUpdates = function () { if (updates.length) save("update", xml(updates), query); else query(); };
  if (inserts.length) save("insert", xml(inserts), doUpdates); else doUpdates();
}

query();
</script>
</body>
</html>
