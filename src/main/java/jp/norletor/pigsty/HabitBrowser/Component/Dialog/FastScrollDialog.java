/*
 * Shows a small untitled dialog that scrolls the web view of the tab on screen when the dialog is
 * built: a seek bar maps 0–100 onto the page's vertical scroll range, and two icons jump to the
 * top or the bottom. The web view is read once in the constructor, so a later tab switch does not
 * change what the dialog scrolls. Its width comes from a physical length capped by the window
 * width, and its place on screen comes from two stored preference values.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * ページスクロールダイアログ
 */
public class FastScrollDialog extends Dialog {

	/** スクロールトップアイコン */
	private static final Bitmap scrollTopImage = ImageUtil.getIconSizeImage(R.drawable.ic_scrolltop, ThemeManager.getSelectThemeInfo().getThemeIcon());
	
	/** スクロールボトムアイコン */
	private static final Bitmap scrollBottomImage = ImageUtil.getIconSizeImage(R.drawable.ic_scrollbottom, ThemeManager.getSelectThemeInfo().getThemeIcon());
	
	/** 表示中タブのブラウザ */
	private HabitWebView webView = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context Activity
	 */
	public FastScrollDialog(Activity context) {
		// Both icon bitmaps are static and are built once, when the class is first loaded, so they
		// keep the theme icon that was selected at that moment.
		super(context);

		// Android requires window features to be requested before setContentView; a later request
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing FLAG_DIM_BEHIND keeps the page behind the dialog undimmed, so the user can
		// watch it scroll.
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    setCancelable(true);
	    setCanceledOnTouchOutside(true);
	    
	    View rootPanel = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_fastscroll_layout, null);
	    this.setContentView(rootPanel);
	    
	    // スクロールバー
	    webView = MainController.getInstance().getTabManager().getNowTab().getWebView();
	    SeekBar scrollBar = (SeekBar) rootPanel.findViewById(R.id.FastscrollLayoutScrollSeekBar);
	    // getNowScroll reads webView, so it must run after the assignment above. The progress is
	    // set before the listener is attached, so this first value does not scroll the page.
	    scrollBar.setProgress(getNowScroll());
	    scrollBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Runs for drags and for programmatic changes alike, because fromUser is not checked.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// スクロール範囲計算
				int value = webView.computeVerticalScrollRangeMethod() -
						  webView.computeVerticalScrollExtentMethod();
				// The multiplication comes before the division to keep integer precision, and the
				// horizontal offset stays unchanged. For example, range 5000 and extent 1000 give
				// value 4000, and progress 25 scrolls to y = 1000.
				webView.scrollTo(webView.getScrollX(), (value * progress) / 100);	// スクロールバー移動
			}
		});
	    
	    // スクロールトップ
		ImageView scrolltopImageView = (ImageView) rootPanel.findViewById(R.id.FastscrollLayoutTopScrollImageView);
		scrolltopImageView.setImageBitmap(FastScrollDialog.scrollTopImage);
		scrolltopImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.doScrollTop();
			}
		});
		
	    // スクロールボトム
		ImageView scrollbottomImageView = (ImageView) rootPanel.findViewById(R.id.FastscrollLayoutBottomScrollImageView);
		scrollbottomImageView.setImageBitmap(FastScrollDialog.scrollBottomImage);
		scrollbottomImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.doScrollBottom();
			}
		});
		
		// ダイアログサイズ
		int dialogWidth = (int)UIUtil.convertCmPx(4.0f);
		Point windowSize = App.getWindowSize();
		// For example, if 4 cm converts to 630 px on a 300 px wide window, the width becomes 240
		// px (80% of the window).
		if (dialogWidth > windowSize.x) {
			dialogWidth = (int) (windowSize.x * 0.8);
		}
		ViewGroup.LayoutParams layoutparam = rootPanel.getLayoutParams();
		layoutparam.width = dialogWidth;
		rootPanel.setLayoutParams(layoutparam);
		
		// 表示位置
		int vlocation = App.getPreferenceInt("conf_view_fastscroll_vlocation", 1);	// 横位置
		// The preference holds the horizontal place: 1 is centre (the default), 2 is right, and
		// any other value is left. The same variable then holds the matching Gravity constant.
		switch (vlocation) {
		case 1:	// 中央
			vlocation = Gravity.CENTER_HORIZONTAL;
			break;
		case 2:	// 右
			vlocation = Gravity.RIGHT;
			break;
		default:	// 左
			vlocation = Gravity.LEFT;
			break;
		}
		int hlocation = App.getPreferenceInt("conf_view_fastscroll_hlocation", 2);	// 縦位置
		// The preference holds the vertical place: 1 is centre, 2 is bottom (the default), and any
		// other value is top.
		switch (hlocation) {
		case 1:	// 中央
			hlocation = Gravity.CENTER_VERTICAL;
			break;
		case 2:	// 下
			hlocation = Gravity.BOTTOM;
			break;
		default:	// 上
			hlocation = Gravity.TOP;
			break;
		}
		WindowManager.LayoutParams param = getWindow().getAttributes();
        // OR joins the horizontal and vertical gravity. With both defaults the dialog sits at the
        // bottom centre.
        param.gravity = vlocation | hlocation;
        getWindow().setAttributes(param);
	}
	
	/**
	 * 現在表示中のページの位置を取得する
	 * 
	 * @return 0から100のパーセンテージ
	 */
	private int getNowScroll() {
		// Returns the offset as a share of the scrollable distance (range minus extent). For
		// example, offset 2000 over a scrollable 4000 gives 50. The float cast stops integer
		// division from truncating every partial value to 0.
		int nowOffset = webView.computeVerticalScrollOffsetMethod();
		int range = webView.computeVerticalScrollRangeMethod() - webView.computeVerticalScrollExtentMethod();
		return (int)(((float)nowOffset / range) * 100f);
	}
}
