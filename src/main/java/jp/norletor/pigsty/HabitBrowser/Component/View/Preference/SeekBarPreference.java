package jp.norletor.pigsty.HabitBrowser.Component.View.Preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.R;

/**
 * Preference row with a seek bar that stores an int between a minimum and a maximum, in steps of
 * `interval`. The value is shown between the optional left and right unit labels. Attributes
 * (app namespace): min, max, interval, unitsLeft, unitsRight, and units as the right label when
 * unitsRight is not given.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    //--------------------------------------------------------------------------
    // Local Field
    //--------------------------------------------------------------------------
    /** Attribute ids, in ascending order as obtainStyledAttributes needs them. */
    private static final int[] ATTRS = {R.attr.max, R.attr.min, R.attr.unitsLeft, R.attr.unitsRight, R.attr.units, R.attr.interval};

    private int maxValue = 100;
    private int minValue = 0;
    private int interval = 1;
    private int currentValue = 0;
    private String unitsLeft = "";
    private String unitsRight = "";

    /** 値の表示 */
    private TextView valueTextView = null;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        maxValue = a.getInt(0, maxValue);
        minValue = a.getInt(1, minValue);
        unitsLeft = getString(a, 2, unitsLeft);
        unitsRight = getString(a, 3, getString(a, 4, unitsRight));
        interval = Math.max(1, a.getInt(5, interval));
        a.recycle();

        setLayoutResource(R.layout.preference_seek_bar_layout);
    }

    private static String getString(TypedArray a, int index, String defValue) {
        String value = a.getString(index);
        return value == null ? defValue : value;
    }

    //--------------------------------------------------------------------------
    // Public Method
    //--------------------------------------------------------------------------
    /**
     * 最大値を設定する
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        notifyChanged();
    }

    /**
     * 最小値を設定する
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        notifyChanged();
    }

    //--------------------------------------------------------------------------
    // Override Method
    //--------------------------------------------------------------------------
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The bar counts from 0, so progress is the value less the minimum.
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarPrefBar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);

        ((TextView) view.findViewById(R.id.seekBarPrefUnitsLeft)).setText(unitsLeft);
        ((TextView) view.findViewById(R.id.seekBarPrefUnitsRight)).setText(unitsRight);
        valueTextView = (TextView) view.findViewById(R.id.seekBarPrefValue);
        valueTextView.setText(String.valueOf(currentValue));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            currentValue = getPersistedInt(currentValue);
        } else {
            currentValue = (Integer) defaultValue;
            persistInt(currentValue);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Snaps to the interval, counted from the minimum: with min 10 and interval 5, 23 gives 25.
        int newValue = minValue + Math.round((float) progress / interval) * interval;
        newValue = Math.min(newValue, maxValue);

        if (!callChangeListener(newValue)) {
            seekBar.setProgress(currentValue - minValue);
            return;
        }
        currentValue = newValue;
        if (valueTextView != null) {
            valueTextView.setText(String.valueOf(currentValue));
        }
        persistInt(currentValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Puts the thumb on the snapped value.
        seekBar.setProgress(currentValue - minValue);
    }
}
