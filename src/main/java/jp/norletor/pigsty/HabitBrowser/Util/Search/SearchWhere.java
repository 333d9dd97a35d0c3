/*
 * Turns a user's search string into SearchWhere groups, each holding a search type and a keyword
 * list. These groups are then turned into a SQL WHERE fragment of LIKE placeholders and the
 * matching argument array. parse first converts full-width spaces to ASCII and trims. Normal mode
 * puts every space-separated word into one AND group. Special mode works on one shared
 * StringBuilder, removing in turn quoted phrases, a|b OR chains and -word exclusions, and the
 * words left over form the AND group. createWhereSql and createWhereValue must get the same list
 * so that placeholders and values line up.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WHERE句に指定する条件クラス
 */
public final class SearchWhere {
	/**
	 * 検索タイプ
	 */
	public enum SearchType {
		AND, OR, PHRASE, NOT
	};

	/**
	 * フレーズ正規表現パターン
	 */
	private final static Pattern REGEX_PHRASE = Pattern.compile("\\s*\"([^\"]+)\"");
	
	/**
	 * ｏｒ正規表現パターン
	 */
	private final static Pattern REGEX_OR = Pattern.compile("\\s*([^\\s\\|]+\\|([^\\s\\|]+\\|)*[^\\s\\|]+)");
	
	/**
	 * ｎｏｔ正規表現パターン
	 */
	private final static Pattern REGEX_NOT = Pattern.compile("\\s*-([^\\s]+)");

	/**
	 * 検索タイプ
	 */
	private SearchType searchType = SearchType.AND;

	/**
	 * 検索キーワード
	 */
	private List<String> keywordList = new ArrayList<String>();
	
	/**
	 * WHERE句の文字列を生成する。
	 * 
	 * @param columnName
	 *            カラム名
	 * @param whereList
	 *            WHEREオブジェクトリスト
	 * @return WHERE句
	 */
	public static String createWhereSql(
			String columnName, List<SearchWhere> whereList) {
		// Each SearchWhere with keywords becomes one parenthesised group with one placeholder per keyword, and
		// the groups are joined by AND. OR [a,b] on "title" gives "(title LIKE ? OR title LIKE
		// ?)". PHRASE is treated like AND. An empty list gives "".
		StringBuilder resbuilder = new StringBuilder();
		for (SearchWhere where : whereList) {
			if (where.getKeywordList().isEmpty()) {
				continue;
			}
			StringBuilder builder = new StringBuilder();
			switch (where.getSearchType()) {
			case OR:
				for (String kwd : where.getKeywordList()) {
					if (builder.length() > 0) {
						builder.append(" OR ");
					}
					builder.append(columnName).append(" LIKE ?");
				}
				builder.insert(0, "(");
				builder.append(")");
				break;
			case AND:
			case PHRASE:
				for (String kwd : where.getKeywordList()) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append(columnName).append(" LIKE ?");
				}
				builder.insert(0, "(");
				builder.append(")");
				break;
			case NOT:
				for (String kwd : where.getKeywordList()) {
					if (builder.length() > 0) {
						builder.append(" AND ");
					}
					builder.append(columnName).append(" NOT LIKE ?");
				}
				builder.insert(0, "(");
				builder.append(")");
				break;
			}
			if (resbuilder.length() > 0) {
				resbuilder.append(" AND ");
			}
			resbuilder.append(builder.toString());
		}
		return resbuilder.toString();
	}

	/**
	 * WHERE句のパラメータ文字列の値を生成する。
	 * 
	 * @param whereList
	 *            WHEREオブジェクトリスト
	 * @param columnSize
	 *            ＷＨＥＲＥ句に指定するカラムサイズ
	 * @return WHERE句の値
	 */
	public static String[] createWhereValue(
			List<SearchWhere> whereList, int columnSize) {
		// Values are laid out column by column. With keywords [a,b] and columnSize 2, len is 2 and
		// the result is ["%a%","%b%","%a%","%b%"]. This fits a WHERE clause built once per column,
		// with keywords in list order.
		int cnt = 0;
		for (SearchWhere where : whereList) {
			cnt += where.getKeywordList().size() * columnSize;
		}
		int len = cnt / columnSize;
		String[] res = new String[cnt];
		int idx = 0;
		for (SearchWhere where : whereList) {
			for (String kwd : where.getKeywordList()) {
				for (int ii = 0;ii < columnSize;ii++) {
					// The surrounding % signs make LIKE match the keyword anywhere in the column
					// value.
					res[len * ii + idx] = "%" + kwd + "%";
				}
				idx++;
			}
		}
		return res;
	}
	
	/**
	 * 特殊検索時対応でWHEREオブジェクトを生成する。
	 * @param keyword 検索キーワード
	 * @param isSpecialSearch true 特殊検索の場合
	 */
	public static List<SearchWhere> parse(String keyword,
			boolean isSpecialSearch) {
		List<SearchWhere> resList;
		if (keyword == null) {
			resList = new ArrayList<SearchWhere>();
		} else {
			// A null keyword gives an empty list. Otherwise the ideographic full-width space is
			// turned into an ASCII space before splitting.
			String work = keyword.replaceAll(Pattern.quote("　"), " ").trim();
			if (isSpecialSearch) {
				resList = parseSpecial(work);
			} else {
				resList = parseNomarl(work);
			}
		}
		return resList;
	}
	
	private static List<SearchWhere> parseNomarl(String keyword) {
		List<SearchWhere> resList = new ArrayList<SearchWhere>();
		SearchWhere where = new SearchWhere();
		where.searchType = SearchType.AND;
		// Several spaces in a row produce empty pieces, which are filtered out. Empty input gives
		// one AND group with no keywords, and createWhereSql skips it.
		String[] keywords = keyword.split(Pattern.quote(" "));
		for (String kwd : keywords) {
			if (kwd != null && kwd.length() > 0) {
				where.keywordList.add(kwd);
			}
		}
		resList.add(where);
		return resList;
	}

	private static List<SearchWhere> parseSpecial(String keyword) {
		List<SearchWhere> resList = new ArrayList<SearchWhere>();
		StringBuilder builder = new StringBuilder(keyword);
		SearchWhere resWhere = null;
		// The order matters because each step deletes its matches from builder. Phrases go first
		// so that a word inside quotes is not taken as an OR, NOT or AND term. The AND step runs
		// last and takes whatever text remains.
		resWhere = parseSpecialPhrase(builder);
		if (resWhere != null) {
			resList.add(resWhere);
		}
		resWhere = parseSpecialOr(builder);
		if (resWhere != null) {
			resList.add(resWhere);
		}
		resWhere = parseSpecialNot(builder);
		if (resWhere != null) {
			resList.add(resWhere);
		}
		resWhere = parseSpecialAnd(builder);
		if (resWhere != null) {
			resList.add(resWhere);
		}
		return resList;
	}
	
	private static SearchWhere parseSpecialAnd(StringBuilder builder) {
		SearchWhere where = null;
		try {
			// Returns null when only spaces remain, so that no empty AND group is added.
			String[] arry_and = builder.toString().split(Pattern.quote(" "));
			for (String and : arry_and) {
				if (and != null && and.length() > 0) {
					if (where == null) {
						where = new SearchWhere();
						where.searchType = SearchType.AND;
					}
					where.keywordList.add(and);
				}
			}
			if (where != null) {
				return where;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private static SearchWhere parseSpecialNot(StringBuilder builder) {
		try {
			Matcher matcher = REGEX_NOT.matcher(builder.toString());
			SearchWhere where = null;
			while (matcher.find()) {
				if (where == null) {
					where = new SearchWhere();
					where.searchType = SearchType.NOT;
				}
				// Each pattern has one capturing group, so cnt is 2 and the loop runs once, on
				// group 1.
				int cnt = Math.min(2, matcher.groupCount() + 1);
				for (int ii = 1; ii < cnt; ii++) {
					where.keywordList.add(matcher.group(ii));
					// Deletion starts one character before group 1 so the '-' goes too; "x -y z"
					// removes "-y" and leaves "x  z".
					int st = matcher.start(ii) == 0 ? 0 : matcher
							.start(ii) - 1;
					int end = matcher.end(ii);
					builder.delete(st, end);
				}
				// The matcher is rebuilt on the edited text because the deletion shifted every
				// later position.
				matcher = REGEX_NOT.matcher(builder.toString());
			}
			if (where != null) {
				return where;
			}
		} catch (Exception ex) {
			// A failure prints its stack trace and returns null, so this step adds no group.
			ex.printStackTrace();
		}
		return null;
	}
	
	private static SearchWhere parseSpecialOr(StringBuilder builder) {
		try {
			Matcher matcher = REGEX_OR.matcher(builder
					.toString());
			SearchWhere where = null;
			while (matcher.find()) {
				if (where == null) {
					where = new SearchWhere();
					where.searchType = SearchType.OR;
				}
				int cnt = Math.min(2, matcher.groupCount() + 1);
				for (int ii = 1; ii < cnt; ii++) {
					// "a|b|c" gives the keywords a, b and c. The match must have at least one '|'
					// with no spaces around it, so a single word is never read as an OR.
					String[] ors = matcher.group(ii).split(Pattern.quote("|"));
					for (String or : ors) {
						where.keywordList.add(or);
					}
					// Both branches give start(1), so only the chain itself is deleted: "x a|b y"
					// becomes "x  y".
					int st = matcher.start(ii) == 0 ? 0 : matcher
							.start(ii);
					int end = matcher.end(ii);
					builder.delete(st, end);
				}
				matcher = REGEX_OR.matcher(builder.toString());
			}
			if (where != null) {
				return where;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private static SearchWhere parseSpecialPhrase(StringBuilder builder) {
		try {
			Matcher matcher = REGEX_PHRASE.matcher(builder.toString());
			SearchWhere where = null;
			while (matcher.find()) {
				if (where == null) {
					where = new SearchWhere();
					where.searchType = SearchType.PHRASE;
				}
				int cnt = Math.min(2, matcher.groupCount() + 1);
				for (int ii = 1; ii < cnt; ii++) {
					where.keywordList.add(matcher.group(ii));
					// start-1 and end+1 also delete the opening and closing quotes; "\"foo bar\"
					// baz" leaves " baz", with "foo bar" kept as one keyword.
					int st = matcher.start(ii) == 0 ? 0 : matcher
							.start(ii) - 1;
					int end = matcher.end(ii) + 1;
					builder.delete(st, end);
				}
				matcher = REGEX_PHRASE.matcher(builder.toString());
			}
			if (where != null) {
				return where;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public List<String> getKeywordList() {
		return keywordList;
	}

	public SearchType getSearchType() {
		return searchType;
	}
}
