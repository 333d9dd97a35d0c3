/*
 * Writes generated Java source files for sample objects. create reads the output directory and
 * charset from the Configration, picks a generator by the object's runtime type, and writes the
 * returned text to name.java. Maps go to MapCreator and other Iterables go to IterableCreator; any
 * other type writes nothing. The has set passes straight through to the generator.
 */
package jp.norletor.pigsty.json.creator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.norletor.pigsty.json.creator.util.IterableCreator;
import jp.norletor.pigsty.json.creator.util.MapCreator;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * クラス生成クラス
 */
public final class Creator {
    /**
     * ファイルを出力する
     * @param conf コンフィグレーション
     * @param obj オブジェクト
     * @param name タイプネーム
     * @throws Exception 変換エラー
     */
    public static void create(final Configration conf, final Object obj, final String name) throws Exception {
        // Starts with an empty set of names.
        create(conf, obj, new HashSet<String>(), name);
    }

    /**
     * ファイルを出力する
     * @param conf コンフィグレーション
     * @param obj オブジェクト
     * @param has クラス一覧
     * @param name タイプネーム
     * @throws Exception 変換エラー
     */
    public static void create(final Configration conf, final Object obj, final Set<String> has, final String name)
                                                                                                                   throws Exception {
        // Both values are cast without checks, so the configuration must hold a File and a Charset
        // under these keys; obj must be non-null because getClass is called on it.
        final File file = (File) conf.get(CreatorConfigKeys.CREATOR_OUTPUT_FILE);
        final Charset charset = (Charset) conf.get(CreatorConfigKeys.CREATOR_OUTPUT_CHARSET);
        final Class<?> cls = obj.getClass();
        final ICreator creator = getCreator(cls);
        if (creator != null) {
            final String value = creator.create(conf, obj, has, name);
            // A null or empty result means nothing is written, so no empty file is created.
            if (value != null && value.length() != 0) {
                // ファイル出力
                output(file, name, value, charset);
            }
        }
    }

    /**
     * クリエーターを取得する
     * @param cls 対象クラス
     * @return クリエーター
     */
    public static ICreator getCreator(final Class<?> cls) {
        // Map is tested first, so a type that is both a Map and an Iterable goes to MapCreator;
        // null means no creator handles the type.
        return (PropertyUtil.isAssignableFrom(Map.class, cls)) ? MapCreator.INSTANCE :
                    (PropertyUtil.isAssignableFrom(Iterable.class,
                        cls)) ? IterableCreator.INSTANCE : null;
    }

    /**
     * ファイル出力する。
     * @param file ファイル
     * @param name ファイル名
     * @param value 出力内容
     * @param charset 文字コード
     * @throws Exception 出力エラー
     */
    private static void output(final File file, final String name, final String value, final Charset charset)
                                                                                                              throws Exception {
        // The target is the directory's absolute path, a separator, name and .java, e.g. directory
        // /out with name Foo gives /out/Foo.java; an existing file is overwritten.
        final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                                    file.getAbsolutePath() + File.separator + name + ".java"), charset));
        try {
            bw.write(value);
        } finally {
            bw.close();
        }
    }

    /**
     * テンプレートの読み込み
     * @param cls {@link Class}
     * @param path パス
     * @param charset 文字コード
     * @return 読み込んだ内容
     */
    public static String readResource(final Class<?> cls, final String path, final Charset charset) {
        BufferedReader br = null;
        try {
            // A missing resource makes getResourceAsStream return null, which makes the reader
            // constructor throw and ends in the empty-string result.
            br = new BufferedReader(new InputStreamReader(cls.getResourceAsStream(path), charset));
            final StringBuilder sb = new StringBuilder();
            final char[] buff = new char[1024];
            int len;
            // Reads in chunks of up to 1024 characters and appends only the len characters
            // actually read each time.
            while ((len = br.read(buff, 0, buff.length)) != -1) {
                sb.append(buff, 0, len);
            }
            return sb.toString();
        } catch (final Exception e) {
            // Any error gives an empty string, so a failed read looks the same as an empty
            // resource.
            return "";
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * 文字列を全置換する
     * @param src 元文字列
     * @param before 置換される文字列
     * @param after 置換後の文字列
     * @return 置換後の文字列
     */
    public static String replaceAll(final String src, final String before, final String after) {
        StringBuilder sb = new StringBuilder(src);
        for (;;) {
            // Each pass searches from the start of the current text and replaces the first
            // remaining occurrence, e.g. src abcabc, before b, after X gives aXcabc, then aXcaXc.
            final int index = sb.indexOf(before);
            if (index == -1) {
                break;
            }
            sb = sb.replace(index, before.length() + index, after);
        }
        return sb.toString();
    }
}
