/*
 * Maps a value to Character by taking the first character of its string form; a Character passes
 * through. Null input or an empty string gives '\0' for a primitive char target and null for the
 * wrapper.
 */
package jp.norletor.pigsty.json.convertor.lang;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Characterコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class CharacterConvertor implements IConvertor<Character> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final CharacterConvertor INSTANCE = new CharacterConvertor();

    @Override
    public Character convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        Character res = new Character('\0');

        boolean isPrimitive;
        if (obj instanceof Character) {
            return (Character) obj;
        } else {
            isPrimitive = destClasses != null && destClasses.length > 0 && destClasses[0].isPrimitive();
        }

        // Example: "abc" gives 'a' and Integer 42, rendered as "42", gives '4'; an exception from
        // PropertyUtil.toString is not caught here and propagates.
        if (obj == null) {
            // nullの場合はプリミティブならデフォルト値
            return isPrimitive ? res : null;
        } else {
            // Stringに変換して最初の1文字を取り出す
            String str = PropertyUtil.toString(obj);
            // 空文字の場合はプリミティブならデフォルト値
            res = (str == null || str.length() == 0) ? (isPrimitive ? new Character('\0') : null) : new Character(str.charAt(0));
        }
        return res;
    }

}
