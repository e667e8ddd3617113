<#-- TableCodeGenerator: ${tblname}_validate.js, the checks of rows before they are saved.
     Receives cols (ColumnInfo), pks, pkPolicy, and the shared variables; a column is required
     when it is not nullable and not a generated key. -->
// Checks of ${tblname}'s rows before they are saved.
var columns = [
<#list cols as c>
  {name: "${c.columnName}", label: "${c.comment?js_string}", required: ${(!c.nullable && !(c.primaryKey && c.pkPolicy != 0))?c},
   number: ${[-6, -5, 2, 3, 4, 5, 6, 7, 8]?seq_contains(c.typeCode)?c}, size: ${c.columnSize?c}}<#sep>,</#sep>
</#list>
];

// row is {COLUMN: value} ("nvl" stands for null); isNew when it is inserted, so a required column
// must have a value, while an updated row checks only the columns it carries. Returns the first
// complaint, or null.
function validateRow(row, isNew) {
  for (var i = 0; i < columns.length; i++) {
    var c = columns[i], v = row[c.name];
    if (v === undefined || v === "" || v === "nvl") {
      if (c.required && (isNew || v !== undefined))
        return c.label + " is required";
    } else if (c.number && isNaN(Number(v))) {
      return c.label + " must be a number";
    } else if (!c.number && c.size > 0 && v.length > c.size) {
      return c.label + " takes at most " + c.size + " characters";
    }
  }
  return null;
}

function validateRowSet(rows, isNew) {
  for (var r = 0; r < rows.length; r++) {
    var msg = validateRow(rows[r], isNew);
    if (msg)
      return "Row " + (r + 1) + ": " + msg;
  }
  return null;
}
