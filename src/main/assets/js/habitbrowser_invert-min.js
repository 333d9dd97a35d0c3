/*
 * Habit Browser: inverted colours (Android 4.4 and later).
 * HabitWebView loads this file twice, replacing the placeholder in the first line of code
 * with 1 (jsInvertColorsOn) or 0 (jsInvertColorsOff).
 * On: adds a style element that inverts the whole page and inverts pictures, videos and
 * frames back, so they keep their own colours. Off: removes that style element.
 * Either way it then reports console.log("HBJSProxy:2:") (HabitWebView.jsProxy.proxyInvert),
 * which hides the mask the app shows while a page loads in inverted mode.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var on = "%s" === "1";
	var id = "habitbrowser_invert_style";
	var style = document.getElementById(id);
	var filter = "-webkit-filter: invert(1) hue-rotate(180deg); filter: invert(1) hue-rotate(180deg);";
	if (on) {
		if (!style) {
			style = document.createElement("style");
			style.id = id;
			style.textContent = "html { " + filter + " background-color: #fff; }"
				+ " img, video, canvas, picture, embed, object, iframe { " + filter + " }";
			(document.head || document.documentElement).appendChild(style);
		}
	} else if (style) {
		style.parentNode.removeChild(style);
	}
	console.log("HBJSProxy:2:");
})();
