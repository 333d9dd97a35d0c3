/*
 * Runs symmetric encryption or decryption through javax.crypto, taking key, input, output and
 * algorithm choice from a CipherArgs. Each convenience overload fills a fresh CipherArgs with a
 * key, input and cipher type, leaves mode and padding at NONE, and hands it to the encrypt or
 * decrypt that takes a CipherArgs. Those call cipher, which builds the key, gets a Cipher for the
 * transformation string, streams the input through a CipherInputStream into the output and then
 * calls autoClose. The same CipherArgs is returned, so the caller reads the result from its
 * output, which is in memory unless another stream was set.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {
	private static void cipher(CipherArgs args, int mode)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 鍵の生成
		SecretKeySpec secretKeySpec = createSecretKey(args);

		Cipher cipher = Cipher.getInstance(args.getTransferString());
		cipher.init(mode, secretKeySpec);

		// The cipher works as bytes are read; at end of input the CipherInputStream finishes the
		// cipher, so the last padded block comes out before streamCopy returns.
		InputStream is = new CipherInputStream(args.getInput(), cipher);
		OutputStream os = args.getOutput();
		streamCopy(is, os);
		// Runs after the copy, so file streams close only once all output is flushed, while
		// in-memory streams stay open for reading.
		args.autoClose();
	}

	private static SecretKeySpec createSecretKey(CipherArgs args) {
		// With no key set, getKeyBinary returns null and key.length throws.
		byte[] key = args.getKeyBinary();

		// Measured in bits to match the CipherType tables.
		int length = key.length * 8;
		if (args.isAutoKeyClean()) {
			// 暗号種別に合致しているかチェック
			int[][] list = args.getCipherType().getKeyLengthArray();
			boolean allowKeyLength = false;
			// A one-element entry is an exact length, and a two-element entry is an inclusive
			// range.
			for (int[] keyLength : list)
				if (keyLength.length == 1) {
					if (keyLength[0] == length) {
						allowKeyLength = true;
						break;
					}
				} else if (keyLength.length == 2) {
					if (keyLength[0] <= length && length <= keyLength[1]) {
						allowKeyLength = true;
						break;
					}
				}

			if (!allowKeyLength) {
				// Keeps the upper end of each entry, e.g. AES gives [128, 192, 256] and Blowfish
				// gives [448].
				int[] lengthList = new int[list.length];
				for (int i = 0; i < list.length; i++)
					lengthList[i] = list[i][list[i].length - 1];

				for (int i = 0; i < lengthList.length; i++) {
					int before = (i == 0) ? 0
							: lengthList[i - 1];
					int now = lengthList[i];
					// Picks the first size at or above the key, or the largest one if the key is
					// longer than all of them. For AES, an 80-bit key goes into 128 bits, a
					// 160-bit key into 192, and a 320-bit key into 256.
					if ((before <= length && length <= now)
							|| lengthList.length - 1 == i) {
						// Shorter keys are copied whole and the rest of temp stays zero, e.g. 10
						// bytes into 16. Longer keys are cut to now / 8 bytes, e.g. a 64-byte
						// Blowfish key keeps its first 56.
						int copyLength = (length < now) ? key.length : now / 8;

						byte[] temp = new byte[now / 8];
						System.arraycopy(key, 0, temp, 0, copyLength);
						key = temp;
						break;
					}
				}
			}
		}

		return new SecretKeySpec(key, args.getCipherType()
				.getAlgorithmName());
	}

	public static CipherArgs decrypt(String key, String value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyString(key);
		args.setInputString(value);
		args.setCipherType(type);

		return decrypt(args);
	}

	public static CipherArgs decrypt(String key, byte[] value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyString(key);
		args.setInputBinary(value);
		args.setCipherType(type);

		return decrypt(args);
	}

	public static CipherArgs decrypt(CipherArgs args) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		cipher(args, Cipher.DECRYPT_MODE);
		return args;
	}

	public static CipherArgs decrypt(byte[] key, String value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyBinary(key);
		args.setInputString(value);
		args.setCipherType(type);

		return decrypt(args);
	}

	public static CipherArgs decrypt(byte[] key, byte[] value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyBinary(key);
		args.setInputBinary(value);
		args.setCipherType(type);

		return decrypt(args);
	}

	public static CipherArgs encrypt(String key, String value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyString(key);
		args.setInputString(value);
		args.setCipherType(type);

		return encrypt(args);
	}

	public static CipherArgs encrypt(String key, byte[] value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyString(key);
		args.setInputBinary(value);
		args.setCipherType(type);

		return encrypt(args);
	}

	public static CipherArgs encrypt(CipherArgs args) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		cipher(args, Cipher.ENCRYPT_MODE);
		return args;
	}

	public static CipherArgs encrypt(byte[] key, String value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyBinary(key);
		args.setInputString(value);
		args.setCipherType(type);

		return encrypt(args);
	}

	public static CipherArgs encrypt(byte[] key, byte[] value, CipherType type)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		// 暗号処理準備
		CipherArgs args = new CipherArgs();
		args.setKeyBinary(key);
		args.setInputBinary(value);
		args.setCipherType(type);

		return encrypt(args);
	}

	/**
	 * Reads until end of stream, then flushes so buffered file output reaches its stream before
	 * autoClose runs.
	 */
	private static void streamCopy(InputStream is, OutputStream os)
			throws IOException {
		byte[] buff = new byte[8192];
		int len = 0;
		while ((len = is.read(buff, 0, buff.length)) != -1)
			os.write(buff, 0, len);
		os.flush();
	}

}
