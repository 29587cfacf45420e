/*
 * Script of the example page; it is larger than the gzip threshold of 1024 bytes.
 * After the page has loaded it fetches the page's own stylesheet again and reports, in the
 * status line, the headers that the filters put on that response.
 */
(function () {
  "use strict";

  var HEADERS = ["Content-Encoding", "Cache-Control", "ETag", "Expires", "Vary", "X-Served-By"];

  function describe(xhr) {
    var parts = [];
    for (var i = 0; i < HEADERS.length; i++) {
      var value = xhr.getResponseHeader(HEADERS[i]);
      if (value !== null) {
        parts.push(HEADERS[i] + ": " + value);
      }
    }
    return parts.length > 0 ? parts.join("; ") : "no filter headers seen";
  }

  function markRows() {
    var table = document.getElementById("filters");
    if (!table) {
      return;
    }
    var rows = table.getElementsByTagName("tr");
    for (var i = 1; i < rows.length; i++) {
      rows[i].className = "timed";
    }
  }

  function report(text) {
    var status = document.getElementById("status");
    if (status) {
      status.appendChild(document.createElement("br"));
      status.appendChild(document.createTextNode("css/site.css came back with " + text + "."));
    }
  }

  function check() {
    var xhr = new XMLHttpRequest();
    xhr.onreadystatechange = function () {
      if (xhr.readyState === 4) {
        if (xhr.status === 200 || xhr.status === 304) {
          report(describe(xhr));
          markRows();
        } else {
          report("status " + xhr.status);
        }
      }
    };
    xhr.open("GET", "css/site.css", true);
    xhr.send(null);
  }

  if (document.readyState === "loading") {
    document.addEventListener("DOMContentLoaded", check);
  } else {
    check();
  }
}());
