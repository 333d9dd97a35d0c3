/*
 * Habit Browser: hide page elements whose resources the ad block stopped
 * (conf_general_adblock_remove).
 * HabitWebView.doPageFinishedJS replaces the two placeholders below with the quoted, comma
 * separated patterns that matched during this page load: the blacklist patterns that were
 * blocked (applyBlockList) and the white list patterns that were let through (applyWhiteList).
 * Patterns are plain substrings, as in AdBlockManager.isWhiteList: a URL holding a white
 * list pattern is kept, a URL holding a blacklist pattern is hidden.
 * Nothing is reported back to the app.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var blackList = [%s1];
	var whiteList = [%s2];
	var tags = ["img", "iframe", "embed", "object", "input"];

	function contains(url, list) {
		for (var i = 0; i < list.length; i++) {
			if (url.indexOf(list[i]) > -1) {
				return true;
			}
		}
		return false;
	}

	for (var t = 0; t < tags.length; t++) {
		var elements = document.getElementsByTagName(tags[t]);
		for (var i = 0; i < elements.length; i++) {
			var el = elements[i];
			var url = el.src || el.data || "";
			if (url && !contains(url, whiteList) && contains(url, blackList)) {
				el.style.display = "none";
			}
		}
	}
})();
