/*
 * Category header that restyles its bound row with a fixed dark background, a bold white 14-unit
 * title, and 6dp top and bottom padding on the title.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Preference;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public class ThemePreferenceCategory extends PreferenceCategory {
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public ThemePreferenceCategory(Context context) {
        super(context);
    }

    public ThemePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------
    // Override Method
    //--------------------------------------------------------------------------
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // If the row has no title view, the exception is swallowed and only the steps before it
        // take effect, such as the background colour.
        try {
            // The colours are fixed ARGB constants and do not follow the selected theme.
            view.setBackgroundColor(0xff3d4944);
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            titleView.setTextColor(0xffffffff);
            // The one-argument setTextSize treats the value as scaled pixels.
            titleView.setTextSize(14);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);

            // 上下Padding設定
            int left = titleView.getPaddingLeft();
            int right = titleView.getPaddingRight();
            // The left and right padding are read back and reused, so only the top and bottom
            // change.
            titleView.setPadding(left, UIUtil.convertDpPx(6), right, UIUtil.convertDpPx(6));

        } catch (Exception e) {}
    }
}
