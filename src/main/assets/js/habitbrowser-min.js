/*
 * Habit Browser: POST form hook (conf_general_use_posthook).
 * When the page submits a form with method POST, this reports the form data to the app,
 * so that a download answered to that POST can be fetched again with the same body.
 * Callback: console.log("HBJSProxy:0:" + JSON) with {charset, enctype, query};
 * query is an application/x-www-form-urlencoded string (HabitWebView.jsProxy.proxySubmitPost).
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	function serialize(form) {
		var parts = [];
		var i, j, el, type;
		for (i = 0; i < form.elements.length; i++) {
			el = form.elements[i];
			type = (el.type || "").toLowerCase();
			if (!el.name || el.disabled) {
				continue;
			}
			if (type === "file" || type === "submit" || type === "button" || type === "reset" || type === "image") {
				continue;
			}
			if ((type === "checkbox" || type === "radio") && !el.checked) {
				continue;
			}
			if (el.tagName.toLowerCase() === "select") {
				for (j = 0; j < el.options.length; j++) {
					if (el.options[j].selected) {
						parts.push(encodeURIComponent(el.name) + "=" + encodeURIComponent(el.options[j].value));
					}
				}
			} else {
				parts.push(encodeURIComponent(el.name) + "=" + encodeURIComponent(el.value));
			}
		}
		return parts.join("&");
	}

	function report(form) {
		if ((form.method || "").toLowerCase() !== "post") {
			return;
		}
		console.log("HBJSProxy:0:" + JSON.stringify({
			charset: form.acceptCharset || document.characterSet || document.charset || "utf-8",
			enctype: form.enctype || "application/x-www-form-urlencoded",
			query: serialize(form)
		}));
	}

	document.addEventListener("submit", function (e) {
		report(e.target);
	}, true);

	var submit = HTMLFormElement.prototype.submit;
	HTMLFormElement.prototype.submit = function () {
		report(this);
		return submit.apply(this, arguments);
	};
})();
