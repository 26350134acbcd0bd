// Orchestra: input masks and the date field of the questions.

var masks = {
	"A+": /^[A-Za-z ]*$/,
	"A20": /^.{0,20}$/,
	"#+": /^[0-9]*$/,
	"#10": /^[0-9]{10}$|^$/,
	"SSN": /^[0-9]{3}-?[0-9]{2}-?[0-9]{4}$|^$/,
	"ZIP": /^[0-9]{5}(-[0-9]{4})?$|^$/,
	"USPHONE": /^\(?[0-9]{3}\)?[ -]?[0-9]{3}-?[0-9]{4}$|^$/
};

// checks the value of a field against its mask
function validateInput(field, mask) {
	var re = masks[mask];
	if (re && !re.test(field.value)) {
		alert("The value does not match the mask " + mask);
		field.value = "";
		field.focus();
	}
}

// copies the chosen mask into the mask field of the question editor
function popctrl(name, select) {
	document.forms[0].elements[name].value = select.options[select.selectedIndex].value;
}

// asks for a date in the format and puts it in the (disabled) date field, which then posts
function popUpCalendar(button, field, format) {
	var date = prompt("Date (" + format + ")", field.value);
	if (date == null) return;
	if (!/^[0-9]{2}\/[0-9]{2}\/[0-9]{4}$/.test(date)) {
		alert("The date must be " + format);
		return;
	}
	field.value = date;
	field.disabled = false;
}
