/*
 * Edits the quick menu settings for one side, given by kind, which is built into every preference
 * key it reads and writes ("conf_quickmenu_%s_..."). init loads each control from preferences and
 * attaches listeners that write changes straight back. setQuickMenu rebuilds a live radial preview
 * inside the pie panel whenever a ring count changes or an action is assigned. Tapping a preview
 * item opens ActionSelectDialog with this fragment as target, and onActivityResult stores the
 * chosen action id under the returned key before redrawing. onStart runs init and then waits for
 * the first layout pass, because the preview is sized from the panel's measured width and height.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.quickmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu.QuickmenuRadialView;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationQuickmenuItemFragmentActivity extends AbstractConfigrationFragmentActivity {

    /**
     * Preview built by the latest setQuickMenu call; the touch listener always works on the
     * current instance.
     */
    private QuickmenuRadialView radialView      = null;

    /**
     * Side being edited; keeps "left" when the no-argument constructor is used.
     */
    private String              kind            = "left";

    /**
     * Assigned at the end of init; the preview touch listener uses it to stop the scroll view
     * stealing drags.
     */
    private ScrollView          scrollView      = null;

    /**
     * True while a gesture that began on the radial view is being tracked; MOVE and UP events act
     * only when it is set.
     */
    private boolean             isDown          = false;

    /**
     * Panel height after it has been doubled for semicircle mode; zero means not doubled yet, so
     * the doubling happens only once.
     */
    private int                 panelHeight     = 0;

    public ConfigrationQuickmenuItemFragmentActivity() {
        super();
    }

    /**
     * @param kind String
     */
    public ConfigrationQuickmenuItemFragmentActivity(String kind) {
        super();

        this.kind = kind;
    }

    private void init() {
        final SeekBar seekBar = (SeekBar)this.findViewByIdExt(R.id.QuickMenuSize);
        final TextView sizeTextView = (TextView)this.findViewByIdExt(R.id.QuickMenuSizeValue);

        Point size = App.getWindowSize();
        // Width range in pixels: at least half a centimetre, at most the window width divided by
        // 3.15 (a 1080 px wide window gives 342).
        final int minPx = (int)UIUtil.convertCmPx(0.5f);
        final int maxPx = (int)(size.x / 3.15);

        // The seek bar runs from 0 and is offset by minPx; if minPx were 30, a stored width of 175
        // would show as progress 145.
        seekBar.setMax(maxPx - minPx);
        // The side-specific width falls back to the shared width key, then to 175.
        int nowSize = App.getPreferenceInt("conf_quickmenu_width_" + this.kind, App.getPreferenceInt("conf_quickmenu_width", 175));
        seekBar.setProgress(nowSize - minPx);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The width is saved only when the drag ends; while dragging, only the label
                // changes.
                App.setPreferenceInt("conf_quickmenu_width_" + ConfigrationQuickmenuItemFragmentActivity.this.kind, seekBar.getProgress() + minPx);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                sizeTextView.setText(String.valueOf(minPx + progress));

            }
        });
        // The label shows the stored value itself, not a value computed from the progress.
        sizeTextView.setText(String.valueOf(nowSize));

        CheckBox useCheckBox = (CheckBox)this.findViewByIdExt(R.id.QuickMenuCountSideUse);
        // The side is enabled by default when nothing is stored.
        useCheckBox.setChecked(App.getPreferenceBoolean(String.format("conf_quickmenu_%s_use", this.kind), true));
        useCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setPreferenceBoolean(String.format("conf_quickmenu_%s_use", ConfigrationQuickmenuItemFragmentActivity.this.kind), isChecked);

            }
        });

        CheckBox fitCheckBox = (CheckBox)this.findViewByIdExt(R.id.QuickMenuSizeAutoFit);
        fitCheckBox.setChecked(App.getPreferenceBoolean(String.format("conf_quickmenu_%s_auto_size", this.kind), true));
        fitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setPreferenceBoolean(String.format("conf_quickmenu_%s_auto_size", ConfigrationQuickmenuItemFragmentActivity.this.kind), isChecked);
            }
        });

        Spinner startPositionSpinner = (Spinner)this.findViewByIdExt(R.id.QuickMenuStartPositionSpinner);
        // The start position is stored as a string holding the spinner index.
        String position = App.getPreferenceString(String.format("conf_quickmenu_%s_line_position", this.kind), "0");
        int positionSelect = Util.parseInt(position);
        startPositionSpinner.setSelection(positionSelect);
        startPositionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                App.setPreferenceString(String.format("conf_quickmenu_%s_line_position", ConfigrationQuickmenuItemFragmentActivity.this.kind), String.valueOf(position));

            }
        });

        Spinner menuCountSpinner = (Spinner)this.findViewByIdExt(R.id.QuickMenuCountSpinner);
        String itemCount = App.getPreferenceString(String.format("conf_quickmenu_%s_count", this.kind), "8");
        int count = Util.parseInt(itemCount);
        // Spinner index is the count minus 2, so the default count of 8 selects index 6.
        menuCountSpinner.setSelection(count - 2);
        menuCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The saved count is taken from the values array at the chosen index, defaulting
                // to "8", and the preview is redrawn.
                String select = App.getResourceArrayStringValue(R.array.quickmenu_count_values, position, "8");
                App.setPreferenceString(String.format("conf_quickmenu_%s_count", ConfigrationQuickmenuItemFragmentActivity.this.kind), select);
                ConfigrationQuickmenuItemFragmentActivity.this.setQuickMenu();

            }
        });

        Spinner menuCountSpinner1 = (Spinner)this.findViewByIdExt(R.id.QuickMenuCountSpinner2);
        // The first extra ring's count defaults to "0", and its stored value is used directly as
        // the spinner index.
        itemCount = App.getPreferenceString(String.format("conf_quickmenu_%s_%d_count", this.kind, 1), "0");
        count = Util.parseInt(itemCount);
        menuCountSpinner1.setSelection(count);
        menuCountSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String select = App.getResourceArrayStringValue(R.array.quickmenu_count_values2, position, "0");
                // Saved under the key with index 1; redrawing the preview reflects the new ring
                // count.
                App.setPreferenceString(String.format("conf_quickmenu_%s_%d_count", ConfigrationQuickmenuItemFragmentActivity.this.kind, 1), select);
                ConfigrationQuickmenuItemFragmentActivity.this.setQuickMenu();

            }
        });

        Spinner menuCountSpinner2 = (Spinner)this.findViewByIdExt(R.id.QuickMenuCountSpinner3);
        // The same scheme as above, for the second extra ring under index 2.
        itemCount = App.getPreferenceString(String.format("conf_quickmenu_%s_%d_count", this.kind, 2), "0");
        count = Util.parseInt(itemCount);
        menuCountSpinner2.setSelection(count);
        menuCountSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String select = App.getResourceArrayStringValue(R.array.quickmenu_count_values2, position, "0");
                App.setPreferenceString(String.format("conf_quickmenu_%s_%d_count", ConfigrationQuickmenuItemFragmentActivity.this.kind, 2), select);
                ConfigrationQuickmenuItemFragmentActivity.this.setQuickMenu();

            }
        });

        this.scrollView = (ScrollView)this.findViewByIdExt(R.id.QuickMenuScrollView);
    }

    /**
     * Rebuilds the preview from the current preferences; it needs a laid-out panel because its
     * sizes come from getWidth and getHeight.
     */
    private void setQuickMenu() {
        ViewGroup quickMenuView = (ViewGroup)findViewByIdExt(R.id.QuickMenuPiePanel);

        // Old previews are removed so that only one radial view is in the panel.
        UIUtil.removeAllViews(quickMenuView);

        int color = ThemeManager.getSelectThemeInfo().getQuickmenuIcon();
        quickMenuView.setBackgroundColor(color);

        // Ring width comes from the panel's shorter side; a 700 by 500 panel gives 500 / 3.5 =
        // 142.
        int baseLength = (quickMenuView.getWidth() < quickMenuView.getHeight()) ? quickMenuView.getWidth() : quickMenuView.getHeight();

        int widthDP = (int)(baseLength / 3.5);

        String itemCountUse = App.getPreferenceString(String.format("conf_quickmenu_%s_%d_count", this.kind, 1), "8");
        String itemCountUse2 = App.getPreferenceString(String.format("conf_quickmenu_%s_%d_count", this.kind, 2), "8");

        // number of rings shown
        int count = 1;
        // One ring always shows; a non-"0" first extra count makes two, and a non-"0" second extra
        // count makes three even when the first is "0".
        if (!"0".equalsIgnoreCase(itemCountUse)) {
            count = 2;
        }
        if (!"0".equalsIgnoreCase(itemCountUse2)) {
            count = 3;
        }

        radialView = new QuickmenuRadialView(this.getActivity(), this.kind);
        radialView.setSettingMode(true);
        // Tapping an item in setting mode opens the action dialog with this fragment as target, so
        // the result comes back to onActivityResult.
        QuickmenuRadialView.OnSettingsQuickmenuItemSelectListener onSettingsQuickmenuItemSelectListener = new QuickmenuRadialView.OnSettingsQuickmenuItemSelectListener() {

            @Override
            public void onSelect(String key, int index, int actionId) {
                ActionSelectDialog.show(ConfigrationQuickmenuItemFragmentActivity.this.getActivity(), ConfigrationQuickmenuItemFragmentActivity.this, actionId, key);
            }
        };
        radialView.setSettingListener(onSettingsQuickmenuItemSelectListener);
        radialView.applySettings(ThemeManager.getSelectThemeInfo());
        quickMenuView.addView(radialView);

        if (!App.getPreferenceBoolean("conf_quickmenu_semicircle", false)) {

            // Full-circle mode narrows the stroke as rings are added: widthDP for one ring, 0.68
            // of it for two, 0.47 for three (142 becomes about 96.6 and 66.7).
            if (count == 2) {
                radialView.setStrokeWidth(widthDP * 0.68f);
            } else if (count == 3) {
                radialView.setStrokeWidth(widthDP * 0.47f);
            } else {
                radialView.setStrokeWidth(widthDP);
            }

            // The full circle is centred in the panel.
            radialView.show(quickMenuView.getWidth() / 2, quickMenuView.getHeight() / 2);

        } else {

            // Semicircle mode uses wider strokes (1.5, 1 and 0.8 times widthDP) because only half
            // of each ring is drawn.
            if (count == 2) {
                radialView.setStrokeWidth(widthDP);
            } else if (count == 3) {
                radialView.setStrokeWidth(widthDP * 0.8f);
            } else {
                radialView.setStrokeWidth(widthDP * 1.5f);
            }

            // On the first semicircle draw the panel height is doubled and the doubled value
            // cached; the cache is used because getHeight still returns the old height until the
            // next layout.
            if (this.panelHeight <= 0) {
                int tmp = quickMenuView.getHeight();
                ViewGroup.LayoutParams params = quickMenuView.getLayoutParams();
                params.height = quickMenuView.getHeight() * 2;
                quickMenuView.setLayoutParams(params);

                this.panelHeight = tmp * 2;
            }

            // The semicircle hugs the left edge for "left" and the right edge for any other kind,
            // 30 px in and centred on the cached height.
            if ("left".equals(this.kind)) {
                radialView.show(30, this.panelHeight / 2);
            } else {
                radialView.show(quickMenuView.getWidth() - 30, this.panelHeight / 2);
            }

        }

        quickMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    // A press counts only if the radial view accepts it; the scroll view is then
                    // told not to intercept, so dragging across the menu does not scroll the page.
                    case MotionEvent.ACTION_DOWN: {

                        ConfigrationQuickmenuItemFragmentActivity.this.isDown = false;
                        if (ConfigrationQuickmenuItemFragmentActivity.this.radialView.gestureHandler(e, true)) {
                            ConfigrationQuickmenuItemFragmentActivity.this.isDown = true;
                            ConfigrationQuickmenuItemFragmentActivity.this.scrollView.requestDisallowInterceptTouchEvent(true);
                            ConfigrationQuickmenuItemFragmentActivity.this.radialView.invalidater();
                        }

                        break;
                    }
                    // On release the tap is passed to the radial view and the highlight is
                    // cleared; scroll interception is always re-enabled, even for gestures that
                    // were not tracked.
                    case MotionEvent.ACTION_UP: {
                        if (ConfigrationQuickmenuItemFragmentActivity.this.isDown) {
                            if (ConfigrationQuickmenuItemFragmentActivity.this.radialView.clickHandler(e.getX(), e.getY())) {
                                // 何もしない
                            }
                            ConfigrationQuickmenuItemFragmentActivity.this.radialView.resetSelect();
                            ConfigrationQuickmenuItemFragmentActivity.this.radialView.invalidater();
                        }

                        ConfigrationQuickmenuItemFragmentActivity.this.scrollView.requestDisallowInterceptTouchEvent(false);
                        ConfigrationQuickmenuItemFragmentActivity.this.isDown = false;
                        break;
                    }
                    // Moves update the highlight only for a gesture that began on the radial view.
                    case MotionEvent.ACTION_MOVE: {
                        if (ConfigrationQuickmenuItemFragmentActivity.this.isDown) {
                            ConfigrationQuickmenuItemFragmentActivity.this.radialView.gestureHandler(e, true);
                        }
                        break;
                    }
                }

                // All panel touches are consumed, including ones that miss the radial view.
                return true;
            }
        });

    }

    /* (非 Javadoc)
     * @see android.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // result of the action select dialog
            case ActionSelectDialog.REQUEST_ACTIONSELECT: {
                // A cancelled dialog or missing data leaves the preferences unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The action id (0 if absent) is stored under the preference key returned by
                    // the dialog, and the preview is rebuilt to show it.
                    int actionId = data.getIntExtra("ACTIONID", 0);
                    String key = data.getStringExtra("KEY");
                    App.setPreferenceInt(key, actionId);
                    this.setQuickMenu();
                }
                break;
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is chosen case-insensitively; a kind other than left or right leaves the title
        // unchanged.
        if ("left".equalsIgnoreCase(this.kind)) {
            this.getActivity().setTitle(App.getStrings(R.string.conf_quickmenu_left));
        } else if ("right".equalsIgnoreCase(this.kind)) {
            this.getActivity().setTitle(App.getStrings(R.string.conf_quickmenu_right));
        }
    }

    /* (非 Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container adds the view itself.
        return inflater.inflate(R.layout.settings_quickmenu, container, false);
    }

    /* (非 Javadoc)
     * @see android.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // init runs on every start, so the controls are reloaded from preferences each time the
        // fragment becomes visible.
        this.init();

        final ViewGroup quickMenuView = (ViewGroup)findViewByIdExt(R.id.QuickMenuPiePanel);
        ViewTreeObserver vto = quickMenuView.getViewTreeObserver();
        // The panel has zero size before layout, so the preview waits for the first global layout;
        // the listener removes itself so it builds the preview once per start.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = quickMenuView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                ConfigrationQuickmenuItemFragmentActivity.this.setQuickMenu();
            }
        });

    }

}
