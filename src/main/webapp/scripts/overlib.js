// Orchestra: shows and hides the message layers of the pages.

// showHide(id, unused, "show"|"hide")
function showHide(id, unused, state) {
	var layer = document.getElementById(id);
	if (layer) layer.style.visibility = (state == "show") ? "visible" : "hidden";
}
