/*
 * Turns a decoded JSON object (a Map) into Java class source text by filling three templates that
 * are read once from resources. For each entry it builds a field and an accessor from the key's
 * field name and the value's type. For each non-null value it calls back into Creator.create, so
 * nested maps can produce classes named after the capitalised key. The shared has set records
 * names already handled; a name seen before returns null.
 */
package jp.norletor.pigsty.json.creator.util;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.norletor.pigsty.json.creator.Creator;
import jp.norletor.pigsty.json.creator.ICreator;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * ソース生成処理を提供します。
 * {@link Map}をデコードした値から、未生成の名前の場合にクラスソースを生成します。<br />
 *
 */
public class MapCreator implements ICreator {
  /** {@link MapCreator}インスタンスです。 */
  public static final MapCreator INSTANCE = new MapCreator();

  /** 生成に使用するclass.tplを保持します。 */
  private static final String TPL_CLASS = Creator.readResource(MapCreator.class, "resource/class.tpl", Charset.forName("UTF-8"));
  /** 生成に使用するfield.tplを保持します。 */
  private static final String TPL_FIELD = Creator.readResource(MapCreator.class, "resource/field.tpl", Charset.forName("UTF-8"));
  /** 生成に使用するmethod.tplを保持します。 */
  private static final String TPL_METHOD = Creator.readResource(MapCreator.class, "resource/method.tpl", Charset.forName("UTF-8"));

  @SuppressWarnings("unchecked")
  @Override
  public String create(final Configration conf, final Object obj, final Set<String> has, final String name) throws Exception {
    String res = null;
    // Set.add returns false for a name already in the set, so each class name produces source only
    // once and a repeated name yields null.
    if (has.add(name)) {
      final Map<Object,Object> map = (Map<Object,Object>)obj;
      final StringBuilder sbField = new StringBuilder();
      final StringBuilder sbMethod = new StringBuilder();
      for (final Map.Entry<Object,Object> entry : map.entrySet()) {
        final Object k = entry.getKey();
        final Object v = entry.getValue();
        final String n = PropertyUtil.createFieldName(k.toString(), conf);
        // Capitalises the first character for the accessor and nested class name, e.g. "userId"
        // becomes "UserId". A one-character name is upper-cased whole, and an empty name stays
        // empty.
        String un = n;
        if (un.length() > 1)
          un = un.substring(0, 1).toUpperCase() + un.substring(1);
        else
          un = un.toUpperCase();
        // Null values become java.lang.Object. A Map value takes the capitalised key as its type,
        // matching the name passed to the recursive call below. A List value becomes
        // java.util.List<Object>.
        String cn = v == null ? "java.lang.Object" : v.getClass().getCanonicalName();
        if (v != null && PropertyUtil.isAssignableFrom(Map.class, v.getClass()))
          cn = un;
        else if (v != null && PropertyUtil.isAssignableFrom(List.class, v.getClass()))
            cn = "java.util.List<Object>";
        String f = Creator.replaceAll(TPL_FIELD, "$CLASS", cn);
        f = Creator.replaceAll(f, "$NAME", n);
        sbField.append(f);
        String m = Creator.replaceAll(TPL_METHOD, "$CLASS", cn);
        m = Creator.replaceAll(m, "$NAME", n);
        m = Creator.replaceAll(m, "$UNAME", un);
        sbMethod.append(m);
        // Recursion runs once per non-null entry, with the same has set; the value returned by
        // this call is not used here.
        if (v != null) Creator.create(conf, v, has, un);
      }

      // Without a String CREATOR_PACKAGE setting, $PACKAGE is replaced with an empty string and
      // the source has no package declaration.
      final Object cObj = conf.get("CREATOR_PACKAGE");
      String pk = "";
      if (cObj != null && cObj instanceof String) pk = "package " + cObj.toString() + ";";

      String res0 = Creator.replaceAll(TPL_CLASS, "$NAME", name);
      res0 = Creator.replaceAll(res0, "$PACKAGE", pk);
      res0 = Creator.replaceAll(res0, "$FIELD", sbField.toString());
      res = Creator.replaceAll(res0, "$METHOD", sbMethod.toString());
    }
    return res;
  }

}
