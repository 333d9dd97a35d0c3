/*
 * A screen that creates or edits one binding from a drawn gesture to a toolbar action. onCreate
 * loads the GestureInfo named by the intent's "id" extra, or a blank one, initialises
 * GestureManager, and then lets restore and setUIEvent fill and wire the views. Drawing replaces
 * the held gesture and its preview, and choosing an action goes through ActionSelectDialog and
 * comes back in onActivityResult. Save writes the table row and the GestureManager store, keyed by
 * the row id as a string, then closes the screen.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Gesture;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Model.GestureInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Util.GestureManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public class GestureEditActivity extends AbstractActivity
{
    /**
     * An id of 0 marks a gesture not yet saved; the save handler branches on it.
     */
    private GestureInfo info = null;
    /**
     * Null until a stored gesture is loaded or the user draws one; save does nothing while it is
     * null.
     */
    private Gesture gesture = null;
    private ThemeInfo theme = ThemeManager.getSelectThemeInfo();
    /**
     * Preview image edge: 80dp converted to pixels.
     */
    private int size = UIUtil.convertDpPx(80);

    /**
     * Activity復旧処理
     */
    private void restore()
    {
        // Only saved records (id > 0) have a stored gesture to load; GestureManager.init has
        // already run in onCreate.
        if (info.getId() > 0)
        {
            gesture = GestureManager.getGesture(info.getId());
        }
        TextView textView;
        ImageView imageView;

        // アクション
        textView = findViewById(R.id.GestureLayoutEditActionTextView);
        textView.setText(ActionToolbarManager.getActionName(info.getAction()));
        imageView = findViewById(R.id.GestureLayoutEditActionImageView);
        imageView.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(info.getAction(), 0, ActionToolbarManager.IconColor.Theme, theme));

        // ジェスチャー
        GestureOverlayView gestureOverlayView = findViewById(R.id.GestureLayoutEditGestureView);
        gestureOverlayView.setGestureColor(theme.getGestureColor());
        gestureOverlayView.setUncertainGestureColor(theme.getGestureColor());
        // The stroke width preference defaults to 10.
        gestureOverlayView.setGestureStrokeWidth(App.getPreferenceInt("conf_gesture_width", 10));
    }

    /**
     * Gesture画像設定
     */
    private void setGestureImage()
    {
        ImageView imageView = findViewById(R.id.GestureLayoutEditGestureImageView);
        // Both bitmap and drawable are cleared so a null gesture leaves the preview blank.
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);

        if (gesture != null)
        {
            imageView.setImageBitmap(GestureManager.createGestureImage(gesture, size));
        }
    }

    /**
     * Listener設定
     */
    private void setUIEvent()
    {
        ImageView saveImageView = findViewById(R.id.GestureLayoutEditSaveImageView);
        saveImageView.setImageBitmap(ImageUtil.getIconSizeImage(R.drawable.ic_userscript_edit_save, theme.getThemeForeground()));
        View savePanel = findViewById(R.id.GestureLayoutEditSavePanel);
        savePanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (gesture != null)
                {
                    // For a new record the insert must come first, because its id is the key under
                    // which the gesture is stored and the row is then enabled.
                    if (info.getId() == 0)
                    {
                        // 最後の順番取得
                        info.setSort(TableGesture.getNewOrder());
                        long id = TableGesture.insert(info);
                        info.setId(id);
                        GestureManager.add(String.valueOf(info.getId()), gesture);
                        TableGesture.updateEnable(id, true);
                    }
                    else
                    {
                        // For an existing record the old entry under the same key is removed
                        // before the new one is added.
                        GestureManager.remove(String.valueOf(info.getId()));
                        GestureManager.add(String.valueOf(info.getId()), gesture);
                        TableGesture.update(info);
                    }

                    // Persists the gesture store after either branch, before the screen closes.
                    GestureManager.save();
                    finish();
                }
            }
        });

        // アクション
        View actionPanel = findViewById(R.id.GestureLayoutEditActionPanel);
        actionPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chosen action comes back through onActivityResult with REQUEST_ACTIONSELECT.
                ActionSelectDialog.show(GestureEditActivity.this, info.getAction(), "action");
            }
        });

        // ジェスチャー
        GestureOverlayView gestureOverlayView = findViewById(R.id.GestureLayoutEditGestureView);
        gestureOverlayView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture getstureGesture) {
                // Each completed stroke replaces the previous gesture; nothing is saved until the
                // save panel is tapped.
                gesture = getstureGesture;
                setGestureImage();
            }
        });
        final ViewGroup gesturePanel = findViewById(R.id.GestureLayoutEditGesturePanel);
        ViewTreeObserver vto = gesturePanel.getViewTreeObserver();
        // The preview is drawn once after the first layout pass; the listener removes itself so
        // later layouts do not redraw it.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = gesturePanel.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                setGestureImage();
            }
        });
    }

    @Override
    protected boolean isNoTitle()
    {
        return true;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState)
    {

    }

    @Override
    protected void applySettings(ThemeInfo theme)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActionSelectDialog.REQUEST_ACTIONSELECT && resultCode == RESULT_OK && data != null)
        {
            // The action changes only in memory and the views; it reaches the table when the save
            // panel is tapped.
            int actionId = data.getIntExtra("ACTIONID", 0);
            info.setAction(actionId);
            TextView textView = findViewById(R.id.GestureLayoutEditActionTextView);
            textView.setText(ActionToolbarManager.getActionName(actionId));
            ImageView imageView = findViewById(R.id.GestureLayoutEditActionImageView);
            imageView.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(actionId, 0, ActionToolbarManager.IconColor.Theme, theme));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        App.setFontSize(this);
        setOtherFullscreen();

        setContentView(R.layout.activity_gesture_layout_edit);

        // ジェスチャーのID取得
        Intent serviceIntent = getIntent();
        if (serviceIntent != null)
        {
            // A missing "id" extra reads as 0; if the lookup yields null, a new blank GestureInfo
            // is used below.
            info = TableGesture.select(serviceIntent.getLongExtra("id", 0));
        }

        // ジェスチャーが取得できなかった場合は新規作成
        if (info == null)
        {
            info = new GestureInfo();
        }

        // Must run before restore, which reads stored gestures through GestureManager.
        GestureManager.init();          // ジェスチャーマネージャー初期化

        restore();          // 復帰処理

        // イベント設定
        setUIEvent();
    }

}
