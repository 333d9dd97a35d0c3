/*
 * Names each padding for the transformation string; NONE yields PKCS7Padding, which is used only
 * when the mode is not NONE as well.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.cipher;

public enum CipherPaddingType {
	/**
	 * NONEの場合はPKCS#7を使用する
	 */
	NONE("PKCS7Padding"),
	PKCS5Padding("PKCS5Padding"),
	PKCS7Padding("PKCS7Padding"),
	ZeroBytePadding("ZeroBytePadding");

	private String paddingName;

	CipherPaddingType(String padding) {
		this.paddingName = padding;
	}

	public String getPaddingName() {
		return paddingName;
	}
}
