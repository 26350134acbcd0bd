// Orchestra: the functions the generated pages call to post their one form.

// posts the form with the action, its parameter and, when given, the page parameter
function act(action, params, pageparams) {
	var f = document.forms[0];
	f.ACTION.value = action;
	if (f.PARAMS) f.PARAMS.value = (params == null) ? "" : params;
	if (pageparams != null && f.PAGEPARAMS) f.PAGEPARAMS.value = pageparams;
	f.submit();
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
