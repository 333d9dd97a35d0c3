package jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;

/**
 * ユーザーエージェント管理クラス
 *
 * Keeps the rows of TableUserAgent in memory. Id 0 is the WebView's own default agent and has no
 * row; asking for it, or for an id that no longer exists, gives an empty agent string, which makes
 * WebSettings.setUserAgentString fall back to the system default.
 */
public class UserAgentManager {

	/**
	 * ユーザーエージェントリスト (also the lock for reading and refilling it)
	 */
	private static final List<UserAgentInfo> userAgentInfoList = new ArrayList<UserAgentInfo>();

	/**
	 * 初期値のユーザーエージェント (name, agent)
	 */
	private static final String[][] DEFAULT_USER_AGENTS = {
			{ "PC (Windows Chrome)", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36" },
			{ "PC (Mac Safari)", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/601.4.4 (KHTML, like Gecko) Version/9.0.3 Safari/601.4.4" },
			{ "iPhone", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_2_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13D15 Safari/601.1" },
			{ "iPad", "Mozilla/5.0 (iPad; CPU OS 9_2_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13D15 Safari/601.1" },
	};

	/**
	 * ユーザーエージェントの初期化
	 *
	 * The defaults are inserted only while the first-run flag is set (it defaults to true) and the
	 * table is empty. The flag is cleared before inserting, so a failed seed is not tried again.
	 * The list is reloaded on every call.
	 */
	public static synchronized void init() {
		if (App.getPreferenceBoolean("system_useragentmanager_init", true)) {
			App.setPreferenceBoolean("system_useragentmanager_init", false);
			if (TableUserAgent.selectAll().isEmpty()) {
				SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserAgent.getUri(), new SQLiteProvider.OnTransactionListener() {
					@Override
					public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
						int sort = 1;
						for (String[] ua : DEFAULT_USER_AGENTS) {
							UserAgentInfo info = new UserAgentInfo();
							// The row is found by bid everywhere, so each default needs its own id.
							info.setId(IDManager.newId());
							info.setName(ua[0]);
							info.setUserAgent(ua[1]);
							info.setSort(sort++);
							db.insert(TableUserAgent.createContentValues(info));
						}
					}

					@Override
					public void onError(Exception ex) {
					}
				});
			}
		}
		read();
	}

	/**
	 * ユーザーエージェントの再読み込み
	 *
	 * Runs on the calling thread, so the list is up to date when this returns.
	 */
	public static void read() {
		List<UserAgentInfo> list = TableUserAgent.selectAll();
		synchronized (userAgentInfoList) {
			userAgentInfoList.clear();
			userAgentInfoList.addAll(list);
		}
	}

	/**
	 * ユーザーエージェントリストの取得
	 *
	 * @return a copy of the loaded list in sort order
	 */
	public static List<UserAgentInfo> getUserAgentInfoList() {
		synchronized (userAgentInfoList) {
			return new ArrayList<UserAgentInfo>(userAgentInfoList);
		}
	}

	/**
	 * ユーザーエージェント文字列の取得
	 *
	 * @param id ユーザーエージェントID
	 * @return the agent string, or "" for id 0 and unknown ids (the WebView default)
	 */
	public static String getUserAgenet(long id) {
		UserAgentInfo info = find(id);
		return (info == null || info.getUserAgent() == null) ? "" : info.getUserAgent();
	}

	/**
	 * ユーザーエージェント名の取得
	 *
	 * @param id ユーザーエージェントID
	 * @return the name, or the default label for id 0 and unknown ids
	 */
	public static String getUserAgentName(long id) {
		UserAgentInfo info = find(id);
		return info == null ? App.getStrings(R.string.useragent_pattern_list_default) : info.getName();
	}

	/**
	 * 読み込み済みリストからIDで検索
	 */
	private static UserAgentInfo find(long id) {
		synchronized (userAgentInfoList) {
			for (UserAgentInfo info : userAgentInfoList) {
				if (info.getId() == id) {
					return info;
				}
			}
		}
		return null;
	}
}
