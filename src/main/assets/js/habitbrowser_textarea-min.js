/*
 * Habit Browser: edit page text fields in the app's own editor
 * (conf_contents_enable_textarea_window / textfield window).
 * The app replaces the TYPE placeholder below with 0 (text areas only), 1 (single-line text
 * fields only) or 2 (both).
 * When such a field gets focus, it is tagged with a unique class name, blurred, and reported:
 * console.log("HBJSProxy:1:" + JSON) with {className, text, type}, type "0" for a text area and
 * "1" for a text field (HabitWebView.jsProxy.proxyFocus -> BrowserActivity.startTextArea).
 * The edited text comes back through habitbrowser_textarea_apply-min.js, which finds the field
 * by that class name.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var mode = "{TYPE}";
	var textTypes = ["", "text", "search", "email", "url", "tel"];
	var count = 0;

	function kindOf(el) {
		var tag = (el.tagName || "").toLowerCase();
		if (tag === "textarea") {
			return "0";
		}
		if (tag === "input" && textTypes.indexOf((el.getAttribute("type") || "").toLowerCase()) > -1) {
			return "1";
		}
		return null;
	}

	function classOf(el) {
		var found = (el.className || "").match(/habitbrowser_textarea_[0-9]+/);
		if (found) {
			return found[0];
		}
		var cls = "habitbrowser_textarea_" + (++count);
		el.className = el.className ? el.className + " " + cls : cls;
		return cls;
	}

	document.addEventListener("focus", function (e) {
		var el = e.target;
		var kind = kindOf(el);
		if (kind === null || el.readOnly || el.disabled) {
			return;
		}
		if (mode !== "2" && mode !== kind) {
			return;
		}
		var cls = classOf(el);
		el.blur();
		console.log("HBJSProxy:1:" + JSON.stringify({
			className: cls,
			text: el.value,
			type: kind
		}));
	}, true);
})();
