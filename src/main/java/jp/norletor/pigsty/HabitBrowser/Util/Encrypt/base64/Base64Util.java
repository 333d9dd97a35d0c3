package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.base64;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streaming Base64 for Base64Args: reads the args' input and writes to its output in blocks, so
 * large files never sit whole in memory. Options: mime wraps the encoded text in CRLF lines of 76
 * characters (otherwise it is one line), urlsafe uses the "-_" alphabet, and fill adds the "="
 * padding. Decoding skips line breaks and other characters outside the alphabet and accepts a
 * last group without padding. Like CipherUtil and HashUtil, the streams are closed afterwards
 * through args.autoClose().
 */
public final class Base64Util {

	/**
	 * エンコード時の読み込み単位.
	 * A multiple of 3 (no padding inside the text) and of 57 (one full MIME line), so encoding
	 * block by block gives the same text as encoding everything at once.
	 */
	private static final int ENCODE_BLOCK = 57 * 144;

	private Base64Util() {
	}

	/**
	 * Base64でデコードする
	 * @param args 入出力と設定
	 * @throws IOException 入出力に失敗した場合
	 */
	public static void decode(Base64Args args) throws IOException {
		int flags = Base64.DEFAULT;
		if (args.isUrlsafe()) {
			flags |= Base64.URL_SAFE;
		}

		InputStream is = args.getInput();
		OutputStream os = args.getOutput();
		byte[] buff = new byte[8192];
		// Base64 characters not decoded yet. Only whole groups of 4 are decoded until the input
		// ends, so a group split between two reads is completed by the next one.
		byte[] text = new byte[buff.length + 4];
		int textLength = 0;
		int len;
		try {
			while ((len = is.read(buff, 0, buff.length)) != -1) {
				for (int i = 0; i < len; i++) {
					if (isBase64Char(buff[i], args.isUrlsafe())) {
						text[textLength++] = buff[i];
					}
				}
				int groupLength = textLength - textLength % 4;
				if (groupLength > 0) {
					os.write(Base64.decode(text, 0, groupLength, flags));
					System.arraycopy(text, groupLength, text, 0, textLength - groupLength);
					textLength -= groupLength;
				}
			}
			// The last group may come without its "=" padding.
			if (textLength > 0) {
				os.write(Base64.decode(text, 0, textLength, flags));
			}
			os.flush();
		} finally {
			args.autoClose();
		}
	}


	/**
	 * Base64でエンコードする
	 * @param args 入出力と設定
	 * @throws IOException 入出力に失敗した場合
	 */
	public static void encode(Base64Args args) throws IOException {
		int flags = args.isMime() ? Base64.CRLF : Base64.NO_WRAP;
		if (args.isUrlsafe()) {
			flags |= Base64.URL_SAFE;
		}
		if (!args.isFill()) {
			flags |= Base64.NO_PADDING;
		}

		InputStream is = args.getInput();
		OutputStream os = args.getOutput();
		byte[] buff = new byte[ENCODE_BLOCK];
		int len;
		try {
			while ((len = readBlock(is, buff)) > 0) {
				os.write(Base64.encode(buff, 0, len, flags));
			}
			os.flush();
		} finally {
			args.autoClose();
		}
	}

	/**
	 * Base64の文字か ("=" を含む). Line breaks and other characters are skipped when decoding.
	 */
	private static boolean isBase64Char(byte c, boolean urlsafe) {
		if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9') || c == '=') {
			return true;
		}
		return urlsafe ? (c == '-' || c == '_') : (c == '+' || c == '/');
	}


	/**
	 * バッファが一杯になるか終端に達するまで読み込む
	 * @return 読み込んだバイト数 (終端なら0)
	 */
	private static int readBlock(InputStream is, byte[] buff) throws IOException {
		int total = 0;
		int len;
		while (total < buff.length && (len = is.read(buff, total, buff.length - total)) != -1) {
			total += len;
		}
		return total;
	}
}
