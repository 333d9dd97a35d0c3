/*
 * Habit Browser: replace old embedded videos, plugins enabled
 * (conf_content_old_video_replace while conf_general_enableplugin is on or on demand).
 * Old YouTube Flash players (object or embed elements pointing at youtube.com/v/ID) are
 * replaced by the HTML5 player frame youtube.com/embed/ID of the same size. Other object and
 * embed elements are left to the plugin.
 * Nothing is reported back to the app.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var pattern = /youtube(-nocookie)?\.com\/v\/([A-Za-z0-9_\-]+)/;

	function sourceOf(el) {
		var src = el.getAttribute("data") || el.getAttribute("src") || "";
		var params = el.getElementsByTagName("param");
		for (var i = 0; !src && i < params.length; i++) {
			var name = (params[i].getAttribute("name") || "").toLowerCase();
			if (name === "movie" || name === "src") {
				src = params[i].getAttribute("value") || "";
			}
		}
		return src;
	}

	function replace(el) {
		var found = sourceOf(el).match(pattern);
		if (!found) {
			return;
		}
		var frame = document.createElement("iframe");
		frame.src = "https://www.youtube.com/embed/" + found[2];
		frame.width = el.getAttribute("width") || "560";
		frame.height = el.getAttribute("height") || "315";
		frame.setAttribute("frameborder", "0");
		frame.setAttribute("allowfullscreen", "allowfullscreen");
		el.parentNode.replaceChild(frame, el);
	}

	var tags = ["object", "embed"];
	for (var t = 0; t < tags.length; t++) {
		var list = Array.prototype.slice.call(document.getElementsByTagName(tags[t]));
		for (var i = 0; i < list.length; i++) {
			replace(list[i]);
		}
	}
})();
