/*
 * Orders File objects by lastModified time, oldest first when constructed with true and newest
 * first with false; equal times compare as 0.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Comparator;

import java.io.File;
import java.util.Comparator;

/**
 * File型 更新日時比較クラス
 */
public class FileDateComparetor implements Comparator<File> {

    /**
     * 昇順フラグ
     */
    private boolean isAsc = true;


    /**
     * コンストラクタ
     *
     * @param isAsc 昇順フラグ
     */
    public FileDateComparetor(final boolean isAsc) {
        this.isAsc = isAsc;
    }


    @Override
    public int compare(final File lhs, final File rhs) {

        int ret = -1;
        final long toCompareDate1 = lhs.lastModified();
        final long toCompareDate2 = rhs.lastModified();

        // An explicit three-way comparison keeps the sign correct for far-apart timestamps, where
        // a long subtraction narrowed to int could overflow.
        if (this.isAsc) {
            ret = (toCompareDate1 < toCompareDate2) ? -1 : (toCompareDate1 > toCompareDate2) ? 1 : 0;
        } else {
            ret = (toCompareDate1 < toCompareDate2) ? 1 : (toCompareDate1 > toCompareDate2) ? -1 : 0;
        }

        return ret;
    }

}
