/*
 * Null-tolerant string and byte-array helpers in which null and the empty string count as the same
 * blank value.
 */
package jp.norletor.pigsty.HabitBrowser.Util;

public class Is {


    public static String bl(String src) {
        return null == src ? "" : src;
    }

    /**
     * eq(null, "") is true; when both strings are non-blank it falls back to plain equals.
     */
    public static boolean eq(String a, String b) {
        if (isBlank(a) && isBlank(b)) {
            return true;
        } else if (isBlank(a) || isBlank(b)) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Equal when both arrays are null, or when they have the same length and the same byte at
     * every index.
     */
    public static boolean eq(byte[] a, byte[] b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (a.length != b.length) {
            return false;
        }

        for (int i = 0, m = a.length; i < m; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public static boolean isBlank(String str) {
        return null == str || 0 == str.length();
    }

    /**
     * 1個でもBlankがあればtrueを返却する。
     */
    public static boolean isBlank(String... tmp) {
        // A null or empty array counts as blank; otherwise it returns true as soon as any element
        // is null or empty.
        if (null == tmp || 0 == tmp.length) return true;

        for (String w : tmp) {
            if (isBlank(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns str1 unless it is blank, then str2, and "" when both are blank, so the result is
     * never null.
     */
    public static String or(String str1, String str2) {
        String res = "";
        if (isBlank(str1)) {
            if (!isBlank(str2)) {
                res = str2;
            }
        } else {
            res = str1;
        }
        return res;
    }
}
