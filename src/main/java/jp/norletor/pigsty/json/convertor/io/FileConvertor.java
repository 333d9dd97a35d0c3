/*
 * Turns a value into a java.io.File: null stays null, a File is returned unchanged, and anything
 * else is rendered with PropertyUtil.toString and used as a path.
 */
package jp.norletor.pigsty.json.convertor.io;

import java.io.File;

import jp.norletor.pigsty.json.convertor.IConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Json変換用Fileコンバータクラス.
 *
 * シングルトンで使う
 *
 */
public class FileConvertor implements IConvertor<File> {

    /** Jsonオブジェクト変換用コンバータシングルトンインスタンス. */
    public static final FileConvertor INSTANCE = new FileConvertor();

    @Override
    public File convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        File file;
        if (obj == null) {
            file = null;
        } else if (obj instanceof File){
            file = (File) obj;
        } else {
            file = null;
            // Any exception while building the path leaves the result null instead of propagating
            // it.
            try {
                file = new File(PropertyUtil.toString(obj));
            } catch (Exception e) {
                // 変換できないものはnull
            }
        }
        return file;
    }
}
