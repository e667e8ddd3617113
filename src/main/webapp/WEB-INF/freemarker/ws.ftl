<#-- Included by the page templates: the script helpers of a generated page. Uses the shared
     ctxpath and namespace. -->
function esc(s) {
  return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;");
}

// Posts one operation of this service as the web-service XML message; done gets the response.
function ws(name, type, body, done) {
  var x = new XMLHttpRequest();
  x.open("POST", "${ctxpath}services/${namespace}/" + name);
  x.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
  x.setRequestHeader("req-stream-type", "xml");
  x.setRequestHeader("res-stream-type", "xml");
  x.onload = function () {
    var fault = x.responseXML.getElementsByTagName("Text")[0];
    if (fault) alert(fault.textContent); else done(x.responseXML);
  };
  x.send('<Envelope xmlns="http://www.w3.org/2003/05/soap-envelope"><Body><' + name + ' xmlns="${namespace}" type="' + type + '">'
    + body + '</' + name + '></Body></Envelope>');
}

function text(row, name) {
  var e = row.getElementsByTagName(name)[0];
  return e ? e.textContent : "";
}

var op = "${namespace?cap_first}";

// One <row> of an Update message from {COLUMN: value}; "nvl" stands for null.
function rowXml(values) {
  var xml = "<row>";
  for (var k in values)
    xml += "<" + k + ">" + esc(values[k]) + "</" + k + ">";
  return xml + "</row>";
}

// Writes rows through the service's save operation; type is insert, update or delete.
function save(type, rowsXml, done) {
  ws("save" + op, "Update", '<Update type="' + type + '">' + rowsXml + "</Update>", done);
}

// The list operation's rows, filtered by {COLUMN: value} (equality); decode is the <decode> content.
function list(filter, decode, done) {
  var q = "";
  for (var k in filter)
    q += "<" + k + ' co="eq"><vls><vl>' + esc(filter[k]) + "</vl></vls></" + k + ">";
  ws("list" + op, "Select", "<Select>" + (q ? "<query>" + q + "</query>" : "") + (decode ? "<decode>" + decode + "</decode>" : "") + "</Select>",
    function (doc) { done(doc.getElementsByTagName("row")); });
}
