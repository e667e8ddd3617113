<#-- TableCodeGenerator: ${tblname}_validate.js of the read-only list's Add and Edit forms.
     Receives what validateRowSet.ftl receives (and pkfield, "" when the key is not generated). -->
<#include "validateRowSet.ftl">

// The values of a form's named fields as {COLUMN: value}, checked as one row.
function validate(form, isNew) {
  var row = {};
  for (var i = 0; i < form.elements.length; i++)
    if (form.elements[i].name)
      row[form.elements[i].name] = form.elements[i].value;
  return validateRow(row, isNew);
}
