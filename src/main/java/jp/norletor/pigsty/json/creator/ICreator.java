package jp.norletor.pigsty.json.creator;

import java.util.Set;

import jp.norletor.pigsty.json.util.Configration;

/**
 * クリエーターのインターフェース
 */
public interface ICreator {
    /**
     * クラスファイルを生成する。
     * @param conf コンフィグレーション
     * @param obj 対象オブジェクト
     * @param has クラス一覧
     * @param name 対象クラスの名前
     * @return クラス定義
     * @throws Exception 変換エラー
     */
    String create(final Configration conf, final Object obj, final Set<String> has,
            final String name) throws Exception;
}
