// Orchestra: the functions the generated pages call to post their one form.

// posts the form with the action, its parameter and, when given, the page parameter
function act(action, params, pageparams) {
	var f = document.forms[0];
	f.ACTION.value = action;
	if (f.PARAMS) f.PARAMS.value = (params == null) ? "" : params;
	if (pageparams != null && f.PAGEPARAMS) f.PAGEPARAMS.value = pageparams;
	f.submit();
}

// posts the wizard form to the controller: the answers, and the selection of the entity's link
function submitProcForm(controller, entityId, selection) {
	var f = document.forms[0];
	f.CONTROLLER.value = controller;
	f.ACTION.value = "eE" + entityId;
	f.PARAMS.value = selection;
	autosubmit();
}

// posts the answers; a question whose boxes are all unchecked (or nothing selected) posts an empty answer
function autosubmit() {
	var f = document.forms[0];
	var empty = {};
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.name.indexOf("eE") != 0 || (e.type != "checkbox" && e.type != "select-multiple")) continue;
		if (empty[e.name] == null) empty[e.name] = true;
		if (e.checked || (e.type == "select-multiple" && e.selectedIndex >= 0)) empty[e.name] = false;
	}
	for (var name in empty) {
		if (!empty[name]) continue;
		var field = document.createElement("input");
		field.type = "hidden";
		field.name = name;
		f.appendChild(field);
	}
	f.submit();
}

// a question that refreshes or changes the page posts the answers
function autorefresh(id, field) {
	autosubmit();
}

function autochange(id, field) {
	autosubmit();
}

// asks for a name, then posts the action with it as PROMPT
function prompt_act(action, params) {
	prompt_text_act("Name:", action, params);
}

// asks the question, then posts the action with the answer as PROMPT
function prompt_text_act(question, action, params) {
	var answer = prompt(question, "");
	if (answer == null) return;
	document.forms[0].PROMPT.value = answer;
	act(action, params);
}

// hides the tree node menu
function cancelmenu() {
	var menu = document.getElementById("menuDiv");
	if (menu) menu.style.display = "none";
}

// the entity types a module's type codes allow (cciGroupHtmlDisplay): code, TEMPLATE name, label
var entity_types = [["sq", "SIMPLEQUESTION", "Question"], ["bu", "ACTIONBUTTON", "Action Button"],
	["wp", "HTMLWIZARDPAGE", "Wizard Page"], ["sru", "SIMPLERULE", "Rule"], ["uf", "USERFUNCTION", "User Function"],
	["nv", "NAVIGATOR", "Navigator"], ["gc", "COMPONENT", "Component"], ["co", "COMPOSITE", "Composite"],
	["rss", "SPREADSHEET", "Spreadsheet"], ["sy", "SYNCHRONIZER", "Synchronizer"], ["nmp", "NAVIGATORMAP", "Navigator Map"],
	["dnld", "DOWNLOADENTITY", "Download"], ["xprtr", "EXPORTER", "Exporter"]];

var menu_x = 0, menu_y = 0, clicked_text = "";
var moved = "", moved_name = "", moved_before = "", moved_before_name = "";
var rule_nodes = {};
var menu_items = [];

document.addEventListener("mousedown", function (e) {
	menu_x = e.pageX; menu_y = e.pageY;
	clicked_text = e.target.textContent || e.target.alt || "";
});

// sets every field of the form with that name
function setfield(name, value) {
	var fields = document.getElementsByName(name);
	for (var i = 0; i < fields.length; i++) fields[i].value = value;
}

// remembers a clicked group or rule clause: the next node menu offers to move its node there
function move(id) {
	if (id == moved) return;
	moved_before = moved; moved_before_name = moved_name;
	moved = id; moved_name = clicked_text;
}

// copies a clicked entity: its name and id go to COPYNAME and COPYENTITY, which the editors read
function copy(name, id) {
	name = name.replace(/<[^>]*>/g, "");
	setfield("COPYNAME", name);
	setfield("COPYENTITY", id);
	var div = document.getElementById("copyDiv");
	if (div) div.innerHTML = name;
}

// posts the action of the node menu with TREELEAF, PROMPT and PAGEPARAMS; a null prompt question posts at once
function tree_act(action, leaf, params, question, pageparams) {
	var answer = "";
	if (question != null) {
		answer = prompt(question, "");
		if (answer == null) return;
	}
	cancelmenu();
	document.forms[0].TREELEAF.value = leaf;
	document.forms[0].PROMPT.value = answer;
	act(action, params, pageparams);
}

function menu_add(label, action, leaf, params, question, pageparams) {
	menu_items.push(function () { tree_act(action, leaf, params, question, pageparams); });
	return "<TR><TD bgcolor=silver nowrap><A HREF=\"javascript:menu_items[" + (menu_items.length - 1) + "]()\">"
		+ "<FONT COLOR=black>" + label + "</FONT></A></TD></TR>";
}

// opens the menu of a node of the model tree (main.Root, main.Module, main.Group, main.Entity)
// or of the rule editor (main.SimpleRule: ROOT, AND, OR, PATTERN, ACTIONLIST, ACTION) in the menuDiv
function showmenu(objType, id, displayId, type) {
	var p = displayId + "_";
	var m = "";
	menu_items = [];
	if (objType == "main.Root") {
		m += menu_add("Add Module", p + "ADD_MODULE", id, "", "Module name:");
	} else if (objType == "main.Module" || objType == "main.Group") {
		var module = (objType == "main.Module");
		m += menu_add("Modify", p + "MODIFYMODULE", id, "");
		m += menu_add("Rename", p + "RENAMEGROUP", id, "", "New name:");
		m += menu_add("Delete", p + (module ? "DELETEMODULE" : "DELETEGROUP"), id, "");
		m += menu_add("Add Group", p + "ADD_GROUP", id, "", "Group name:");
		for (var i = 0; i < entity_types.length; i++)
			if (type.indexOf("|" + entity_types[i][0] + "|") >= 0)
				m += menu_add("Add " + entity_types[i][2], p + "ADD_" + entity_types[i][1], id, "", entity_types[i][2] + " name:");
		if (moved != "" && moved != id && !rule_nodes[moved])
			m += menu_add("Move into " + moved_name, p + "MOVEGROUP", id, moved);
	} else if (objType == "main.Entity") {
		m += menu_add("Modify", p + "MODIFYENTITY", id, "");
		m += menu_add("Delete", p + "DELETEENTITY", id, "");
		if (moved != "" && !rule_nodes[moved])
			m += menu_add("Move to " + moved_name, p + "MOVEENTITY", id, moved);
	} else if (objType == "main.SimpleRule") {
		if (type != "ACTIONLIST" && type != "ACTION") rule_nodes[id] = type;
		var target = (moved == id) ? moved_before : moved;
		var target_name = (moved == id) ? moved_before_name : moved_name;
		if (type == "ROOT" || type == "AND" || type == "OR") {
			m += menu_add("Add AND Clause", p + "ADDANDCLAUSE", id, "");
			m += menu_add("Add OR Clause", p + "ADDORCLAUSE", id, "");
			m += menu_add("Add Pattern", p + "ADDPATTERN", id, "");
		}
		if (type == "AND" || type == "OR") {
			m += menu_add("Modify Clause", p + "MODIFYCLAUSE", id, "");
			m += menu_add("Delete Clause", p + "DELETECLAUSE", id, "");
		}
		if (type == "PATTERN") {
			m += menu_add("Modify Pattern", p + "MODIFYPATTERN", id, "");
			m += menu_add("Delete Pattern", p + "DELETEPATTERN", id, "");
		}
		if ((type == "AND" || type == "OR" || type == "PATTERN") && /^(ROOT|AND|OR)$/.test(rule_nodes[target]))
			m += menu_add("Move under " + (target_name || "the clause picked before"), p + "MOVECLAUSE", id, "", null, target);
		if (type == "ACTIONLIST")
			m += menu_add("Add Action", p + "ADDACTION", id, "");
		if (type == "ACTION") {
			m += menu_add("Modify Action", p + "MODIFYACTION", id, "");
			m += menu_add("Delete Action", p + "DELETEACTION", id, "");
		}
	}
	var menu = document.getElementById("menuDiv");
	if (menu == null || m == "") return;
	menu.innerHTML = "<TABLE cellpadding=2 cellspacing=1 bgcolor=black>" + m
		+ "<TR><TD bgcolor=gray><A HREF=\"javascript:cancelmenu()\"><FONT COLOR=white>Close</FONT></A></TD></TR></TABLE>";
	menu.style.left = (menu_x - 5) + "px";
	menu.style.top = (menu_y - 5) + "px";
	menu.style.display = "block";
}
