package jp.norletor.pigsty.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.util.Configration;

/**
 * Dson and Convertor as the app's backup uses them: beans written with Dson.encodes and read back
 * with Dson.decodes plus Convertor.convert.
 */
public class DsonTest {

	/** Kind of an item. */
	public enum Kind { PAGE, FOLDER }

	/** A small bean like the app's *Info models. */
	public static class Item {
		private long id;
		private String title;
		private boolean folder;
		private Kind kind;
		private Date created;
		private List<String> tags;

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public boolean isFolder() { return folder; }
		public void setFolder(boolean folder) { this.folder = folder; }
		public Kind getKind() { return kind; }
		public void setKind(Kind kind) { this.kind = kind; }
		public Date getCreated() { return created; }
		public void setCreated(Date created) { this.created = created; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	private static Item item(long id, String title, boolean folder, Kind kind, String... tags) {
		Item item = new Item();
		item.setId(id);
		item.setTitle(title);
		item.setFolder(folder);
		item.setKind(kind);
		// whole seconds: the default date text has no milliseconds
		item.setCreated(new Date(1700000000000L + id * 1000L));
		item.setTags(new ArrayList<String>(Arrays.asList(tags)));
		return item;
	}

	private static void assertItem(Item expected, Item actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getTitle(), actual.getTitle());
		assertEquals(expected.isFolder(), actual.isFolder());
		assertEquals(expected.getKind(), actual.getKind());
		assertEquals(expected.getCreated(), actual.getCreated());
		assertEquals(expected.getTags(), actual.getTags());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void beanListRoundTripThroughMapAndConvertor() throws Exception {
		List<Item> items = Arrays.asList(item(1, "Top", true, Kind.FOLDER),
				item(2, "Example \"page\"", false, Kind.PAGE, "a", "b"),
				item(3, "日本語のタイトル", false, Kind.PAGE, "c"));
		Map<String, Object> backup = new LinkedHashMap<String, Object>();
		backup.put("new_habit", 1);
		backup.put("new_bookmark", items);

		String json = Dson.encodes(backup);
		assertFalse(json.contains("\n"));
		Map<String, Object> map = (Map<String, Object>) Dson.decodes(json, Map.class);
		List<Item> read = (List<Item>) Convertor.convert(new Configration(), map.get("new_bookmark"), ArrayList.class, Item.class);

		assertEquals(ArrayList.class, read.getClass());
		assertEquals(3, read.size());
		for (int i = 0; i < 3; i++) {
			assertItem(items.get(i), read.get(i));
		}
	}

	@Test
	public void beanLineRoundTrip() throws Exception {
		Item item = item(42, "line\r\nbreak", true, Kind.PAGE, "x");
		String json = Dson.encodes(item);

		assertEquals(-1, json.indexOf('\n'));
		assertItem(item, (Item) Dson.decodes(json, Item.class));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void oldSettingsConvertWithNullConf() throws Exception {
		String json = "{'SharedPreferences':{'conf_count':3,'conf_flag':true,'conf_name':'x'},"
				+ " 'Bookmark':[{'id':5,'title':'Old','folder':'1','unknown':0},{'id':'6','title':'Older'}]}";
		Map<String, Object> map = (Map<String, Object>) Dson.decodes(json, Map.class);
		List<Item> list = (List<Item>) Convertor.convert(null, map.get("Bookmark"), ArrayList.class, Item.class);

		Map<String, Object> pref = (Map<String, Object>) map.get("SharedPreferences");
		assertEquals(Integer.valueOf(3), pref.get("conf_count"));
		assertEquals(Boolean.TRUE, pref.get("conf_flag"));
		assertEquals("x", pref.get("conf_name"));
		assertEquals(2, list.size());
		assertEquals(5L, list.get(0).getId());
		assertTrue(list.get(0).isFolder());
		assertEquals(6L, list.get(1).getId());
		assertEquals("Older", list.get(1).getTitle());
		assertFalse(list.get(1).isFolder());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void mapsAndNestedListsRoundTrip() throws Exception {
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("k", "v");
		inner.put("n", Arrays.asList(Arrays.asList(1, 2), Arrays.asList(), Arrays.asList("three")));
		Map<String, Object> src = new LinkedHashMap<String, Object>();
		src.put("inner", inner);
		src.put("sets", new LinkedHashMap<String, Object>(java.util.Collections.singletonMap("s", Arrays.asList("a", "b", "a"))));
		src.put("favicons", java.util.Collections.singletonMap(7L, "7.png"));

		String json = Dson.encodes(src);
		assertEquals("{\"inner\":{\"k\":\"v\",\"n\":[[1,2],[],[\"three\"]]},\"sets\":{\"s\":[\"a\",\"b\",\"a\"]},"
				+ "\"favicons\":{\"7\":\"7.png\"}}", json);
		Map<String, Object> map = (Map<String, Object>) Dson.decodes(json, Map.class);
		assertEquals(inner, map.get("inner"));

		Map<String, HashSet<String>> sets = (Map<String, HashSet<String>>) Convertor.convert(new Configration(),
				map.get("sets"), Map.class, String.class, HashSet.class, String.class);
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), sets.get("s"));
		assertEquals(HashSet.class, sets.get("s").getClass());
		Map<Long, String> favicons = (Map<Long, String>) Convertor.convert(new Configration(),
				map.get("favicons"), HashMap.class, Long.class, String.class);
		assertEquals(java.util.Collections.singletonMap(7L, "7.png"), favicons);
	}

	@Test
	public void stringEscapesAreWrittenAndReadBack() throws Exception {
		String text = "q\" s\\ /\b\f\n\r\t\u0001\u2028é";
		String json = Dson.encodes(java.util.Collections.singletonMap("text", text));

		assertEquals("{\"text\":\"q\\\" s\\\\ /\\b\\f\\n\\r\\t\\u0001\\u2028é\"}", json);
		assertEquals(text, ((Map<?, ?>) Dson.decodes(json, Map.class)).get("text"));
	}

	@Test
	public void numbersBooleansAndNullAreWrittenAsJson() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("skipped", null);
		map.put("values", Arrays.asList(1, -2L, 2.5, new java.math.BigDecimal("1E+3"), true, false, null, Double.NaN));

		assertEquals("{\"values\":[1,-2,2.5,1E+3,true,false,null,null]}", Dson.encodes(map));
	}

	@Test
	public void cyclicListIsWrittenAsNullAtTheCycle() throws Exception {
		List<Object> list = new ArrayList<Object>();
		list.add("a");
		list.add(list);

		assertEquals("[\"a\",null]", Dson.encodes(list));
	}
}
