package jp.norletor.pigsty.HabitBrowser.Features.Settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Orientation.OrientationManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.billing.BillingStandIn;

import java.util.List;

/**
 * Settings screen: the headers of R.xml.preference_headers, each opening one settings fragment.
 * Started with PreferenceActivity.EXTRA_SHOW_FRAGMENT it opens that fragment directly (the
 * platform does this). Locale, theme, orientation and the settings font size are applied as in
 * the app's other activities.
 */
public class ConfigrationFragmentActivity extends PreferenceActivity {

	/**
	 * Listener a settings fragment passes to donate(). It declares no callbacks: the outcome of
	 * a donation is shown to the user by this activity.
	 */
	public interface OnConfigrationFragmentActivityListener {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate, which builds the header list.
		LocaleUtil.applyLocale(this);
		ThemeManager.applyActivityTheme(this, false);
		OrientationManager.apply(this);
		App.setFontSize(this);
		super.onCreate(savedInstanceState);

		// The sortable settings lists show this image on their rows.
		ActionToolbarManager.readSortImage();
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	/**
	 * Only the app's own settings fragments may be opened here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(ConfigrationFragmentActivity.class.getPackage().getName() + ".");
	}

	/**
	 * The platform's header adapter is wrapped so the rows use R.layout.preference_fragment_headers
	 * and icons tinted with the theme's icon colour.
	 */
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter == null ? null : new HeaderAdapter(adapter));
	}

	/**
	 * Donation. It goes to billing, which answers unpaid here; the user is shown the donation
	 * note.
	 * @param listener the calling fragment's listener
	 */
	public void donate(OnConfigrationFragmentActivityListener listener) {
		BillingStandIn.requestPurchase(this, new BillingStandIn.OnAnswerListener() {
			@Override
			public void onUnpaid() {
				ToastManager.show(ConfigrationFragmentActivity.this, App.getStrings(R.string.conf_other_donate_description));
			}
		});
	}

	/**
	 * ヘッダーのリストアダプタ (the rows of the platform adapter, drawn with the app's layout)
	 */
	private class HeaderAdapter extends BaseAdapter {

		private final ListAdapter headers;

		HeaderAdapter(ListAdapter headers) {
			this.headers = headers;
		}

		@Override
		public int getCount() {
			return headers.getCount();
		}

		@Override
		public Object getItem(int position) {
			return headers.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.preference_fragment_headers, parent, false);
			}
			Header header = (Header) getItem(position);

			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			if (header.iconRes != 0) {
				icon.setImageBitmap(ImageUtil.getIconSizeImage(header.iconRes, ThemeManager.getSelectThemeInfo().getThemeIcon()));
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.title)).setText(header.getTitle(getResources()));

			TextView summary = (TextView) view.findViewById(R.id.summary);
			CharSequence text = header.getSummary(getResources());
			summary.setText(text);
			summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			return view;
		}
	}
}
