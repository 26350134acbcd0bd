// Orchestra: opens and closes the folders of the model tree.

var closed_img = new Image();
var open_img = new Image();

// shows or hides the children of a folder (element id + "s") and swaps its icon (id + "i")
function doOutline(id) {
	var children = document.getElementById(id + "s");
	var icon = document.getElementById(id + "i");
	if (children == null) return;
	var closed = (children.style.display == "none");
	children.style.display = closed ? "block" : "none";
	if (icon) icon.src = closed ? open_img.src : closed_img.src;
}
