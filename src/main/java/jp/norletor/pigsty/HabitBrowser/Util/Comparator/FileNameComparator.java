/*
 * Orders file names naturally and without regard to case, so "a2" sorts before "a12" and "Abc"
 * ties with "abc". compare turns each argument into a name (File.getName or toString) and puts
 * directories ahead of plain files when both arguments are Files. It then asks strCmpLogical,
 * which skips the common prefix via compareChar and walks alternating digit and non-digit runs.
 * Any exception thrown during that walk makes compare fall back to case-sensitive
 * String.compareTo.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Comparator;

import java.io.File;
import java.util.Comparator;

/**
 * ファイル名比較クラス
 */
public class FileNameComparator implements Comparator {


    /**
     * 二つの文字が同じかどうか比較する。ただし、大文字小文字は同一視する。
     *
     * @param x 検査文字
     * @param y 被検査文字
     * @return 比較文字の大小結果。等しい場合は0。xの方が大きい場合は1。yの方が大きい場合は-1。
     */
    private static int compareChar(char x, char y) {

        // Only ASCII 'A'-'Z' are folded: an uppercase letter plus 32 becomes its lowercase code,
        // e.g. 'A' (65) + 32 = 97 = 'a', so compareChar('A', 'a') returns 0; other characters
        // compare by raw code.
        boolean flgX = false;
        boolean flgY = false;
        int token = 32;

        // A - Z の範囲かどうか
        if ('A' <= x && x <= 'Z') {
            flgX = true;
        }

        // A - Z の範囲かどうか
        if ('A' <= y && y <= 'Z') {
            flgY = true;
        }

        // Folding happens only on the uppercase side; when both are uppercase or both are not, raw
        // codes are compared, which for two uppercase letters orders the same as folding both.
        if (flgX && !flgY) {

            // x：大文字 * y：大文字以外
            if (x + token > y) {
                return 1;
            } else {
                if (x + token < y) {
                    return -1;
                } else {
                    return 0;
                }
            }

        } else if (!flgX && flgY) {

            // x：大文字以外 *  y：大文字
            if (x > y + token) {
                return 1;
            } else {
                if (x < y + token) {
                    return -1;
                } else {
                    return 0;
                }
            }

        } else {

            // x,y共に大文字 または x,y共に大文字以外
            if (x > y) {
                return 1;
            } else {
                if (x < y) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }


    /**
     * 自然順序で二つの文字列を比較する。"a12","a2"は、"a2","a12"の順となる。
     * また大文字小文字は同一視する。
     *
     * @param x 検査文字列
     * @param y 被検査文字列
     * @return 比較文字列の大小結果。等しい場合は0。xの方が大きい場合は1。yの方が大きい場合は-1。
     */
    private static int strCmpLogical(String x, String y) {

        // Two empty strings are equal; when exactly one is empty, the first charAt below throws
        // StringIndexOutOfBoundsException, which compare catches.
        if (x.length() == 0 && y.length() == 0) {
            return 0;
        }

        // 比較開始文字カウンタ(左)
        int pointx = 0;

        // 比較開始文字カウンタ(右)
        int pointy = 0;

        // 比較文字列の終了文字位置(左)
        int endposx = x.length();

        // 比較文字列の終了文字位置(右)
        int endposy = y.length();

        // pointxの終了文字位置
        int cntx;

        // pointyの終了文字位置
        int cnty;


        // 先頭から比較し、異なる文字位置を検索する。
        while (compareChar(x.charAt(pointx), y.charAt(pointy)) == 0) {
            pointx++;
            pointy++;

            // pointx and pointy move together, so they stop on the first differing pair or where
            // either string ends.
            if (pointx >= endposx || pointy >= endposy) {
                break;
            }
        }

        if (pointx >= endposx || pointy >= endposy) {
            // One string is a prefix of the other: both ended gives 0, x ended first gives -1, y
            // ended first gives 1, so "ab" < "abc".
            return (pointx >= endposx ? 0 : 1) - (pointy >= endposy ? 0 : 1);
        }

        // 比較文字を一文字ずらす。
        cntx = pointx + 1;
        cnty = pointy + 1;

        // 数値かどうかを判定
        boolean numberMode = ((('0' <= x.charAt(pointx)) && (x.charAt(pointx) <= '9')));
        // The run kind comes from the first differing characters, not from where their run began,
        // so "a12" vs "a2" compares the runs "12" and "2".
        boolean numberMode2 = ((('0' <= y.charAt(pointy)) && (y.charAt(pointy) <= '9')));


        while (pointx < endposx) {
            // x still has characters but y is used up, so x is larger.
            if (pointy >= endposy) {
                return 1;
            }

            // pointxの数値 または 文字 が続く位置を判定
            while (cntx < endposx) {

                if (numberMode) {
                    if (!(('0' <= x.charAt(cntx)) && (x.charAt(cntx) <= '9'))) {
                        break;
                    }
                } else {
                    if (('0' <= x.charAt(cntx)) && (x.charAt(cntx) <= '9')) {
                        break;
                    }
                }
                cntx++;
            }

            // pointyの数値 または 文字 が続く位置を判定
            while (cnty < endposy) {

                if (numberMode2) {
                    if (!(('0' <= y.charAt(cnty)) && (y.charAt(cnty) <= '9'))) {
                        break;
                    }
                } else {
                    if (('0' <= y.charAt(cnty)) && (y.charAt(cnty) <= '9')) {
                        break;
                    }
                }
                cnty++;
            }

            // Lengths run from the differing position to where each run changes kind.
            long lx = cntx - pointx;
            long ly = cnty - pointy;

            // 両方共に数値が続くのみの場合
            if (numberMode && numberMode2) {
                // 桁数の多い方が大きい
                if (lx > ly) {
                    // With both runs numeric, more digits means larger: "a12" vs "a2" gives lx 2 >
                    // ly 1 and returns 1.
                    return 1;
                } else if (lx < ly) {
                    return -1;
                } else {
                    // With the same digit count, comparing digit codes left to right gives the
                    // same order as comparing the numbers.
                    while (pointx != cntx) {
                        if (x.charAt(pointx) > y.charAt(pointy)) {
                            return 1;
                        } else if (x.charAt(pointx) < y.charAt(pointy)) {
                            return -1;
                        }

                        pointx++;
                        pointy++;
                    }
                }

            } else {

                // 文字が含まれる場合
                int re = 0;

                // pointxの項目数の方が少ない場合
                if (lx < ly) {
                    // Mixed or text runs compare only as many characters as the shorter run holds,
                    // using compareChar; the first difference decides.
                    while (pointx != cntx) {
                        if ((re = compareChar(x.charAt(pointx), y.charAt(pointy))) != 0) {
                            return re;
                        }

                        pointx++;
                        pointy++;
                    }

                } else {
                    // pointyの項目数の方が少ない、または同じ場合
                    while (pointy != cnty) {
                        if ((re = compareChar(x.charAt(pointx), y.charAt(pointy))) != 0) {
                            return re;
                        }

                        pointx++;
                        pointy++;
                    }
                }
            }

            // 数値と文字のモードを切り替える
            numberMode = !numberMode;
            numberMode2 = !numberMode2;
        }

        // x is exhausted here: the strings are equal if y is too, otherwise x is shorter and
        // smaller.
        if (pointy >= endposy) {
            return 0;
        }
        return -1;
    }


    @Override
    public int compare(Object obj1, Object obj2) {

        String name1 = null;
        String name2 = null;

        File file1 = null;
        File file2 = null;

        // Non-File arguments are compared by toString; a null argument throws NullPointerException
        // here, outside the try below.
        if (obj1 instanceof File) {
            file1 = (File) obj1;
            name1 = file1.getName();
        } else {
            name1 = obj1.toString();
        }

        if (obj2 instanceof File) {
            file2 = (File) obj2;
            name2 = file2.getName();
        } else {
            name2 = obj2.toString();
        }

        // Directories sort first only when both arguments are Files; otherwise names alone decide.
        if (file1 != null && file2 != null) {
            if (file1.isDirectory() && !file2.isDirectory()) {
                return -1;
            }

            if (!file1.isDirectory() && file2.isDirectory()) {
                return 1;
            }
        }

        int ret = 0;

        // Exceptions from strCmpLogical, such as the empty-versus-nonempty case, fall back to
        // case-sensitive lexicographic order with no numeric runs.
        try {
            ret = strCmpLogical(name1, name2);
        } catch (Exception e) {
            ret = name1.compareTo(name2);

        }

        return ret;
    }
}
