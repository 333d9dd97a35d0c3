/*
 * Habit Browser: show the source URL of each video element
 * (conf_content_view_video_source_url).
 * A link to the video file is put right after every video element, so the user can open it
 * directly; following the link goes through the app's usual movie handling (play or download).
 * Nothing is reported back to the app.
 * Note: the app reads this file with its line breaks removed, so only block comments are
 * used and every statement ends with a semicolon.
 */
(function () {
	var videos = document.getElementsByTagName("video");
	for (var i = 0; i < videos.length; i++) {
		var video = videos[i];
		if (video.getAttribute("data-habitbrowser-source")) {
			continue;
		}
		var src = video.currentSrc || video.src;
		if (!src) {
			var sources = video.getElementsByTagName("source");
			if (sources.length > 0) {
				src = sources[0].src;
			}
		}
		if (!src || src.indexOf("blob:") === 0) {
			continue;
		}
		video.setAttribute("data-habitbrowser-source", "1");
		var link = document.createElement("a");
		link.href = src;
		link.textContent = src;
		link.style.display = "block";
		link.style.wordBreak = "break-all";
		video.parentNode.insertBefore(link, video.nextSibling);
	}
})();
