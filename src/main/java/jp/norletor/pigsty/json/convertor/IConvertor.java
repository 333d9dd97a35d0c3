package jp.norletor.pigsty.json.convertor;

import jp.norletor.pigsty.json.util.Configration;

/**
 * Jsonデシリアライザー用コンバータIF.
 *
 * @param <T> 変換後の戻り値クラス
 */
public interface IConvertor<T> {

    /**
     * objectの値から、詰替え後のオブジェクトを返す.
     *
     * @param conf 拡張設定値リスト
     * @param obj 元になるオブジェクト
     * @param destClasses 特定の型にコンバートするための手がかりとなるカスタムクラス
     * @return 詰替え後のオブジェクト
     * @throws Exception 実行例外
     */
    T convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception;

}
