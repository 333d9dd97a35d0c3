/*
 * Names each cipher mode for the transformation string; NONE also yields ECB.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.cipher;

public enum CipherModeType {
	NONE("ECB"),
	ECB("ECB"),
	CBC("CBC");

	private String modeName;

	CipherModeType(String mode) {
		this.modeName = mode;
	}

	public String getModeName() {
		return modeName;
	}

}
