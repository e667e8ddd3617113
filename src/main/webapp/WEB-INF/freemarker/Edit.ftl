<#-- TableCodeGenerator: Edit.html, the form that updates the row whose key the query string
     gives (Edit.html?KEY=value). Receives what Add.ftl receives; key columns come from cols. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title?html}</title>
<script src="${tblname}_validate.js"></script>
</head>
<body>
<h1>${title?html}: edit</h1>
<form id="form" onsubmit="return send(this);">
<#list cols as c>
  <#if c.primaryKey && c.pkPolicy != 0>
<input type="hidden" name="${c.columnName}">
  </#if>
</#list>
<table>
<#list 0..<evencount as i>
  <#assign a = elements[i * 2]>
  <tr>
    <th>${a.comment?html}</th><td><input name="${a.columnName}"<#if a.primaryKey> readonly</#if>></td>
  <#if i * 2 + 1 < elements?size>
    <#assign b = elements[i * 2 + 1]>
    <th>${b.comment?html}</th><td><input name="${b.columnName}"<#if b.primaryKey> readonly</#if>></td>
  </#if>
  </tr>
</#list>
<#if memo??>
  <tr><th>${memo}</th><td colspan="3"><textarea name="${memo}"></textarea></td></tr>
</#if>
</table>
<button type="submit">Save</button> <a href="Main.html">Back</a>
</form>
<script>
<#include "ws.ftl">

function send(form) {
  var msg = validate(form, false), values = {};
  if (msg) { alert(msg); return false; }
  for (var i = 0; i < form.elements.length; i++)
    if (form.elements[i].name)
      values[form.elements[i].name] = form.elements[i].value === "" ? "nvl" : form.elements[i].value;
  save("update", rowXml(values), function () { location.href = "Main.html"; });
  return false;
}

// Loads the row named by the query string into the form.
var key = {}, pairs = location.search.substring(1).split("&");
for (var i = 0; i < pairs.length; i++)
  if (pairs[i])
    key[pairs[i].split("=")[0]] = decodeURIComponent(pairs[i].split("=")[1]);
list(key, null, function (rows) {
  var form = document.getElementById("form");
  for (var i = 0; i < form.elements.length; i++)
    if (form.elements[i].name && rows.length)
      form.elements[i].value = text(rows[0], form.elements[i].name);
});
</script>
</body>
</html>
