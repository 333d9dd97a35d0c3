/*
 * Preference row that uses a fixed layout and puts a folder icon into it each time the row view is
 * bound. The icon bitmap is built once, when the class is loaded, from the folder drawable and the
 * theme icon setting selected at that moment, and every instance shares it.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;

public class FolderPreference extends Preference {
    //--------------------------------------------------------------------------
    // Local Field
    //--------------------------------------------------------------------------
    private static final Bitmap folderIcon = ImageUtil.getIconSizeImage(R.drawable.ic_preference_folder,
            ThemeManager.getSelectThemeInfo().getThemeIcon());

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public FolderPreference(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so rows inflated from XML also get the layout set in the
        // three-argument constructor.
        this(context, attrs, 0);
    }

    public FolderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // アイテムのレイアウトを先にセットしておく
        setLayoutResource(R.layout.preference_folder_preference);
    }

    //--------------------------------------------------------------------------
    // Override Method
    //--------------------------------------------------------------------------
    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // If the layout has no view with that id, or it is not an ImageView, the exception is
        // swallowed and the row is shown without the icon.
        try {
            // アイコンをセットする
            ImageView iconImageView = ((ImageView) view.findViewById(R.id.PreferenceFolderIconView));
            // The bitmap is static, so a theme selected after the class loaded does not change the
            // icon shown here.
            iconImageView.setImageBitmap(folderIcon);

        } catch (Exception e) {}
    }
}
