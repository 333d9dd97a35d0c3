/*
 * Extends the shared stream holder with what a cipher needs: a key stream, plus cipher, mode and
 * padding choices that getTransferString folds into the transformation name passed to
 * Cipher.getInstance. The defaults are Blowfish with NONE mode and NONE padding, and autoKeyClean
 * is on, so the key may be resized to a length the cipher type allows. Hex helpers pair output
 * with input so encrypted bytes can travel as text.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.cipher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.AbstractEncryptArgs;

public class CipherArgs extends AbstractEncryptArgs {
	private CipherType cipherType = CipherType.Blowfish;
	private CipherModeType modeType = CipherModeType.NONE;
	private CipherPaddingType paddingType = CipherPaddingType.NONE;
	/**
	 * When true, the key builder pads or cuts the key to a length listed for cipherType.
	 */
	private boolean autoKeyClean = true;
	private boolean memoryKey = false;
	private InputStream key = null;

	public CipherArgs() {
	}

	public CipherType getCipherType() {
		return cipherType;
	}

	public InputStream getKey() {
		return this.key;
	}

	/**
	 * Reads the key stream to its end, so the stream is used up after one call. Returns null when
	 * no key is set or a read fails.
	 */
	public byte[] getKeyBinary() {
		byte[] data = null;
		if (this.key != null)
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[8196];
				int len = 0;
				while ((len = this.key.read(buff, 0, buff.length)) > -1)
					baos.write(buff, 0, len);
				data = baos.toByteArray();
			} catch (Exception e) {
			}
		return data;
	}

	public CipherModeType getModeType() {
		return modeType;
	}

	public String getOutputBinaryString() {
		return AbstractEncryptArgs.toHexString(this.getOutputBinary());
	}

	public CipherPaddingType getPaddingType() {
		return paddingType;
	}

	public String getTransferString() {
		// Both NONE gives just the algorithm name and leaves mode and padding to the provider's
		// defaults. Otherwise it gives the full form, e.g. AES with NONE mode and PKCS5Padding
		// gives "AES/ECB/PKCS5Padding".
		return (modeType == CipherModeType.NONE && paddingType == CipherPaddingType.NONE) ? cipherType
				.getAlgorithmName()
				: (cipherType.getAlgorithmName() + "/"
						+ modeType.getModeName() + "/" + paddingType
							.getPaddingName());
	}

	public boolean isAutoKeyClean() {
		return autoKeyClean;
	}

	public void setAutoKeyClean(boolean autoKeyClean) {
		this.autoKeyClean = autoKeyClean;
	}

	public void setCipherType(CipherType cipherType) {
		this.cipherType = cipherType;
	}

	/**
	 * Reverses getOutputBinaryString, e.g. "0aff" becomes the input bytes {10, -1}.
	 */
	public void setInputHexString(String hexString)
			throws UnsupportedEncodingException {
		setInputBinary(AbstractEncryptArgs.toBinary(hexString));
	}

	public void setKey(InputStream is) {
		this.memoryKey = (is != null && is instanceof ByteArrayInputStream) ? true
				: false;
		this.key = is;
	}

	public void setKeyBinary(byte[] data) {
		setKey(new ByteArrayInputStream(data));
	}

	public void setKeyBinary(byte[] data, int offset, int len) {
		setKey(new ByteArrayInputStream(data, offset, len));
	}

	public void setKeyFile(File file) throws FileNotFoundException {
		setKey(new BufferedInputStream(new FileInputStream(file)));
	}

	public void setKeyString(String str) throws UnsupportedEncodingException {
		setKey(new ByteArrayInputStream(str.getBytes(this.getCharset())));
	}

	public void setModeType(CipherModeType modeType) {
		this.modeType = modeType;
	}

	public void setPaddingType(CipherPaddingType paddingType) {
		this.paddingType = paddingType;
	}
}
