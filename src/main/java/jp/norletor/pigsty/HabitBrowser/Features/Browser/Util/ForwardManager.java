package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;

/**
 * ブックマーク・履歴画面からブラウザへ渡す結果データの作成と読み取り
 *
 */
public class ForwardManager {

	// 定数：

	/** 種類：ブックマーク */
	private static final int KIND_BOOKMARK = 0;

	/** 種類：履歴 */
	private static final int KIND_HISTORY = 1;

	/** Extra：IDの種類 */
	private static final String EXTRA_ID_TYPE = "idtype";

	/** Extra：IDリスト */
	private static final String EXTRA_ID_LIST = "idlist";

	/** Extra：タイトル */
	private static final String EXTRA_TITLE = "title";

	/** Extra：新規タブ */
	private static final String EXTRA_NEW_TAB = "newtab";

	// メソッド：

	/**
	 * 結果データを作成する
	 * @param kind 種類（0:ブックマーク、1:履歴）
	 * @param title タイトル
	 * @param ids ブックマーク（bid）または履歴のIDリスト
	 * @param newTab 新規タブで開くか
	 * @return 結果データ
	 */
	public static Intent createForwardIntentData(int kind, String title, long[] ids, boolean newTab) {
		Intent data = new Intent();
		data.putExtra(EXTRA_ID_TYPE, kind);
		data.putExtra(EXTRA_TITLE, title);
		data.putExtra(EXTRA_ID_LIST, ids);
		data.putExtra(EXTRA_NEW_TAB, newTab);
		return data;
	}

	/**
	 * 種類を取得する
	 * @param data 結果データ
	 * @return 種類（0:ブックマーク、1:履歴）
	 */
	public static int getType(Intent data) {
		return data.getIntExtra(EXTRA_ID_TYPE, KIND_BOOKMARK);
	}

	/**
	 * 新規タブで開くかを取得する
	 * @param data 結果データ
	 * @return 新規タブで開く場合true
	 */
	public static boolean isNewTab(Intent data) {
		return data.getBooleanExtra(EXTRA_NEW_TAB, false);
	}

	/**
	 * タイトルを取得する
	 * @param data 結果データ
	 * @return タイトル
	 */
	public static String getTitle(Intent data) {
		return data.getStringExtra(EXTRA_TITLE);
	}

	/**
	 * 先頭のURLを取得する
	 * @param data 結果データ
	 * @return URL（無い場合はnull）
	 */
	public static String getUrl(Intent data) {
		List<String> urlList = getUrlList(data);
		return urlList.isEmpty() ? null : urlList.get(0);
	}

	/**
	 * IDリストをURLリストに変換する
	 * ブックマークのフォルダIDは直下のブックマークのURLに展開される。
	 * @param data 結果データ
	 * @return URLリスト（IDの順）
	 */
	public static List<String> getUrlList(Intent data) {
		List<String> urlList = new ArrayList<String>();
		long[] ids = data.getLongArrayExtra(EXTRA_ID_LIST);
		if (ids == null) {
			return urlList;
		}
		int kind = getType(data);
		for (long id : ids) {
			if (kind == KIND_HISTORY) {
				HistoryInfo info = TableHistory.select(id);
				if (info != null && info.getUrl() != null) {
					urlList.add(info.getUrl());
				}
			} else {
				urlList.addAll(TableBookmark.getUrl(id));
			}
		}
		return urlList;
	}
}
