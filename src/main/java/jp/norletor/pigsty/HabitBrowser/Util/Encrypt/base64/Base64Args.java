/*
 * Adds three flags for base64 conversion to the shared stream holder: MIME form, URL-safe form,
 * and fill, which defaults to true while the other two start false.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.base64;

import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.AbstractEncryptArgs;

public class Base64Args extends AbstractEncryptArgs {
	private boolean mime = false;
	private boolean urlsafe = false;

	/**
	 * エンコード時に「=」を付けるかどうか
	 */
	private boolean fill = true;

	public Base64Args() {
	}

	public boolean isFill() {
		return fill;
	}

	public boolean isMime() {
		return mime;
	}

	public boolean isUrlsafe() {
		return urlsafe;
	}

	public void setFill(boolean fill) {
		this.fill = fill;
	}

	public void setMime(boolean mime) {
		this.mime = mime;
	}

	public void setUrlsafe(boolean urlsafe) {
		this.urlsafe = urlsafe;
	}
}
