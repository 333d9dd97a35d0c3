/*
 * Habit Browser: write the text edited in the app's editor back into the page field.
 * BrowserActivity.endTextArea replaces the JSON placeholder below with an object
 * {"text": edited text, "cls": class name given by habitbrowser_textarea-min.js}.
 * The first element with that class gets the text, and input and change events are fired so
 * the page notices the new value.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var data = {JSON};
	var list = document.getElementsByClassName(data.cls);
	if (list.length === 0) {
		return;
	}
	var el = list[0];
	el.value = data.text;
	var names = ["input", "change"];
	for (var i = 0; i < names.length; i++) {
		var ev = document.createEvent("HTMLEvents");
		ev.initEvent(names[i], true, false);
		el.dispatchEvent(ev);
	}
})();
