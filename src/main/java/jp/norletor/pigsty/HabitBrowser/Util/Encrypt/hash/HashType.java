package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.hash;

/**
 * Hash algorithms HashUtil can use. The internal name is the one passed to
 * MessageDigest.getInstance.
 */
public enum HashType {
	/**
	 * MD5<br>
	 * Digest 16byte
	 */
	MD5("MD5");

	private String internalName;

	HashType(String internalName) {
		this.internalName = internalName;
	}

	public String getInternalName() {
		return internalName;
	}
}
