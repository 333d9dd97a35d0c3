/*
 * Collects static helpers for Android views and dialogs: unit conversions, view add, remove and
 * drawable cleanup, screen-region lookup, keyboard show and hide, and builders for alert, menu and
 * progress dialogs. Conversions use display metrics read once when the class loads. Several view
 * helpers swallow exceptions so callers carry on after a failed UI change. The dialog builders
 * wrap each caller listener so it runs first and the dialog is dismissed afterwards. The
 * validating button instead leaves dismissal to its listener.
 */
package jp.norletor.pigsty.HabitBrowser.Util.UI;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collection;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class UIUtil {

    public static final long UI_PARTS_ANIMATE_DULATION = 300;

    public static final long UI_PARTS_ANIMATE_ALPHA_DULATION = 150;

    /**
     * Read from App.getContext() during class initialization, so App's context must be available
     * before UIUtil is first touched. Later changes to display metrics are not picked up.
     */
    private static final float DEVICE_DENSITY = App.getContext().getResources().getDisplayMetrics().density;

    private static final float DEVICE_SCALE_DENSITY = App.getContext().getResources().getDisplayMetrics().scaledDensity;

    /**
     * デバイス画面解像度
     */
    private static final int DEVICE_DENSITY_DPI = App.getContext().getResources().getDisplayMetrics().densityDpi;

    /**
     * クリック有効範囲.
     */
    public static final int CLICK_RANGE = UIUtil.convertDpPx(10);

    /**
     * クリック準有効範囲.
     */
    public static final int CLICK_SEMI_RANGE = UIUtil.convertDpPx(5);

    /**
     * 追加.
     * @param parent
     * @param view
     */
    public static void addView(ViewGroup parent, View view){
        // An index of -1 makes ViewGroup append the view after the existing children.
        addView( parent, view, -1);
    }

    /**
     * 追加.
     * @param parent
     * @param view
     * @param index
     */
    public static void addView(ViewGroup parent, View view, int index){
        // Any exception is swallowed and the view is left as it was. This includes the
        // IllegalStateException thrown when the view already has a parent.
        try{
            parent.addView(view, index);
        }catch(Exception ex){
        }
    }

    /**
     * 削除.
     * @param v
     */
    public static void cleanView(View  v){

        // ImageButton is tested before ImageView because it is a subclass. Reversing the order
        // would send buttons down the ImageView branch, which does the same clearing here.
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if ( v instanceof ImageButton ) {
            ImageButton b = (ImageButton) v;
            b.setImageDrawable(null);
            if ( Build.VERSION.SDK_INT >= 16 ) {
                b.setBackground(null);
            } else {
                b.setBackgroundDrawable(null);
            }
        } else if ( v instanceof ImageView ) {
            ImageView b = (ImageView) v;
            b.setImageDrawable(null);
            if ( Build.VERSION.SDK_INT >= 16 ) {
                b.setBackground(null);
            } else {
                b.setBackgroundDrawable(null);
            }
        } else if ( v instanceof SeekBar ) {
            SeekBar b = (SeekBar) v;
            b.setProgressDrawable(null);
            b.setThumb(null);
            if ( Build.VERSION.SDK_INT >= 16 ) {
                b.setBackground(null);
            } else {
                b.setBackgroundDrawable(null);
            }
        }

        // Recurses depth-first into every child. A ViewGroup's own drawables are not cleared,
        // because none of the branches above match it.
        if ( v instanceof ViewGroup ) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, size = vg.getChildCount(); i < size; i++) {
                cleanView(vg.getChildAt(i));
            }
        }
    }

    /**
     * CM→PX変換.
     * @param src
     * @return
     */
    public static float convertCmPx(float src){
        // Uses densityDpi and 2.54 cm per inch. For example, 1 cm at 320 dpi gives 320 / 2.54 ≈
        // 125.98 px, left unrounded.
        return  ((float)DEVICE_DENSITY_DPI) * src / 2.54f;
    }

    /**
     * デバイス固有ピクセル（DP）→ピクセル（PX）変換.
     * @param src
     * @return
     */
    public static int convertDpPx(int src){
        // Adding 0.5 before truncating rounds non-negative results to the nearest pixel. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px, where plain truncation
        // would give 4.
        return (int) (src * DEVICE_DENSITY + 0.5f);
    }

    /**
     * デバイス固有ピクセル（DP）→ピクセル（PX）変換（double）.
     * @param src
     * @return
     */
    public static double convertDpPxDouble(double src){
        // Same formula as convertDpPx with the +0.5 kept but not truncated. For example, 3 dp at
        // density 1.5 returns 5.0.
        return src * DEVICE_DENSITY + 0.5;
    }

    /**
     * ピクセル（PX）→デバイス固有ピクセル（DP）変換.
     * @param src
     * @return
     */
    public static float convertPxDp(int src){
        // Truncates to int before widening to float, so fractions are dropped. For example, 25 px
        // at density 1.5 gives 16.67, which is returned as 16.0.
        return (int) (src / DEVICE_DENSITY);
    }

    /**
     * ピクセル（PX）→テキストライズ（SP）変換.
     * @param src
     * @return
     */
    public static int convertPxSp(float src){
        // Truncates toward zero. For example, 40 px at a scaled density of 3.0 gives 13 sp.
        return (int)(src / DEVICE_SCALE_DENSITY);
    }

    /**
     * テキストライズ（SP）→ピクセル（PX）変換.
     * @param src
     * @return
     */
    public static float convertSpPx(float src){
        // Returns the scaled value without rounding, which Paint.setTextSize accepts as a float.
        return src * DEVICE_SCALE_DENSITY;
    }

    /**
     * ダイアログを消す.
     * @param dialog
     */
    public static void dismissDialog(DialogInterface dialog){
        // A null dialog is ignored. Failures from dismiss, such as a window that is already gone,
        // are logged at debug level instead of thrown.
        if (dialog != null){
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Log.d(App.getAppName(), "dismissDialog", ex);
            }
        }
    }

    /**
     * Sets the dialog's positive button. The alert's own handler dismisses after every click, so
     * once shown the button calls listener directly: the listener dismisses the dialog itself, and
     * input it refuses keeps the dialog open.
     */
    public static void setValidatingPositiveButton(final AlertDialog dialog, CharSequence text, final DialogInterface.OnClickListener listener){
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                // getButton returns the button only once the dialog has been shown, which is why
                // the listener is replaced in onShow. The replacement skips the alert's built-in
                // handler, so the dialog stays open unless listener dismisses it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });
    }

    /**
     * Builds a fresh Paint each call with the size converted from sp. The result is the pixel
     * width of text at that size.
     */
    public static float getTextWidth(String text, int textSizeSP){
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(convertSpPx(textSizeSP));
        paint.setAntiAlias(true);
        return paint.measureText(text);
    }

    /**
     * Classifies the view's top-left corner on screen into a 3-column by 2-row grid of the window,
     * numbered clockwise. Top-left is 0, top-center 1, top-right 2, bottom-right 3, bottom-center
     * 4 and bottom-left 5. For example, in a 1080×1920 window, a view at (800, 1200) has x ≥ 720
     * and y ≥ 960, so it gets 3. Top-left needs no assignment because ret starts at 0.
     */
    public static int getViewPosition(View v) {
        int ret = 0;
        Point p = App.getWindowSize();
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        if (xy[0] < p.x / 3 ) {
            if (xy[1] >= p.y / 2) {
                ret = 5;
            }
        }else if (xy[0] < p.x / 3 * 2 ) {
            if (xy[1] < p.y / 2) {
                ret = 1;
            }else {
                ret = 4;
            }
        }else {
            if (xy[1] < p.y / 2) {
                ret = 2;
            }else {
                ret = 3;
            }
        }
        return ret;
    }

    /**
     * Converts the clockwise code into the caller's array: xy[0] is the row (0 top, 1 bottom) and
     * xy[1] is the column (0 left, 1 center, 2 right). For example, code 3 becomes {1, 2}. A null
     * view leaves xy untouched.
     */
    public static void getViewPosition(View v, int[] xy) {
        if (v != null) {
            switch(getViewPosition(v)) {
                case 0:xy[0] = 0; xy[1]=0;break;
                case 1:xy[0] = 0; xy[1]=1;break;
                case 2:xy[0] = 0; xy[1]=2;break;
                case 3:xy[0] = 1; xy[1]=2;break;
                case 4:xy[0] = 1; xy[1]=1;break;
                case 5:xy[0] = 1; xy[1]=0;break;

            }
        }
    }


    /**
     * IMEを隠す.
     * @param view
     */
    public static void hideIME(View view) {
        // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * ViewをViewGroupから抜ける.
     * @param view
     */
    public static void leaveView(View view){
        if (view != null){
            try{
                ViewParent parent = view.getParent();
                // The instanceof test already rejects null. Exceptions from removeView are
                // swallowed.
                if (parent != null && parent instanceof ViewGroup){
                    ((ViewGroup)parent).removeView(view);
                }
            }catch(Exception ex){
            }
        }
    }

    /**
     * Viewを削除する.
     * @param v
     */
    public static void removeAllViews(ViewGroup v){
        if (v != null){
            try{
                v.removeAllViews();
            }catch(Exception ex){
            }
        }
    }

    /**
     * 背景のテーマカラーを設定する）.
     * @param view
     * @param color
     */
    public static void setBackgroundThemeColor(View view, int color){
        if (view != null){
            try{
                view.setBackgroundColor(color);
            }catch(Exception ex){
            }
        }
    }

    /**
     * 背景のテーマカラーを設定する）.
     * @param view
     * @param cd
     */
    @SuppressWarnings("deprecation")
	public static void setBackgroundThemeColor(View view, Drawable cd){
        try{
            // Skips the call when the same drawable, by equals, is already the background. Null
            // views and drawables are ignored.
            if (view != null && cd != null && !(cd.equals(view.getBackground()))){
                view.setBackgroundDrawable(cd);
            }
        }catch(Exception ex){
        }
    }

    /**
     * 前景のテーマカラーを設定する）.
     * @param view
     * @param color
     */
    public static void setForegroundThemeColor(TextView view, int color){
        try{
            // Only sets the color when it differs from the current text color.
            if (view != null && view.getCurrentTextColor() != color){
                view.setTextColor(color);
            }
        }catch(Exception ex){
        }
    }

    private static Method removeViewInternalMethod = null;

    private static boolean isExistsRemoveViewInternalMethod = false;

    private static Method removeAllViewsInLayoutMethod = null;

    private static boolean isExistsRemoveAllViewsInLayoutMethod = false;

    private static Method addViewInnerMethod = null;

    private static boolean isExistsAddViewInnerMethod = false;

    /**
     * Maps the flag to a hardware or software layer and changes only views whose layer type
     * differs. A failure on one view is logged, and the loop continues with the rest. A null or
     * empty collection does nothing.
     */
    public static void setHardweaRendering(Collection<View> viewList, boolean isHardwareRendering){
        if (viewList != null && !viewList.isEmpty()){
            int t = (isHardwareRendering) ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE;
            for (View x : viewList){
                if (x != null){
                    try{
                        if (x.getLayerType() != t){
                            x.setLayerType(t, null);
                        }
                    }catch(Exception ex){
                        Util.LogError(ex);
                    }
                }
            }
        }
    }

    /**
     * 小さいダイアログ表示.
     * @param context
     *            コンテキスト
     * @param title
     *            タイトル文字列
     * @param msg
     *            メッセージ文字列
     */
    public static void showAlertDialog(Context context, String title
            , String msg, final DialogInterface.OnClickListener okListener){
        // The OK wrapper calls okListener, if given, before dismissing. setCanceledOnTouchOutside
        // is applied to the dialog returned by show(), so a touch outside cancels without calling
        // okListener.
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(
                App.getStrings(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (okListener != null){
                            okListener.onClick(dialog, id);
                        }
                        dismissDialog(dialog);
                    }
                }).setCancelable(true).show().setCanceledOnTouchOutside(true);
    }

    /**
     * 小さいダイアログ表示.
     * @param context
     *            コンテキスト
     * @param title
     *            タイトル文字列
     * @param msg
     *            メッセージ文字列
     * @param positiveListener
     *            正リスナー
     * @param negativeString
     *            負名称
     * @param negativeListener
     *            負リスナー
     */
    public static void showAlertDialogOkCancel(Context context, String title
            , String msg, String positiveString, String negativeString, final DialogInterface.OnClickListener positiveListener,
                final DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(true);
        // A button is added only when Is.isBlank rejects its label. If both labels are blank, the
        // dialog has no buttons and closes only by back or an outside touch.
        if (!Is.isBlank(positiveString)){
            dialog.setPositiveButton(
                    positiveString
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (positiveListener != null){
                                positiveListener.onClick(dialog, id);
                            }
                            dismissDialog(dialog);
                        }
                    });
        }
        if (!Is.isBlank(negativeString)){
            dialog.setNegativeButton(
                    negativeString
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (negativeListener != null){
                                negativeListener.onClick(dialog, id);
                            }
                            dismissDialog(dialog);
                        }
                    });
        }

        dialog.show().setCanceledOnTouchOutside(true);
    }

    /**
     * キャンセル可能ロードダイアログ表示.
     * @param context
     *            コンテキスト
     * @param msg
     *            メッセージ文字列
     * @param isStart
     *            即スタートするか
     */
    public static ProgressDialog showCancelableLoadingDialog(Context context
            , String msg, boolean isStart, DialogInterface.OnCancelListener listener) {

        // Back cancels and calls listener, but touches outside do not.
        ProgressDialog pdialog = new ProgressDialog(context);
        pdialog.setMessage(msg);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setCancelable(true);
        pdialog.setCanceledOnTouchOutside(false);
        pdialog.setOnCancelListener(listener);

        // With isStart false the dialog is only built, and the caller must call show on the
        // returned instance.
        if (isStart){
            pdialog.show();
        }

        return pdialog;
    }

    /**
     * IMEを表示する.
     * @param view
     */
    public static void showIME(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a soft request that the system may ignore, for example when no hardware
        // keyboard rules it out.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * ロードダイアログ表示.
     * @param context
     *            コンテキスト
     * @param msg
     *            メッセージ文字列
     * @param isStart
     *            即スタートするか
     */
    public static ProgressDialog showLoadingDialog(Context context
            , String msg, boolean isStart) {

        ProgressDialog pdialog = new ProgressDialog(context);
        pdialog.setMessage(msg);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Neither back nor an outside touch closes this dialog, so the caller must dismiss the
        // returned instance.
        pdialog.setCancelable(false);

        if (isStart){
            pdialog.show();
        }

        return pdialog;
    }

    /**
     * リストダイアログ表示.
     * @param context
     *            コンテキスト
     * @param title
     *            タイトル文字列
     * @param arrayId
     *            リスト文字列Id
     * @param negativeString
     *            負名称
     * @param selectListener
     *            選択リスナー
     * @param negativeListener
     *            負リスナー
     *
     */
    public static void showMenuDialog(Context context, String title, int arrayId
            , String negativeString, final DialogInterface.OnClickListener selectListener,
                final DialogInterface.OnClickListener negativeListener){

        AlertDialog.Builder builder
            = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(title)
                .setItems(arrayId, new DialogInterface.OnClickListener() {
                    // which is the index of the tapped entry in the arrayId string array. The
                    // dialog is dismissed after selectListener runs.
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectListener != null){
                            selectListener.onClick(dialog, which);
                        }
                        dismissDialog(dialog);
                    }
                });

        // The negative button is omitted when Is.isBlank accepts negativeString. Without it, the
        // list closes through a selection, back, or an outside touch.
        if (!Is.isBlank(negativeString)){
            builder.setNegativeButton(negativeString
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (negativeListener != null){
                                negativeListener.onClick(dialog, id);
                            }
                            dismissDialog(dialog);
                        }
                    });
        }

        builder.show().setCanceledOnTouchOutside(true);
    }

}
