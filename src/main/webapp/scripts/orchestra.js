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
