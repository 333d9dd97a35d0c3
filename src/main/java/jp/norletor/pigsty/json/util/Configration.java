package jp.norletor.pigsty.json.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * エンコード・デコード・変換の設定値と、変換中の階層情報を保持するクラス.
 *
 * キーはConvertorConfigKeys, DecodeConfigKeys, CreatorConfigKeysの定数を使う.
 * 変換中の状態を持つので、1回の処理ごとに生成する.
 */
public class Configration {

    /** 処理できる最大の階層. */
    private static final int MAX_HIERARCHY = 100;

    /** 現在処理中の階層. */
    public int Hierarchy = 0;

    /** 処理中オブジェクトのidentityHashCode(循環参照の検出用). */
    public Set<Integer> hashSet = new HashSet<Integer>();

    /** null値を出力(設定)するかどうか. */
    public boolean isOutputNullValue = false;

    /** 設定値. */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * 最大階層に達しているかどうか.
     *
     * @return これ以上深く処理できない場合true
     */
    public boolean isMaxHierarchy() {
        return this.Hierarchy >= MAX_HIERARCHY;
    }

    /**
     * 設定値を取得する.
     *
     * @param key キー
     * @return 設定値、未設定ならnull
     */
    public Object get(String key) {
        return this.values.get(key);
    }

    /**
     * 設定値を設定する.
     *
     * @param key キー
     * @param value 設定値
     */
    public void put(String key, Object value) {
        this.values.put(key, value);
    }

    /**
     * 設定値を削除する.
     *
     * @param key キー
     */
    public void remove(String key) {
        this.values.remove(key);
    }
}
