/*
 * Habit Browser: page fix for the WebView of Android 4.4 and later, injected on every page
 * there (before the other page scripts).
 * That WebView no longer supports target-densitydpi in the viewport meta tag, which pages made
 * for the older WebView use to size themselves to the screen. When a viewport gives
 * target-densitydpi but no width, width=device-width is added so the page still fits.
 * Nothing is reported back to the app.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var metas = document.getElementsByTagName("meta");
	for (var i = 0; i < metas.length; i++) {
		var meta = metas[i];
		if ((meta.getAttribute("name") || "").toLowerCase() !== "viewport") {
			continue;
		}
		var content = meta.getAttribute("content") || "";
		if (/target-densitydpi/i.test(content) && !/(^|[\s,])width\s*=/i.test(content)) {
			meta.setAttribute("content", "width=device-width, " + content);
		}
	}
})();
