package jp.norletor.pigsty.json;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.convertor.lang.StringConvertor;
import jp.norletor.pigsty.json.decoder.StreamDecoder;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * JSONのエンコード・デコードの入口.
 *
 * エンコード結果は改行を含まない1行のJSON.
 */
public final class Dson {

    /**
     * オブジェクトをJSON文字列にする.
     *
     * @param obj Bean, Map, Collection, 配列, 文字列, 数値, 真偽値, Enum, Date, null
     * @return JSON文字列
     * @throws Exception プロパティ取得エラー
     */
    public static String encodes(Object obj) throws Exception {
        StringBuilder sb = new StringBuilder();
        encode(new Configration(), obj, sb);
        return sb.toString();
    }

    /**
     * オブジェクトをJSONにして、指定の文字コードでストリームに書き出す.
     * ストリームはフラッシュするが閉じない.
     *
     * @param obj 対象オブジェクト
     * @param out 出力先
     * @param charset 文字コード名
     * @throws Exception 出力エラー
     */
    public static void encodes(Object obj, OutputStream out, String charset) throws Exception {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, charset));
        encode(new Configration(), obj, writer);
        writer.flush();
    }

    /**
     * JSON文字列をデコードし、指定のクラスに詰め替える.
     *
     * @param json JSON文字列({...}か[...])
     * @param type 変換先クラス(Map.classならMap)
     * @return 変換後のオブジェクト
     * @throws Exception 不正なJSON(NumberFormatException)、変換エラー
     */
    public static Object decodes(String json, Class<?> type) throws Exception {
        Configration conf = new Configration();
        return Convertor.convert(conf, new StreamDecoder().decode(conf, json), type);
    }

    /**
     * 値をJSONにして書き出す.
     *
     * @param conf 設定(階層情報、isOutputNullValue、CONVERT_DATE_TO_STRING)
     * @param obj 対象
     * @param out 出力先
     * @throws Exception 出力エラー
     */
    private static void encode(Configration conf, Object obj, Appendable out) throws Exception {
        if (obj == null || obj instanceof Boolean) {
            out.append(String.valueOf(obj));
        } else if (obj instanceof Number) {
            // NaN and Infinity have no JSON form
            boolean isNaN = (obj instanceof Double || obj instanceof Float) && (Double.isNaN(((Number) obj).doubleValue())
                    || Double.isInfinite(((Number) obj).doubleValue()));
            out.append(isNaN ? "null" : obj.toString());
        } else if (obj instanceof CharSequence || obj instanceof Character) {
            quote(obj.toString(), out);
        } else if (obj instanceof Date) {
            // CONVERT_DATE_TO_STRING as in StringConvertor, default yyyy/MM/dd HH:mm:ss
            quote(StringConvertor.INSTANCE.convert(conf, obj), out);
        } else if (obj instanceof Enum<?>) {
            quote(((Enum<?>) obj).name(), out);
        } else if (obj instanceof Class<?>) {
            quote(((Class<?>) obj).getName(), out);
        } else {
            // Containers and beans: too deep or already being written (a cycle) gives null.
            int hash = System.identityHashCode(obj);
            if (conf.isMaxHierarchy() || !conf.hashSet.add(hash)) {
                out.append("null");
                return;
            }
            conf.Hierarchy++;
            if (obj instanceof Map<?, ?>) {
                boolean first = true;
                out.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                    first = member(conf, String.valueOf(e.getKey()), e.getValue(), first, out);
                }
                out.append('}');
            } else if (obj instanceof Iterable<?> || obj.getClass().isArray()) {
                out.append('[');
                int i = 0;
                if (obj instanceof Iterable<?>) {
                    for (Object o : (Iterable<?>) obj) {
                        out.append((i++ == 0) ? "" : ",");
                        encode(conf, o, out);
                    }
                } else {
                    for (; i < Array.getLength(obj); i++) {
                        out.append((i == 0) ? "" : ",");
                        encode(conf, Array.get(obj, i), out);
                    }
                }
                out.append(']');
            } else {
                List<PropertyUtil.MethodFieldInfo> infos = PropertyUtil.getFieldNames(obj.getClass());
                if (infos.isEmpty()) {
                    // An object without properties (File, Pattern, ...) is written as its text.
                    quote(obj.toString(), out);
                } else {
                    boolean first = true;
                    out.append('{');
                    for (PropertyUtil.MethodFieldInfo info : infos) {
                        first = member(conf, info.getFieldName(), info.getProperty(obj), first, out);
                    }
                    out.append('}');
                }
            }
            conf.Hierarchy--;
            conf.hashSet.remove(hash);
        }
    }

    /**
     * オブジェクトのメンバー("name":value)を書き出す. null値はisOutputNullValueの場合だけ書く.
     *
     * @param conf 設定
     * @param name 名前
     * @param value 値
     * @param first 最初のメンバーかどうか
     * @param out 出力先
     * @return 次のメンバーが最初のメンバーかどうか
     * @throws Exception 出力エラー
     */
    private static boolean member(Configration conf, String name, Object value, boolean first, Appendable out)
            throws Exception {
        if (value == null && !conf.isOutputNullValue) {
            return first;
        }
        out.append(first ? "" : ",");
        quote(name, out);
        out.append(':');
        encode(conf, value, out);
        return false;
    }

    /**
     * 文字列をダブルクォートで囲み、エスケープして書き出す.
     *
     * @param str 文字列
     * @param out 出力先
     * @throws Exception 出力エラー
     */
    private static void quote(String str, Appendable out) throws Exception {
        out.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Other control characters, and U+2028/U+2029 that end a JavaScript line.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
