/*
 * Keeps the enabled simple gestures in memory, keyed by direction and pointer joined with a colon.
 * reload builds a fresh map from TableGestureSimple.selectEnable and swaps it in by replacing the
 * volatile reference. getGesture therefore always reads one complete map.
 */
package jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Util;

import java.util.HashMap;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;

public class GestureSimpleManager {
	
	/**
	 * Only reload replaces this reference, and it fills the new map before publishing it.
	 */
	private static volatile HashMap<String, GestureSimpleInfo> map = new HashMap<>();
	
	public static GestureSimpleInfo getGesture(GestureSimpleInfo info) {
		GestureSimpleInfo result = null;
		
		if (!Is.isBlank(info.getDirection())) {
			String key = info.getDirection() + ":" + info.getPointer();
			// The reference is read once, so containsKey and get use the same map even if reload
			// swaps it between them.
			HashMap<String, GestureSimpleInfo> current = map;
			if (current.containsKey(key)) {
				result = current.get(key);
			}
		}

		return result;
	}
	
	/**
	 * reload runs through ThreadUtil.run, so lookups use the previous map, empty at first, until
	 * it finishes.
	 */
	public static void init() {
		ThreadUtil.run(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}
	
	public static void reload() {
		List<GestureSimpleInfo> list = TableGestureSimple.selectEnable();
		HashMap<String, GestureSimpleInfo> newMap = new HashMap<>();
		
		for (GestureSimpleInfo gs : list) {
			String key = gs.getDirection() + ":" + gs.getPointer();
			// The first row for a key wins, so selectEnable's row order decides between
			// duplicates.
			if (!newMap.containsKey(key)) {
				newMap.put(key, gs);
			}
		}
		map = newMap;
	}
}
