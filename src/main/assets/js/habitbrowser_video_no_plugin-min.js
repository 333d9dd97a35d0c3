/*
 * Habit Browser: replace old embedded videos, plugins disabled
 * (conf_content_old_video_replace while conf_general_enableplugin is off).
 * Without plugins an object or embed element shows nothing, so each one is replaced:
 * old YouTube Flash players (youtube.com/v/ID) by the HTML5 player frame youtube.com/embed/ID
 * of the same size, any other one by a link to its source file.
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
		var src = sourceOf(el);
		var found = src.match(pattern);
		var node;
		if (found) {
			node = document.createElement("iframe");
			node.src = "https://www.youtube.com/embed/" + found[2];
			node.width = el.getAttribute("width") || "560";
			node.height = el.getAttribute("height") || "315";
			node.setAttribute("frameborder", "0");
			node.setAttribute("allowfullscreen", "allowfullscreen");
		} else if (src) {
			node = document.createElement("a");
			node.href = src;
			node.textContent = node.href;
			node.style.display = "block";
			node.style.wordBreak = "break-all";
		} else {
			return;
		}
		el.parentNode.replaceChild(node, el);
	}

	var tags = ["object", "embed"];
	for (var t = 0; t < tags.length; t++) {
		var list = Array.prototype.slice.call(document.getElementsByTagName(tags[t]));
		for (var i = 0; i < list.length; i++) {
			replace(list[i]);
		}
	}
})();
