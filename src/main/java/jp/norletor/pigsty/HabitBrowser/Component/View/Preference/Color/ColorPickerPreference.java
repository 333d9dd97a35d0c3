package jp.norletor.pigsty.HabitBrowser.Component.View.Preference.Color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * Preference storing an int colour. The row shows the colour as a swatch; a click opens a picker
 * dialog with the old and the new colour side by side and the new one as hex text. OK stores the
 * new colour. With the alphaSlider attribute the picker also sets the alpha.
 */
public class ColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener {
	//--------------------------------------------------------------------------
	// Local Field
	//--------------------------------------------------------------------------
	/** 現在の色 */
	private int value = Color.BLACK;
	/** アルファスライダーを表示するか */
	private boolean isAlphaSliderEnabled = false;

	//--------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------
	public ColorPickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.alphaSlider});
		isAlphaSliderEnabled = a.getBoolean(0, false);
		a.recycle();

		setOnPreferenceClickListener(this);
	}

	//--------------------------------------------------------------------------
	// Override Method
	//--------------------------------------------------------------------------
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// 色見本
		View frame = view.findViewById(android.R.id.widget_frame);
		if (frame instanceof ViewGroup) {
			ViewGroup widget = (ViewGroup) frame;
			widget.removeAllViews();
			View swatch = new View(getContext());
			swatch.setBackgroundColor(value);
			int size = UIUtil.convertDpPx(30);
			widget.addView(swatch, new ViewGroup.LayoutParams(size, size));
			widget.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		onColorChanged(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	/**
	 * Takes a colour as the preference's value: it is stored and the swatch redrawn.
	 */
	public void onColorChanged(int color) {
		value = color;
		persistInt(color);
		notifyChanged();
	}

	/**
	 * Opens the picker dialog on the current colour.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_color_picker, null);
		final ColorPickerView pickerView = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		final EditText hexEditText = (EditText) layout.findViewById(R.id.color_picker_view_hex);
		final View newPanel = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(value);

		pickerView.setAlphaSliderVisible(isAlphaSliderEnabled);
		pickerView.setColor(value);
		newPanel.setBackgroundColor(pickerView.getColor());
		hexEditText.setText(toHex(pickerView.getColor()));

		// Picker and hex text follow each other; the flag stops the text set by the picker from
		// being read back.
		final boolean[] isUpdating = {false};
		pickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				newPanel.setBackgroundColor(color);
				isUpdating[0] = true;
				hexEditText.setText(toHex(color));
				isUpdating[0] = false;
			}
		});
		hexEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isUpdating[0]) {
					return;
				}
				// Only complete colours are taken: RRGGBB, or AARRGGBB with the alpha slider.
				if (s.length() == 6 || (isAlphaSliderEnabled && s.length() == 8)) {
					try {
						pickerView.setColor(Color.parseColor("#" + s));
						newPanel.setBackgroundColor(pickerView.getColor());
					} catch (IllegalArgumentException e) {
						// 16進数でない入力は無視
					}
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(App.getStrings(R.string.dialog_color_picker));
		builder.setView(layout);
		builder.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onColorChanged(pickerView.getColor());
			}
		});
		builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), null);
		builder.show().setCanceledOnTouchOutside(true);
		return true;
	}

	//--------------------------------------------------------------------------
	// Private Method
	//--------------------------------------------------------------------------
	/**
	 * 16進数表記(アルファスライダーありならAARRGGBB、なしならRRGGBB)
	 */
	private String toHex(int color) {
		return isAlphaSliderEnabled ? String.format("%08X", color) : String.format("%06X", color & 0xFFFFFF);
	}
}
