package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.cipher;

public enum CipherType {
	/**
	 * DES<br>
	 * Blocksize 8byte<br>
	 * Keysize 8byte
	 */
	DES("DES", new int[][] { { 56 } }),
	/**
	 * Triple DES(3つの鍵を使用して3回処理する方式)<br>
	 * Blocksize 8byte<br>
	 * Keysize 24byte
	 */
	DESede("DESede", new int[][] { { 168 } }),
	/**
	 * Blowfish<br>
	 * Blocksize 8byte<br>
	 * Keysize 4byte-56byte
	 */
	Blowfish("Blowfish", new int[][] { { 32, 448 } }),
	/**
	 * AES(Advanced Encryption Standard)<br>
	 * Blocksize 16byte<br>
	 * Keysize 16byte or 24byte or 32byte
	 */
	AES("AES", new int[] { 128 }, new int[] { 192 }, new int[] { 256 }),
	/**
	 * RC2<br>
	 * Keysize 可変
	 */
	RC2("RC2", new int[][] { { 1, 1024 } }),
	/**
	 * RC4<br>
	 * Keysize 可変
	 */
	RC4("RC4", new int[][] { { 40, 2048 } }),
	/**
	 * RC5<br>
	 * Keysize 可変
	 */
	RC5("RC5", new int[][] { { 1, 128 } });

	private String algorithmName;
	private int[][] keyLengthArray;

	CipherType(String algorithm, int[]... args) {
		this.algorithmName = algorithm;
		this.keyLengthArray = args;
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public int[][] getKeyLengthArray() {
		return keyLengthArray;
	}
}
