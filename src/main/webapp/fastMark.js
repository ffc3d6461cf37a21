// QueryBookmark's page script: init() puts the bookmarked report (g_str_prevQuery, its query string)
// into a form, one field a parameter (the captions of columnData.js offered), and runs it against
// FastMarkServer, showing the result in the page; the fields can be changed and run again.
var FAST_MARK_SERVER = "/servlet/lorlelin.marketingSystem.fastMark.FastMarkServer";

function init() {
	var form = document.createElement("form");
	form.method = "get";
	form.action = FAST_MARK_SERVER;
	form.target = "fastMarkResult";
	var captions = document.createElement("datalist");
	captions.id = "fastMarkColumns";
	for (var c = 0; c < g_columns.length; c++) {
		var option = document.createElement("option");
		option.value = g_columns[c];
		captions.appendChild(option);
	}
	form.appendChild(captions);
	var pairs = (g_str_prevQuery == null || g_str_prevQuery == "null") ? [] : g_str_prevQuery.split("&");
	for (var i = 0; i < pairs.length; i++) {
		var pair = pairs[i].split("=");
		var name = decodeURIComponent(pair[0].replace(/\+/g, " "));
		var field = document.createElement("input");
		field.name = name;
		field.value = pair.length > 1 ? decodeURIComponent(pair[1].replace(/\+/g, " ")) : "";
		field.setAttribute("list", "fastMarkColumns");
		form.appendChild(document.createTextNode(name + " "));
		form.appendChild(field);
		form.appendChild(document.createElement("br"));
	}
	var run = document.createElement("input");
	run.type = "submit";
	run.value = "Run";
	form.appendChild(run);
	var result = document.createElement("iframe");
	result.name = "fastMarkResult";
	result.width = "100%";
	result.height = "600";
	document.body.appendChild(form);
	document.body.appendChild(result);
	if (pairs.length > 0)
		form.submit();
}
