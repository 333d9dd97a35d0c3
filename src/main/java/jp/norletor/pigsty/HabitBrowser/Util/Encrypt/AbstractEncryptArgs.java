/*
 * Holds the input, output and charset for a conversion, so callers can supply bytes, text, files
 * or any stream and read results back as bytes or text. Setters go through setInput and setOutput,
 * which record whether the stream is an in-memory byte array stream. Only streams marked that way
 * can be read back by the get...Binary and get...String methods, and only unmarked ones are closed
 * by exit. Text is encoded and decoded with charset, falling back to the platform default when it
 * is null or empty. Static helpers convert between byte arrays and two-digit hex text.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class AbstractEncryptArgs {
	protected String charset = "UTF-8";
	/**
	 * True while input is a ByteArrayInputStream; it lets the in-memory readers work and keeps
	 * exit from closing the stream.
	 */
	private boolean memoryInput = false;
	protected InputStream input = null;
	private boolean memoryOutput = false;
	protected OutputStream output = null;

	/**
	 * When true, autoClose calls exit once processing is done.
	 */
	private boolean autoClose = true;

	public AbstractEncryptArgs() {
	}

	/**
	 * Returns 0 for any text Integer.parseInt rejects, including null, so a bad hex pair never
	 * throws.
	 */
	public static int parseInt16(String hexString) {
		int num = 0;
		try {
			num = Integer.parseInt(hexString, 16);
		} catch (Exception e) {
		}
		return num;
	}

	/**
	 * Each two characters become one byte, e.g. "0aff" gives {0x0a, (byte)0xff = -1}. An odd
	 * trailing character is dropped by the length / 2, and a pair that isn't hex becomes 0.
	 */
	public static byte[] toBinary(String hexString) {
		byte[] data = new byte[hexString.length() / 2];
		int pos = 0;
		int pos2 = 0;
		for (int i = 0, len = hexString.length() / 2; i < len; i++, pos = pos2) {
			pos2 = pos + 2;
			String num = hexString.substring(pos, pos2);
			int j = parseInt16(num);
			data[i] = new Integer(j).byteValue();
		}
		return data;
	}

	public static String toHexString(byte[] data) {
		int i;
		StringBuffer hexString = new StringBuffer();
		for (byte b : data) {
			// Masks off sign extension so a byte of -1 becomes 255 ("ff") rather than a negative
			// int.
			i = ((int) b) & 0xff;
			String hexStr = Integer.toHexString(i);
			// Pads one-digit values, e.g. 10 gives "a" and is written as "0a", so every byte takes
			// exactly two characters that toBinary can split back.
			if (hexStr.length() != 2)
				hexString.append("0");
			hexString.append(hexStr);
		}
		return hexString.toString();
	}

	public void autoClose() {
		if (this.isAutoClose())
			exit();
	}

	public void exit() {
		// 出力用
		try {
			// Byte array streams are left open and assigned so results stay readable through
			// getOutputBinary and getOutputString after processing.
			if (this.output != null && !this.memoryOutput) {
				this.output.close();
				this.output = null;
			}
		} catch (Exception e) {
		}

		// 入力用
		try {
			if (this.input != null && !this.memoryInput) {
				this.input.close();
				this.input = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		exit();
	}

	public String getCharset() {
		return this.charset;
	}

	public InputStream getInput() {
		return this.input;
	}

	/**
	 * Returns null unless input is an in-memory stream, or if reading fails.
	 */
	public byte[] getInputBinary() {
		byte[] data = null;

		if (this.input != null && this.memoryInput)
			try {
				ByteArrayInputStream bais = (ByteArrayInputStream) this.input;
				// mark and reset put the position back, so this peek doesn't use up the input. It
				// returns the bytes not yet read, which need not be the whole array.
				bais.mark(0);
				data = new byte[bais.available()];
				bais.read(data, 0, data.length);
				bais.reset();
			} catch (Exception e) {
				data = null;
			}

		return data;
	}

	public String getInputString() {
		String retString = null;
		if (this.input != null && this.memoryInput)
			try {
				byte[] data;

				ByteArrayInputStream bais = (ByteArrayInputStream) this.input;
				bais.mark(0);
				data = new byte[bais.available()];
				int len = bais.read(data, 0, data.length);
				bais.reset();

				// A null or empty charset falls back to the platform default encoding.
				if (this.charset == null || this.charset.length() == 0)
					retString = new String(data, 0, len);
				else
					retString = new String(data, 0, len, this.charset);
			} catch (Exception e) {
				retString = null;
			}
		return retString;
	}

	public OutputStream getOutput() {
		// Lazily installs a ByteArrayOutputStream through setOutput, so memoryOutput becomes true
		// and the result can be read back afterwards.
		if (this.output == null)
			this.setOutput(new ByteArrayOutputStream());
		return this.output;
	}

	public byte[] getOutputBinary() {
		byte[] retData = null;

		// Returns null when no output is set or when it writes to a file or any other stream that
		// isn't in memory.
		if (this.output != null && this.memoryOutput) {
			try {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) this.output;
				retData = baos.toByteArray();
			} catch (Exception e) {
			}
		}

		return retData;
	}

	public String getOutputString() {
		String retString = null;
		if (this.output != null && this.memoryOutput) {
			try {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) this.output;

				if (this.charset == null || this.charset.length() == 0)
					retString = new String(baos.toByteArray());
				else
					retString = new String(baos.toByteArray(), this.charset);
			} catch (Exception e) {
				retString = null;
			}
		}
		return retString;
	}

	public boolean isAutoClose() {
		return autoClose;
	}

	public void setAutoClose(boolean key) {
		this.autoClose = key;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setInput(InputStream is) {
		// A null stream or one of any other type clears the flag, so exit will close a file stream
		// and the in-memory readers return null.
		this.memoryInput = (is != null && is instanceof ByteArrayInputStream) ? true
				: false;
		this.input = is;
	}

	public void setInputBinary(byte[] data) {
		setInput(new ByteArrayInputStream(data));
	}

	public void setInputBinary(byte[] data, int offset, int len) {
		// Copies only the slice, so later changes to data don't reach the input; an out-of-range
		// offset or len makes arraycopy throw.
		byte[] bytes = new byte[len];
		System.arraycopy(data, offset, bytes, 0, len);
		setInput(new ByteArrayInputStream(bytes));
	}

	public void setInputFile(File file) throws FileNotFoundException {
		setInput(new BufferedInputStream(new FileInputStream(file)));
	}

	public void setInputString(String str)
			throws UnsupportedEncodingException {
		if (this.charset == null || this.charset.length() == 0)
			setInput(new ByteArrayInputStream(str
					.getBytes()));
		else
			setInput(new ByteArrayInputStream(str
					.getBytes(this.charset)));
	}

	public void setOutput(OutputStream os) {
		this.memoryOutput = (os != null && os instanceof ByteArrayOutputStream) ? true
				: false;
		this.output = os;
	}

	public void setOutputBinary(byte[] data) throws IOException {
		// Pre-fills the output with data; anything written later is appended after it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data);
		setOutput(baos);
	}

	public void setOutputBinary(byte[] data, int offset, int len)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data, offset, len);
		setOutput(baos);
	}

	public void setOutputFile(File file) throws FileNotFoundException {
		setOutput(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public void setOutputString(String str) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (this.charset == null || this.charset.length() == 0)
			baos.write(str.getBytes());
		else
			baos.write(str.getBytes(this.charset));
		setOutput(baos);
	}
}
