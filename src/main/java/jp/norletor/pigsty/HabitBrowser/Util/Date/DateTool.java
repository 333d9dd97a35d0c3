package jp.norletor.pigsty.HabitBrowser.Util.Date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日付ツール
 */
public final class DateTool {


    /**
     * システム設定日
     */
    private static Date systemDate = null;


    /**
     * コンストラクタ
     */
    private DateTool() {
    }


    /**
     * 日付に日時を追加
     *
     * @param date Date
     * @param add  追加値
     * @param type 日時タイプ（java.util.Calendar）
     */
    protected static Date addDate(Date date, int add, int type) {
        // A null date, or a failure inside Calendar, yields null instead of throwing.
        Date result = null;

        if (date != null) {
            Calendar cal = new GregorianCalendar();
            try {
                cal.setTime(date);
                // Calendar.add clamps the day of month. For example, Jan 31 plus one month becomes
                // the last day of February.
                cal.add(type, add);
            } catch (Exception ex) {
                return result;
            }

            result = cal.getTime();
        }

        return result;
    }


    /**
     * 現在日時に日を追加
     *
     * @param add 追加日
     */
    public static Date addDay(int add) {
        // "Now" means the pinned systemDate when one is set, otherwise the clock.
        return addDate(getDate(), add, Calendar.DATE);
    }


    /**
     * 日時に日を追加
     *
     * @param date Date
     * @param add  追加日
     */
    public static Date addDay(Date date, int add) {
        return addDate(date, add, Calendar.DATE);
    }


    /**
     * 現在日時に時を追加
     *
     * @param add 追加時間
     */
    public static Date addHour(int add) {
        return addDate(getDate(), add, Calendar.HOUR);
    }


    /**
     * 日時に時を追加
     *
     * @param date Date
     * @param add  追加時間
     */
    public static Date addHour(Date date, int add) {
        return addDate(date, add, Calendar.HOUR);
    }


    /**
     * 現在日時に分を追加
     *
     * @param add 追加分
     */
    public static Date addMinute(int add) {
        return addDate(getDate(), add, Calendar.MINUTE);
    }


    /**
     * 日時に分を追加
     *
     * @param date Date
     * @param add  追加分
     */
    public static Date addMinute(Date date, int add) {
        return addDate(date, add, Calendar.MINUTE);
    }


    /**
     * 現在日時に月を追加
     *
     * @param add 追加月
     */
    public static Date addMonth(int add) {
        return addDate(getDate(), add, Calendar.MONTH);
    }


    /**
     * 日時に月を追加
     *
     * @param date Date
     * @param add  追加月
     */
    public static Date addMonth(Date date, int add) {
        return addDate(date, add, Calendar.MONTH);
    }


    /**
     * 現在日時に秒を追加
     *
     * @param add 追加秒
     */
    public static Date addSecond(int add) {
        return addDate(getDate(), add, Calendar.SECOND);
    }


    /**
     * 日時に秒を追加
     *
     * @param date Date
     * @param add  追加秒
     */
    public static Date addSecond(Date date, int add) {
        return addDate(date, add, Calendar.SECOND);
    }


    /**
     * 現在日時に年を追加
     *
     * @param add 追加年
     */
    public static Date addYear(int add) {
        return addDate(getDate(), add, Calendar.YEAR);
    }


    /**
     * 日時に年を追加
     *
     * @param date Date
     * @param add  追加年
     */
    public static Date addYear(Date date, int add) {
        return addDate(date, add, Calendar.YEAR);
    }


    /**
     * 現在日時を書式化する
     */
    public static String format() {
        // The default pattern is yyyy/MM/dd, for example 2024/03/05.
        return format("yyyy/MM/dd", getDate());
    }


    /**
     * 現在日時を指定書式化する
     *
     * @param format String
     */
    public static String format(String format) {
        return format(format, getDate());
    }


    /**
     * 日時を指定フォーマットに設定
     *
     * @param format String
     * @param date   long
     */
    public static String format(String format, long date) {
        String result = "";

        // A null pattern yields "" instead of an exception.
        if (format == null) {
            result = "";
        } else {
            Date d = new java.util.Date();
            // The long is epoch milliseconds.
            d.setTime(date);

            SimpleDateFormat df = new SimpleDateFormat(format);
            df.setLenient(false);

            result = df.format(d);
        }

        return result;
    }


    /**
     * 指定日時を指定フォーマットで書式化する
     *
     * @param dateType String
     * @param format   String
     * @param date     String
     */
    public static String format(String dateType, String format, String date) {

        // If the text does not parse under dateType, src is null and the result is "".
        Date src = getDate(dateType, date);
        return format(format, src);
    }


    /**
     * 指定日時を指定フォーマットで書式化する
     *
     * @param format String
     * @param date   Date
     */
    public static String format(String format, Date date) {
        String result = "";

        if ((format != null) && (date != null)) {
            SimpleDateFormat df = new SimpleDateFormat(format);
            df.setLenient(false);
            result = df.format(date);
        }

        return result;
    }


    /**
     * 指定日時を指定フォーマットで書式化する
     *
     * @param date   Date
     */
    public static String format(Date date) {
        return format("yyyy/MM/dd", date);
    }


    /**
     * 現在日時を取得する
     */
    public static Date getDate() {
        // initSystemDate pins the value returned here and by every no-argument method. Passing
        // null restores the real clock.
        return (systemDate != null) ? systemDate : new java.util.Date();
    }


    /**
     * 指定値より日時を設定する
     *
     * @param year  int
     * @param month int
     * @param day   int
     */
    public static Date getDate(int year, int month, int day) {
        // Month is 1-based here, unlike Calendar.MONTH. The strict parse rejects out-of-range
        // parts, so (2023, 2, 30) returns null instead of rolling into March.
        return getDate("y/M/d", year + "/" + month + "/" + day);
    }


    /**
     * 指定値より日時を設定する
     *
     * @param year   int
     * @param month  int
     * @param day    int
     * @param hour   int
     * @param minute int
     * @param second int
     */
    public static Date getDate(int year, int month, int day, int hour,
                               int minute, int second) {
        return getDate("y/M/d H:m:s",
                year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" +
                        second);
    }


    /**
     * 指定値より日時を設定する
     *
     * @param year    int
     * @param month   int
     * @param day     int
     * @param hour    int
     * @param minute  int
     * @param second  int
     * @param msecond int
     */
    public static Date getDate(int year, int month, int day, int hour,
                               int minute, int second, int msecond) {
        // The S field reads the value as a millisecond count, so msecond 5 means 5 ms.
        return getDate("y/M/d H:m:s.S",
                year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" +
                        second + "." + msecond);
    }


    /**
     * 日時クラスを取得する
     *
     * @param format String
     * @param date   String
     */
    public static Date getDate(String format, String date) {
        Date result = null;

        if ((format != null) && (date != null)) {
            SimpleDateFormat df = new SimpleDateFormat(format);
            // With non-lenient parsing, values such as hour 25 or month 13 fail instead of being
            // normalised.
            df.setLenient(false);

            try {
                result = df.parse(date);
            } catch (ParseException pe) {
                // Unparseable input returns null; callers must handle null.
                result = null;
            }
        }

        return result;
    }


    /**
     * 日時クラスを取得する
     *
     * @param year  String
     * @param month String
     * @param day   String
     */
    public static Date getDate(String year, String month, String day) {
        // The time defaults to midnight.
        return getDate(year, month, day, "0", "0", "0");
    }


    /**
     * 日時クラスを取得する
     *
     * @param year   String
     * @param month  String
     * @param day    String
     * @param hour   String
     * @param minute String
     * @param second String
     */
    public static Date getDate(String year, String month, String day,
                               String hour, String minute, String second) {
        return getDate("y/M/d H:m:s",
                year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" +
                        second);
    }


    /**
     * 指定日時を取得
     *
     * @param date Date
     * @param type int
     */
    protected static int getDateValue(Date date, int type) {
        int result = 0;

        if (date == null) {
            // A null date returns 0, which cannot be told apart from a real 0 such as hour 0 or
            // minute 0.
            result = 0;
        } else {
            Calendar cal = new GregorianCalendar();
            try {
                cal.setTime(date);
                result = cal.get(type);
            } catch (Exception ex) {
                result = 0;
            }
        }

        return result;
    }


    /**
     * 現在の日を取得
     */
    public static int getDay() {
        return getDateValue(getDate(), Calendar.DATE);
    }


    /**
     * 指定日の日を取得
     */
    public static int getDay(Date date) {
        return getDateValue(date, Calendar.DATE);
    }


    /**
     * 指定日時の期間終了日時を取得する
     *
     * @param date java.util.Date
     * @param type int[]
     */
    protected static Date getEndDate(Date date, int[] type) {
        Date result = null;

        if ((date != null) && (type != null)) {
            Calendar cal = new GregorianCalendar();

            try {
                cal.setTime(date);

                for (int val : type) {
                    // Fields are maximised in array order. This matters for DATE, whose maximum
                    // depends on the month already set.
                    cal.set(val, cal.getActualMaximum(val));
                }
            } catch (Exception ex) {
                return result;
            }

            result = cal.getTime();
        }

        return result;
    }


    /**
     * 指定日時の月の終了を示す日時を取得する
     *
     * @param date java.util.Date
     */
    public static Date getEndDayOfMonth(Date date) {
        // For example, 2024-02-10 15:20 becomes 2024-02-29 23:59:59.999.
        return getEndDate(date,
                new int[] {Calendar.MILLISECOND, Calendar.SECOND,
                Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE});
    }


    /**
     * 指定日時の年の終了を示す日時を取得する
     *
     * @param date java.util.Date
     */
    public static Date getEndMonthOfYear(Date date) {
        // MONTH is set to December before DATE, so the day maximum is December's 31. For example,
        // 2024-02-10 becomes 2024-12-31 23:59:59.999.
        return getEndDate(date,
                new int[] {Calendar.MILLISECOND, Calendar.SECOND,
                Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.MONTH, Calendar.DATE});
    }


    /**
     * 指定日時の日内の終了を示す日時を取得する
     *
     * @param date java.util.Date
     */
    public static Date getEndTimeOfDay(Date date) {
        return getEndDate(date,
                new int[] {Calendar.MILLISECOND, Calendar.SECOND,
                Calendar.MINUTE, Calendar.HOUR_OF_DAY});
    }


    /**
     * 現在の時を取得
     */
    public static int getHour() {
        return getDateValue(getDate(), Calendar.HOUR_OF_DAY);
    }


    /**
     * 指定日時の時を取得
     *
     * @param date Date
     */
    public static int getHour(Date date) {
        return getDateValue(date, Calendar.HOUR_OF_DAY);
    }


    /**
     * 現在のミリ秒を取得
     */
    public static int getMilliSecond() {
        return getDateValue(getDate(), Calendar.MILLISECOND);
    }


    /**
     * 指定日時のミリ秒を取得
     *
     * @param date Date
     */
    public static int getMilliSecond(Date date) {
        return getDateValue(date, Calendar.MILLISECOND);
    }


    /**
     * 現在の分を取得
     */
    public static int getMinute() {
        return getDateValue(getDate(), Calendar.MINUTE);
    }


    /**
     * 指定日時の分を取得
     *
     * @param date Date
     */
    public static int getMinute(Date date) {
        return getDateValue(date, Calendar.MINUTE);
    }


    /**
     * 現在の月を取得(1月-12月)
     */
    public static int getMonth() {
        // Calendar.MONTH is 0-based, so 1 is added to give 1–12. A null date would give 1 through
        // the 0 fallback.
        return (getDateValue(getDate(), Calendar.MONTH) + 1);
    }


    /**
     * 指定日時の月を取得(1月-12月)
     */
    public static int getMonth(Date date) {
        return (getDateValue(date, Calendar.MONTH) + 1);
    }


    /**
     * 現在の秒を取得
     */
    public static int getSecond() {
        return getDateValue(getDate(), Calendar.SECOND);
    }


    /**
     * 指定日時の秒を取得
     *
     * @param date Date
     */
    public static int getSecond(Date date) {
        return getDateValue(date, Calendar.SECOND);
    }


    /**
     * 指定日時の期間開始日時を取得する
     *
     * @param date java.util.Date
     * @param type int[]
     */
    protected static Date getStartDate(Date date, int[] type) {
        Date result = null;

        if ((date != null) && (type != null)) {
            Calendar cal = new GregorianCalendar();

            try {
                cal.setTime(date);

                for (int val : type) {
                    // Each field is set to its actual minimum: 0 for time fields, 1 for DATE, and
                    // January for MONTH.
                    cal.set(val, cal.getActualMinimum(val));
                }
            } catch (Exception ex) {
                return result;
            }

            result = cal.getTime();
        }

        return result;
    }


    /**
     * 指定日時の月の開始を示す日時を取得する
     *
     * @param date java.util.Date
     */
    public static Date getStartDayOfMonth(Date date) {
        return getStartDate(date,
                new int[] {Calendar.MILLISECOND, Calendar.SECOND,
                Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE});
    }


    /**
     * 指定日時の年の開始を示す日時を取得する
     *
     * @param date java.util.Date
     */
    public static Date getStartMonthOfYear(Date date) {
        // For example, 2024-02-10 15:20 becomes 2024-01-01 00:00:00.000.
        return getStartDate(date,
                new int[] {Calendar.MILLISECOND, Calendar.SECOND,
                Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.MONTH, Calendar.DATE});
    }


    /**
     * 指定日時の日内の開始を示す日時を取得する
     *
     * @param date java.util.Date
     */
    public static Date getStartTimeOfDay(Date date) {
        return getStartDate(date,
                new int[] {Calendar.MILLISECOND, Calendar.SECOND,
                Calendar.MINUTE, Calendar.HOUR_OF_DAY});
    }


    /**
     * 現在の年を取得
     */
    public static int getYear() {
        return getDateValue(getDate(), Calendar.YEAR);
    }


    /**
     * 指定日時の年を取得
     *
     * @param date Date
     */
    public static int getYear(Date date) {
        return getDateValue(date, Calendar.YEAR);
    }


    /**
     * システム設定日を設定する
     */
    public static void initSystemDate(Date date) {
        // This is shared static state and affects every caller of getDate() and the no-argument
        // helpers.
        systemDate = date;
    }

}
