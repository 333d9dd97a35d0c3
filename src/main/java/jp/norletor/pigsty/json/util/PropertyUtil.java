/*
 * Finds a class's bean properties by reflection and reads or writes them by name. getProperties
 * builds a name-sorted map once per class and caches it for getFieldNames and setProperty. The map
 * holds public getter/setter pairs whose setter takes exactly the getter's return type, plus
 * non-static, non-final public fields not already taken by a method. A write goes through
 * MethodFieldInfo.setProperty, which flattens the declared generic type with addClasses and passes
 * the classes to Convertor.convert before calling the setter or setting the field. createFieldName
 * turns a delimited JSON key into camel case when the Configration holds a delimiter.
 */
package jp.norletor.pigsty.json.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jp.norletor.pigsty.json.convertor.Convertor;
import jp.norletor.pigsty.json.convertor.ConvertorConfigKeys;

/**
 * Json変換用のリフレクションユーティリティ.
 *
 * Beanのプロパティは、getter(get/is)とsetterの組、またはpublicフィールド.
 */
public final class PropertyUtil {

    /** クラスごとのプロパティ一覧(名前順). */
    private static final Map<Class<?>, Map<String, MethodFieldInfo>> CACHE =
            new ConcurrentHashMap<Class<?>, Map<String, MethodFieldInfo>>();

    /**
     * Beanのプロパティ情報.
     */
    public static final class MethodFieldInfo {
        /** プロパティ名. */
        private final String fieldName;
        /** getter(フィールドの場合null). */
        private final Method getter;
        /** setter(フィールドの場合null). */
        private final Method setter;
        /** publicフィールド(メソッドの場合null). */
        private final Field field;

        /**
         * コンストラクタ.
         *
         * @param fieldName プロパティ名
         * @param getter getter
         * @param setter setter
         * @param field publicフィールド
         */
        private MethodFieldInfo(String fieldName, Method getter, Method setter, Field field) {
            // A method property has getter and setter and a null field; a field property has only
            // field, so the read and write paths choose by testing getter or setter for null.
            this.fieldName = fieldName;
            this.getter = getter;
            this.setter = setter;
            this.field = field;
        }

        /**
         * プロパティ値を取得する.
         *
         * @param bean 対象Bean
         * @return プロパティ値
         * @throws Exception 取得エラー
         */
        public Object getProperty(Object bean) throws Exception {
            return (this.getter != null) ? this.getter.invoke(bean) : this.field.get(bean);
        }

        /**
         * プロパティ名を取得する.
         *
         * @return プロパティ名
         */
        public String getFieldName() {
            return this.fieldName;
        }

        /**
         * 値をプロパティの型(総称型の要素型を含む)に変換して設定する.
         *
         * @param conf 拡張設定値リスト
         * @param bean 対象Bean
         * @param value 設定する値
         * @throws Exception 変換・設定エラー
         */
        private void setProperty(Configration conf, Object bean, Object value) throws Exception {
            // The setter's first parameter is its only one, because getProperties looks setters up
            // with exactly one parameter type.
            Type type = (this.setter != null) ? this.setter.getGenericParameterTypes()[0] : this.field.getGenericType();
            // List<BookmarkInfo> becomes {List, BookmarkInfo}, the form Convertor takes.
            List<Class<?>> classes = new ArrayList<Class<?>>();
            addClasses(type, classes);
            // Conversion runs before the setter call or field write, so a value that fails to
            // convert throws and leaves the bean unchanged.
            Object v = Convertor.convert(conf, value, classes.toArray(new Class<?>[classes.size()]));
            if (this.setter != null) {
                this.setter.invoke(bean, v);
            } else {
                this.field.set(bean, v);
            }
        }
    }

    /**
     * 文字列に変換する.
     *
     * @param obj 対象
     * @return toStringの結果、nullはnull
     */
    public static String toString(Object obj) {
        return (obj == null) ? null : obj.toString();
    }

    /**
     * 引数なしコンストラクタでインスタンスを生成する(非公開コンストラクタも可).
     *
     * @param cls 生成するクラス
     * @return 生成したインスタンス
     * @throws Exception 生成できない場合
     */
    public static Object newInstance(Class<?> cls) throws Exception {
        // Only a no-argument constructor is found; without one getDeclaredConstructor throws
        // NoSuchMethodException, and setAccessible(true) lets a private one be called.
        Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * クラスのプロパティ一覧を名前順で取得する.
     *
     * @param cls 対象クラス
     * @return プロパティ一覧
     */
    public static List<MethodFieldInfo> getFieldNames(Class<?> cls) {
        // A new list of the cached values, so changes to it never reach the cache; the order is
        // the TreeMap's key order.
        return new ArrayList<MethodFieldInfo>(getProperties(cls).values());
    }

    /**
     * Beanのプロパティに値を設定する. 値はプロパティの型に変換する.
     * 該当するプロパティがない名前は無視する.
     *
     * @param conf 拡張設定値リスト
     * @param bean 対象Bean
     * @param name プロパティ名
     * @param value 設定する値
     * @throws Exception 変換・設定エラー
     */
    public static void setProperty(Configration conf, Object bean, String name, Object value) throws Exception {
        // The lookup is exact and case-sensitive, so a key such as "Name" for the property "name"
        // is dropped without error.
        MethodFieldInfo info = getProperties(bean.getClass()).get(name);
        if (info != null) {
            info.setProperty(conf, bean, value);
        }
    }

    /**
     * Jsonのキーからフィールド名を作る.
     *
     * CONVERT_FIELDNAME_DELIMITERが設定されていれば、区切り文字の次の文字を大文字にしてつなげる
     * (区切り文字"_"なら"last_date"→"lastDate"). 未設定ならそのまま.
     *
     * @param name Jsonのキー
     * @param conf 拡張設定値リスト
     * @return フィールド名
     */
    public static String createFieldName(String name, Configration conf) {
        Object delimiter = (conf == null) ? null : conf.get(ConvertorConfigKeys.CONVERT_FIELDNAME_DELIMITER);
        if (name == null || delimiter == null || delimiter.toString().length() == 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        // Pattern.quote makes the delimiter literal, so "." splits only on dots. Empty parts are
        // skipped: "_last__date" with "_" splits into "", "last", "", "date" and gives "lastDate".
        // The first kept part keeps its case, so "Last_date" gives "LastDate".
        for (String part : name.split(Pattern.quote(delimiter.toString()))) {
            if (part.length() == 0) {
                continue;
            }
            sb.append((sb.length() == 0) ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return sb.toString();
    }

    /**
     * cがbaseに代入可能かどうか.
     *
     * @param base 代入先のクラス
     * @param c 判定するクラス
     * @return 代入可能ならtrue、cがnullならfalse
     */
    public static boolean isAssignableFrom(Class<?> base, Class<?> c) {
        return c != null && base.isAssignableFrom(c);
    }

    /**
     * クラスのプロパティを名前をキーにして取得する.
     *
     * @param cls 対象クラス
     * @return 名前順のプロパティ
     */
    private static Map<String, MethodFieldInfo> getProperties(Class<?> cls) {
        // The returned map is the cached instance shared by every later caller.
        Map<String, MethodFieldInfo> res = CACHE.get(cls);
        if (res != null) {
            return res;
        }
        res = new TreeMap<String, MethodFieldInfo>();
        for (Method getter : cls.getMethods()) {
            String name = getter.getName();
            Class<?> type = getter.getReturnType();
            // "get" gives a prefix of 3 for any return type; "is" gives 2 only with a boolean or
            // Boolean return, so an int isEmpty() gets 0 and is skipped, as are a bare "get", a
            // void return, any parameter or a static method.
            int prefix = name.startsWith("get") ? 3
                    : (name.startsWith("is") && (type == boolean.class || type == Boolean.class)) ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || type == void.class
                    || getter.getParameterTypes().length != 0 || Modifier.isStatic(getter.getModifiers())) {
                continue;
            }
            // Only a getter with a setter of the same type is a property; getClass has none.
            try {
                // getMethod needs the parameter type to equal the getter's return type: isActive()
                // returning boolean pairs with setActive(boolean), not setActive(Boolean).
                Method setter = cls.getMethod("set" + name.substring(prefix), type);
                if (!Modifier.isStatic(setter.getModifiers())) {
                    String n = name.substring(prefix);
                    // "getURL" stays "URL", as in the JavaBeans rule
                    if (n.length() == 1 || !Character.isUpperCase(n.charAt(1))) {
                        n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
                    }
                    // If getFlag and isFlag both qualify, whichever getMethods lists later
                    // replaces the other, and that order is not fixed.
                    res.put(n, new MethodFieldInfo(n, getter, setter, null));
                }
            } catch (NoSuchMethodException e) {
                // setterのないgetterは対象外
            }
        }
        for (Field f : cls.getFields()) {
            int m = f.getModifiers();
            // A method property of the same name takes precedence over a field.
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !res.containsKey(f.getName())) {
                res.put(f.getName(), new MethodFieldInfo(f.getName(), null, null, f));
            }
        }
        CACHE.put(cls, res);
        return res;
    }

    /**
     * 型をConvertorに渡すクラスの並びに展開する.
     *
     * Map&lt;String, Set&lt;String&gt;&gt;は{Map, String, Set, String}になる.
     *
     * @param type 型
     * @param out 展開先
     */
    private static void addClasses(Type type, List<Class<?>> out) {
        if (type instanceof Class<?>) {
            out.add((Class<?>) type);
        } else if (type instanceof ParameterizedType) {
            // Raw type first, then each argument depth-first: Map<String, List<Integer>> gives
            // {Map, String, List, Integer}.
            out.add((Class<?>) ((ParameterizedType) type).getRawType());
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                addClasses(arg, out);
            }
        } else if (type instanceof GenericArrayType) {
            // Only the component's first class is kept: List<String>[] gives List[].class and
            // drops String.
            List<Class<?>> component = new ArrayList<Class<?>>();
            addClasses(((GenericArrayType) type).getGenericComponentType(), component);
            out.add(Array.newInstance(component.get(0), 0).getClass());
        } else if (type instanceof WildcardType) {
            // "? extends Number" gives Number, while "?" and "? super Integer" give Object, their
            // upper bound.
            addClasses(((WildcardType) type).getUpperBounds()[0], out);
        } else {
            // 型変数は何でも受け取れるObject
            out.add(Object.class);
        }
    }
}
