<#-- TableCodeGenerator: Add.html, the form that inserts a row. Receives cols (ColumnInfo), memo
     (the MEMO column's name, or null), elements (the input columns: all but MEMO and a generated
     key), evencount (rows of two fields), evenodd ("1" when the last row is full), and the
     shared title, ctxpath, namespace, author, tblname. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title?html}</title>
<script src="${tblname}_validate.js"></script>
</head>
<body>
<h1>${title?html}: add</h1>
<form onsubmit="return send(this);">
<table>
<#list 0..<evencount as i>
  <#assign a = elements[i * 2]>
  <tr>
    <th>${a.comment?html}</th><td><input name="${a.columnName}"></td>
  <#if i * 2 + 1 < elements?size>
    <#assign b = elements[i * 2 + 1]>
    <th>${b.comment?html}</th><td><input name="${b.columnName}"></td>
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
  var msg = validate(form, true), values = {};
  if (msg) { alert(msg); return false; }
  for (var i = 0; i < form.elements.length; i++)
    if (form.elements[i].name && form.elements[i].value !== "")
      values[form.elements[i].name] = form.elements[i].value;
  save("insert", rowXml(values), function () { location.href = "Main.html"; });
  return false;
}
</script>
</body>
</html>
