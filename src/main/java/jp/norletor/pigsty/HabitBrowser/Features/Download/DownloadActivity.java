/*
 * Shows downloads in a five-page ViewPager, one list fragment per page, and picks the starting
 * page from a download ID passed in the launching Intent. onCreate stores that ID in targetId, and
 * buildLayout uses it to choose the page. Each page selection calls onPopBackstack on the shown
 * fragment and onRemoveBackstack on the others. WebView timers are resumed while this screen is in
 * front and paused when it leaves, with WebViewTimerManager.isInternalForward set to match.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment.DownloadCancelListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment.DownloadDownloadedListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment.DownloadDownloadingListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment.DownloadErrorListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment.DownloadStopListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * ダウンロード用アクティビティ
 * 
 */
public class DownloadActivity extends AbstractActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "DownloadActivity";

	// ウィンドウ作成時の渡された引数
	private long targetId = 0;

	// Adapter
	private DownloadFragmentStatePagerAdapter viewPagerAdapter = null;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		// レイアウトを適用
		setContentView(R.layout.activity_downloadlist_layout);
		// タイトル
		setTitle(App.getStrings(R.string.download_list_title));
		// ActionBar設定
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Timer
		WebViewTimerManager.isInternalForward = true;
		// Timers are resumed here as well as in onResume, with isInternalForward raised before
		// each call.
		WebViewTimerManager.onResumeTimers(this);

		// AdPanelを取得
		ViewGroup viewGroup = (ViewGroup) findViewByIdExt(R.id.AdPanel);

		// Adapter生成
		viewPagerAdapter = new DownloadFragmentStatePagerAdapter(getFragmentManager());
		// ViewPager設定
		final ViewPager viewPager = (ViewPager) findViewById(R.id.ActivityDownloadListLayoutViewPager);
		// With five pages and a limit of 5, every page stays attached, so no page is torn down
		// while swiping between them.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				// The loop runs over all getCount() pages: the shown fragment gets onPopBackstack
				// and each of the other four gets onRemoveBackstack.
				int id = viewPager.getCurrentItem();
				for (int index = 0; index < viewPagerAdapter.getCount(); index++) {
					AbstractFragment newFragment = viewPagerAdapter.getFragment(index);
					if (index == id) {
						newFragment.onPopBackstack();
					} else {
						newFragment.onRemoveBackstack();
					}
				}
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		viewPager.setAdapter(viewPagerAdapter);
		// PagerTabStrip設定
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.ActivityDownloadListLayoutPagerTabStrip);
		pagerTabStrip.setDrawFullUnderline(true);
		pagerTabStrip.setTabIndicatorColor(0xff33b5e5);

		// 一個もダウンロード中ファイルが無い場合は、ダウンロード済みを表示する
		if (targetId == 0) {
			// With no target ID, an empty downloading list opens page 1. Otherwise page 0 stays
			// current, and because setCurrentItem is not called, onPageSelected never fires, so
			// its fragment is activated directly.
			if (TableDownload.selectDownloading().size() <= 0) {
				viewPager.setCurrentItem(1);
			} else {
				viewPagerAdapter.getFragment(0).onPopBackstack();
			}
		} else {
			DownloadInfo info = TableDownload.select(targetId);
			if (info != null) {
				// Status to page: 0 and 5 stay on page 0, 1 goes to page 1, 2 to page 3, 3 to page
				// 2, and 4 to page 4. Any other status leaves page 0 current without activating
				// its fragment.
				switch (info.getStatus()) {
				case 0:
					viewPagerAdapter.getFragment(0).onPopBackstack();
					break;
				case 1:
					viewPager.setCurrentItem(1);
					break;
				case 2:
					viewPager.setCurrentItem(3);
					break;
				case 3:
					viewPager.setCurrentItem(2);
					break;
				case 4:
					viewPager.setCurrentItem(4);
					break;
				case 5:
					viewPagerAdapter.getFragment(0).onPopBackstack();
					break;
				default:
					break;
				}
			} else {
				// An ID with no stored row falls back to the same choice as having no ID.
				if (TableDownload.selectDownloading().size() <= 0) {
					viewPager.setCurrentItem(1);
				} else {
					viewPagerAdapter.getFragment(0).onPopBackstack();
				}
			}
		}
	}

	@Override
	protected boolean isNoTitle() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フォントサイズ設定
		App.setFontSize(this);

		// ステータスバーを隠す
		setOtherFullscreen();

		Intent intent = getIntent();
		// The extra is keyed by TableDownload's ID column name; without it, targetId stays 0,
		// which buildLayout treats as no target.
		if (intent != null && intent.hasExtra(TableDownload.Column.ID.column)) {
			targetId = intent.getLongExtra(TableDownload.Column.ID.column, 0);
		}
	}

	@Override
	protected void applySettings(ThemeInfo newTheme) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Timer
		WebViewTimerManager.isInternalForward = false;
		// Undoes the resume from onResume and buildLayout, clearing isInternalForward before
		// pausing the timers.
		WebViewTimerManager.onPauseTimers(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Timer
		WebViewTimerManager.isInternalForward = true;
		WebViewTimerManager.onResumeTimers(this);
	}

	/**
	 * メニューが選択された時に呼び出されます。
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		// The action bar home button finishes this activity instead of navigating up.
		if (android.R.id.home == item.getItemId()) {
			finish();
			ret = true;
		} else {
			ret = super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}

	/**
	 * ダウンロード用フラグメントタブ作成用Adapter
	 * 
	 */
	public class DownloadFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Fragments are built once in the constructor and kept by page index, so getItem hands
		 * back the same instance each time and getFragment lets the activity call them directly.
		 */
		private Map<Integer, AbstractFragment> fragmentMap = new HashMap<Integer, AbstractFragment>();

		public DownloadFragmentStatePagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentMap.put(0, new DownloadDownloadingListFragment());
			fragmentMap.put(1, new DownloadDownloadedListFragment());
			fragmentMap.put(2, new DownloadStopListFragment());
			fragmentMap.put(3, new DownloadCancelListFragment());
			fragmentMap.put(4, new DownloadErrorListFragment());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence sequence;
			// Positions 1 to 4 get their own status title; 0 and any other position use the
			// downloading title.
			switch (position) {
			case 1:
				sequence = App.getStrings(R.string.download_status_downloaded);
				break;
			case 2:
				sequence = App.getStrings(R.string.download_status_stop);
				break;
			case 3:
				sequence = App.getStrings(R.string.download_status_cancel);
				break;
			case 4:
				sequence = App.getStrings(R.string.download_status_error);
				break;
			default:
				sequence = App.getStrings(R.string.download_status_downloading);
				break;
			}
			return sequence;
		}

		@Override
		public int getCount() {
			// Matches the five entries in fragmentMap; a position outside 0 to 4 would make
			// getItem return null.
			return 5;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentMap.get(position);
		}

		public AbstractFragment getFragment(int position) {
			return fragmentMap.get(position);
		}
	}
}
