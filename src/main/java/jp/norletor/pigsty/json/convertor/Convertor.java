/*
 * Picks the converter that turns a decoded JSON value into a requested Java type and runs it. The
 * target type is destClasses[0], and the remaining entries describe element, key and value types;
 * they are passed on unchanged so that nested converters, ListUtil and MapUtil can peel them off.
 * Lookup goes to an exact-class registry first, then to arrays and enums, then to Map, List and
 * other Collection types, and anything left is treated as a bean. The Configration passed along
 * carries the depth and visited-object state used by the container helpers, so one instance is
 * shared through a whole conversion.
 */
package jp.norletor.pigsty.json.convertor;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Pattern;

import jp.norletor.pigsty.json.convertor.array.ArrayConvertor;
import jp.norletor.pigsty.json.convertor.io.FileConvertor;
import jp.norletor.pigsty.json.convertor.lang.BeanConvertor;
import jp.norletor.pigsty.json.convertor.lang.BooleanConvertor;
import jp.norletor.pigsty.json.convertor.lang.ByteConvertor;
import jp.norletor.pigsty.json.convertor.lang.CharacterConvertor;
import jp.norletor.pigsty.json.convertor.lang.ClassConvertor;
import jp.norletor.pigsty.json.convertor.lang.DoubleConvertor;
import jp.norletor.pigsty.json.convertor.lang.EnumConvertor;
import jp.norletor.pigsty.json.convertor.lang.FloatConvertor;
import jp.norletor.pigsty.json.convertor.lang.IntegerConvertor;
import jp.norletor.pigsty.json.convertor.lang.LongConvertor;
import jp.norletor.pigsty.json.convertor.lang.ObjectConvertor;
import jp.norletor.pigsty.json.convertor.lang.ShortConvertor;
import jp.norletor.pigsty.json.convertor.lang.StringBufferConvertor;
import jp.norletor.pigsty.json.convertor.lang.StringBuilderConvertor;
import jp.norletor.pigsty.json.convertor.lang.StringConvertor;
import jp.norletor.pigsty.json.convertor.util.DateConvertor;
import jp.norletor.pigsty.json.convertor.util.ListUtil;
import jp.norletor.pigsty.json.convertor.util.PriorityBlockingQueueConvertor;
import jp.norletor.pigsty.json.convertor.util.PriorityQueueConvertor;
import jp.norletor.pigsty.json.convertor.util.PropertiesConvertor;
import jp.norletor.pigsty.json.convertor.util.StackConvertor;
import jp.norletor.pigsty.json.convertor.util.TreeMapConvertor;
import jp.norletor.pigsty.json.convertor.util.TreeSetConvertor;
import jp.norletor.pigsty.json.convertor.util.UserListConvertor;
import jp.norletor.pigsty.json.convertor.util.UserMapConvertor;
import jp.norletor.pigsty.json.convertor.util.VectorConvertor;
import jp.norletor.pigsty.json.convertor.util.WeakHashMapConvertor;
import jp.norletor.pigsty.json.convertor.util.regex.PatternConvertor;
import jp.norletor.pigsty.json.util.Configration;
import jp.norletor.pigsty.json.util.PropertyUtil;

/**
 * Jsonデシリアライザー用コンバータの振り分けクラス.
 *
 * 変換先クラス(destClasses[0])に応じたコンバータで変換する.
 * destClasses[1]以降はコレクション・Mapの要素のクラス.
 */
public final class Convertor {

    /** 変換先クラスごとのコンバータ. */
    private static final Map<Class<?>, IConvertor<?>> CONVERTORS = new HashMap<Class<?>, IConvertor<?>>();

    static {
        // The registry is keyed by exact class, so primitives and their wrappers are both listed,
        // and a subclass such as HashMap or ArrayList is not found here and falls to the checks
        // below.
        CONVERTORS.put(boolean.class, BooleanConvertor.INSTANCE);
        CONVERTORS.put(Boolean.class, BooleanConvertor.INSTANCE);
        CONVERTORS.put(byte.class, ByteConvertor.INSTANCE);
        CONVERTORS.put(Byte.class, ByteConvertor.INSTANCE);
        CONVERTORS.put(char.class, CharacterConvertor.INSTANCE);
        CONVERTORS.put(Character.class, CharacterConvertor.INSTANCE);
        CONVERTORS.put(short.class, ShortConvertor.INSTANCE);
        CONVERTORS.put(Short.class, ShortConvertor.INSTANCE);
        CONVERTORS.put(int.class, IntegerConvertor.INSTANCE);
        CONVERTORS.put(Integer.class, IntegerConvertor.INSTANCE);
        CONVERTORS.put(long.class, LongConvertor.INSTANCE);
        CONVERTORS.put(Long.class, LongConvertor.INSTANCE);
        CONVERTORS.put(float.class, FloatConvertor.INSTANCE);
        CONVERTORS.put(Float.class, FloatConvertor.INSTANCE);
        CONVERTORS.put(double.class, DoubleConvertor.INSTANCE);
        CONVERTORS.put(Double.class, DoubleConvertor.INSTANCE);
        CONVERTORS.put(String.class, StringConvertor.INSTANCE);
        CONVERTORS.put(StringBuffer.class, StringBufferConvertor.INSTANCE);
        CONVERTORS.put(StringBuilder.class, StringBuilderConvertor.INSTANCE);
        CONVERTORS.put(Class.class, ClassConvertor.INSTANCE);
        CONVERTORS.put(Object.class, ObjectConvertor.INSTANCE);
        CONVERTORS.put(File.class, FileConvertor.INSTANCE);
        CONVERTORS.put(Date.class, DateConvertor.INSTANCE);
        CONVERTORS.put(Pattern.class, PatternConvertor.INSTANCE);
        // Properties, Stack, Vector, TreeMap, TreeSet, the priority queues and WeakHashMap are
        // also Maps or Collections, and registering them here makes their own converters win over
        // the generic Map and Collection branches.
        CONVERTORS.put(Properties.class, PropertiesConvertor.INSTANCE);
        CONVERTORS.put(Stack.class, StackConvertor.INSTANCE);
        CONVERTORS.put(Vector.class, VectorConvertor.INSTANCE);
        CONVERTORS.put(TreeMap.class, TreeMapConvertor.INSTANCE);
        CONVERTORS.put(TreeSet.class, TreeSetConvertor.INSTANCE);
        CONVERTORS.put(PriorityQueue.class, PriorityQueueConvertor.INSTANCE);
        CONVERTORS.put(PriorityBlockingQueue.class, PriorityBlockingQueueConvertor.INSTANCE);
        CONVERTORS.put(WeakHashMap.class, WeakHashMapConvertor.INSTANCE);
    }

    /**
     * objectの値を、destClasses[0]の型に詰め替える.
     *
     * 例: (ArrayList.class, BookmarkInfo.class)はBookmarkInfoのArrayList、
     * (Map.class, String.class, HashSet.class, String.class)はキーがString、値がStringのHashSetのMap.
     *
     * @param conf 拡張設定値リスト(nullならデフォルト設定)
     * @param obj 元になるオブジェクト
     * @param destClasses 変換先クラスと要素のクラス(なければObject)
     * @return 詰替え後のオブジェクト
     * @throws Exception 変換エラー
     */
    @SuppressWarnings("unchecked")
    public static Object convert(Configration conf, Object obj, Class<?>... destClasses) throws Exception {
        if (conf == null) {
            conf = new Configration();
        }
        // With no target class the value goes to ObjectConvertor, which gets no class list at all.
        if (destClasses == null || destClasses.length == 0) {
            return ObjectConvertor.INSTANCE.convert(conf, obj);
        }
        Class<?> cls = destClasses[0];
        // The exact match is tested before isArray and isEnum, so a registered class is always
        // handled by its registered converter.
        IConvertor<?> convertor = CONVERTORS.get(cls);
        if (convertor != null) {
            return convertor.convert(conf, obj, destClasses);
        } else if (cls.isArray()) {
            return ArrayConvertor.INSTANCE.convert(conf, obj, destClasses);
        } else if (cls.isEnum()) {
            return EnumConvertor.INSTANCE.convert(conf, obj, destClasses);
        }

        // Interfaces and abstract classes get a plain implementation: Map -> LinkedHashMap,
        // List and Collection -> ArrayList, Set -> LinkedHashSet, Queue and Deque -> LinkedList.
        boolean isConcrete = !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers());
        if (PropertyUtil.isAssignableFrom(Map.class, cls)) {
            // Example: for (Map.class, String.class, HashSet.class, String.class), Map is an
            // interface, so a LinkedHashMap is filled, while TreeMap never reaches here because it
            // is registered.
            return new UserMapConvertor(isConcrete ? cls : LinkedHashMap.class).convert(conf, obj, destClasses);
        } else if (PropertyUtil.isAssignableFrom(List.class, cls)) {
            // List is tested before Collection, so every List type takes this branch and the
            // Collection branch below only sees Sets, Queues and other collections.
            return new UserListConvertor(isConcrete ? cls : ArrayList.class).convert(conf, obj, destClasses);
        } else if (PropertyUtil.isAssignableFrom(Collection.class, cls)) {
            // A null source yields null rather than an empty collection.
            if (obj == null) {
                return null;
            }
            // The nested conditional tests Set before Queue, so a type that is both gets a
            // LinkedHashSet, and a concrete class such as HashSet is created through
            // PropertyUtil.newInstance instead.
            Collection<Object> res = (Collection<Object>) (isConcrete ? PropertyUtil.newInstance(cls)
                    : PropertyUtil.isAssignableFrom(Set.class, cls) ? new LinkedHashSet<Object>()
                    : PropertyUtil.isAssignableFrom(Queue.class, cls) ? new LinkedList<Object>() : new ArrayList<Object>());
            // ListUtil adds each converted element, taking destClasses from index 1 as the element
            // type, e.g. (Set.class, Integer.class) fills a LinkedHashSet with Integer values.
            ListUtil.convertList(conf, obj, res, destClasses);
            return res;
        }
        // その他はBean
        return BeanConvertor.INSTANCE.convert(conf, obj, destClasses);
    }
}
