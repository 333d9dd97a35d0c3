/*
 * Shows a borderless, non-dimming dialog holding the app-wide menu grid, whose adapter is taken
 * from the MainController's UIManager. The adapter's listener is set to dismiss this dialog
 * whenever any menu item is clicked. The column count comes from a per-orientation preference, or
 * is worked out from the window width when that preference is 0. The content width is then set to
 * columns times item width.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.UIManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

public class AllMenuPanelDialog extends Dialog {
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public AllMenuPanelDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A flags value of 0 with the DIM_BEHIND mask clears dimming, so the screen behind stays
		// undimmed.
		this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setCancelable(true);
		
		// Viewオブジェクトを取得する
		View root = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_allmenu_panel, null);
		this.setContentView(root);
		
		// MenuPanelのAdapterを取得する
		UIManager.AllMenuPanelAdapter adapter = MainController.getInstance().getUiManager().getAllMenuPanelAdapter();
		// The adapter is shared, so this assignment replaces any earlier listener and only the
		// most recently built dialog is dismissed on click.
		adapter.listener = new UIManager.OnAllMenuPanelAdapterListener() {
			@Override
			public void click(int action) {
				AllMenuPanelDialog.this.dismiss();
			}
		};
		
		// Adapterを設定する
		GridView gridView = (GridView)root.findViewById(R.id.DialogAllMenuPanelGridView);
		gridView.setAdapter(adapter);
		
		// サイズを調整する
		Point size = App.getWindowSize();
		boolean isPortrait = App.isPortrait();
		// Uses 95% of size.x in portrait and of size.y otherwise.
		int windowWidth = (int)((isPortrait ? size.x : size.y) * 0.95);
		int itemWidth = UIUtil.convertDpPx(74);
		int count = 0;
		if (isPortrait) {
			count = App.getPreferenceInt("conf_ui_allmenupanel_v_count", 0);
		} else {
			count = App.getPreferenceInt("conf_ui_allmenupanel_h_count", 0);
		}
		// 0 means automatic: fit as many 74dp columns as the width allows, up to 8. For a 1080 px
		// width and 74dp at 222 px, 1026 / 222 gives 4 columns.
		if (count == 0) {
			count = windowWidth / itemWidth;
			if (count > 8) {
				count = 8;
			}
		}
		ViewGroup.LayoutParams params = root.getLayoutParams();
		// The root is exactly as wide as the columns, so the grid has no leftover side space.
		params.width = count * itemWidth;
		root.setLayoutParams(params);
		gridView.setNumColumns(count);
		
		// background settings
		this.getWindow().getDecorView().setBackgroundColor(0x00000000);
		
		// 他の領域押下時の処理
		this.setCanceledOnTouchOutside(true);
	}

}
