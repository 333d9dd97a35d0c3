/*
 * Tests `StreamDecoder` directly, mostly with a fresh default `Configration`. It covers single-
 * and double-quoted strings with their escapes, turning unescaping off, and which Java types
 * numbers become. It also covers reading back what `Dson.encodes` wrote to a UTF-16 stream and a
 * Shift_JIS file, the `NumberFormatException` raised for malformed values, and the partial result
 * returned for truncated input.
 */
package jp.norletor.pigsty.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.norletor.pigsty.json.decoder.DecodeConfigKeys;
import jp.norletor.pigsty.json.decoder.StreamDecoder;
import jp.norletor.pigsty.json.util.Configration;

/**
 * StreamDecoder with the string and number parsers and the input streams.
 */
public class StreamDecoderTest {

	/**
	 * JUnit creates this directory before each test and deletes it afterwards, so the written file
	 * does not outlive the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Object decode(String json) {
		return new StreamDecoder().decode(new Configration(), json);
	}

	/**
	 * Builds a new map on each call, so the expected value is built separately from the one that
	 * was encoded.
	 */
	private static Map<String, Object> sample() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("title", "日本語 ‘テスト’ \"q\"");
		map.put("list", Arrays.asList(1, "二", true));
		return map;
	}

	@Test
	public void bothQuoteStylesAndEscapes() {
		Map<?, ?> map = (Map<?, ?>) decode("{'single':'it\\'s \"x\"', \"double\":\"say \\\"hi\\\" 'y'\","
				+ " 'esc':'\\\\\\/\\b\\f\\n\\r\\t\\u0041\\u3042'}");

		assertEquals("it's \"x\"", map.get("single"));
		assertEquals("say \"hi\" 'y'", map.get("double"));
		assertEquals("\\/\b\f\n\r\tAあ", map.get("esc"));
	}

	@Test
	public void unescapeOffKeepsBackslashes() {
		Configration conf = new Configration();
		// With unescaping turned off, escape sequences stay in the decoded string as raw text,
		// backslashes included.
		conf.put(DecodeConfigKeys.DECODE_STRING_UNESCAPE, Boolean.FALSE);
		List<?> list = (List<?>) new StreamDecoder().decode(conf, "[\"a\\\"b\\n\\u0041\"]");

		assertEquals(Arrays.asList("a\\\"b\\n\\u0041"), list);
	}

	@Test
	public void numbersBooleansAndNull() {
		List<?> list = (List<?>) decode("[0, -12,3000000000 ,1.5,-2.5e3,123456789012345678901234567890,true,false,null]");

		// Numbers take the smallest fitting type: 0 and -12 become `Integer`, and 3000000000
		// exceeds `Integer.MAX_VALUE` (2147483647) so it becomes `Long`; a fraction, an exponent
		// or a value beyond `long` becomes `BigDecimal`.
		assertEquals(Arrays.asList(0, -12, 3000000000L, new BigDecimal("1.5"), new BigDecimal("-2.5e3"),
				new BigDecimal("123456789012345678901234567890"), true, false, null), list);
		Map<?, ?> map = (Map<?, ?>) decode("{\"a\":1,\"b\":{\"c\":-0.5},\"d\":null}");
		assertEquals(1, map.get("a"));
		assertEquals(new BigDecimal("-0.5"), ((Map<?, ?>) map.get("b")).get("c"));
		assertNull(map.get("d"));
	}

	@Test
	public void utf16StreamRoundTrip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Dson.encodes(sample(), out, "UTF-16");

		// The decoder must be given the same charset the encoder wrote; Java's UTF-16 encoder
		// writes a byte order mark, which its decoder reads back.
		Object read = new StreamDecoder().decode(new Configration(), new ByteArrayInputStream(out.toByteArray()),
				Charset.forName("UTF-16"));
		assertEquals(sample(), read);
	}

	@Test
	public void shiftJisFileRoundTrip() throws Exception {
		File file = folder.newFile("backup.json");
		OutputStream out = new FileOutputStream(file);
		try {
			Dson.encodes(sample(), out, "Shift_JIS");
		} finally {
			// Closing in `finally` flushes the file before it is read back, even if encoding
			// fails.
			out.close();
		}

		assertEquals(sample(), new StreamDecoder().decode(new Configration(), file, Charset.forName("Shift_JIS")));
	}

	@Test
	public void malformedValueThrowsNumberFormatException() {
		for (String json : new String[] { "{\"a\": tru}", "[1:2]", "[1 2x]", "{\"a\":\"\\u12G4\"}" }) {
			try {
				Dson.decodes(json, Map.class);
				fail("no error for " + json);
			} catch (NumberFormatException e) {
				// expected: the parsers report malformed values this way
			} catch (Exception e) {
				// Any exception other than `NumberFormatException` also fails the test, naming the
				// input.
				fail(json + " gave " + e);
			}
		}
	}

	@Test
	public void truncatedInputKeepsWhatWasRead() {
		// Input that ends early still yields the values read so far: open arrays keep their
		// elements, and an unclosed string keeps its text.
		assertEquals(Arrays.asList(1, Arrays.asList("ab", 2)), decode("[1,['ab',2"));
		assertEquals(Arrays.asList("unclosed"), decode("[\"unclosed"));
	}
}
