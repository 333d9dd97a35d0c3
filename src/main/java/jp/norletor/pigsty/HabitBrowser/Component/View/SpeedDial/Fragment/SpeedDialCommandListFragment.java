/*
 * Lists every habit command row, ordered by its sort column, and hands the title and URL of a
 * tapped row to a listener set from outside. The layout comes from onCreateView, and
 * onActivityCreated looks up the ListView. It then reattaches an adapter kept from an earlier
 * view, binds the click handler and starts loader 0 unless isRecycled is set. The first cursor
 * from the loader builds the adapter and later ones are swapped in. onLoaderReset detaches the
 * cursor, and the inner adapter fills the title and URL text views of each row.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial.Fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial.SpeedDialEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Table.TableHabitCommand;
import jp.norletor.pigsty.HabitBrowser.R;

public class SpeedDialCommandListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	
	/**
	 * リスナー
	 */
	private SpeedDialEditActivity.OnListItemClickListener listener = null;
	
	
	// リストビュー
	private ListView listView = null;
	
	/**
	 * アダプター
	 */
	private SpeedDialCommandListAdapter adapter = null;
	
	
	/**
	 * The view from onCreateView exists by now; an adapter still held from a previous view is set
	 * on the fresh ListView so its rows show at once.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// リストビューの取得
		this.listView = (ListView)findViewByIdExt(R.id.SpeedDialLayoutEditListView);
		// 既存のアダプターがあれば新しいリストビューに設定
		if(this.adapter != null)
			this.listView.setAdapter(this.adapter);

		
		// イベントのバインド
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are dropped while no listener is set; the field is read on each click, so
				// setting it after this method still works.
				if(listener != null){
					// カーソルを取得
					Cursor cursor = (Cursor)parent.getItemAtPosition(position);
					
					// 情報を取得
					String title = cursor.getString(cursor.getColumnIndex(TableHabitCommand.Column.TITLE.column));
					// getItemAtPosition returns the adapter's cursor already moved to the tapped
					// position, so these reads come from that row.
					String url   = cursor.getString(cursor.getColumnIndex(TableHabitCommand.Column.URL.column));
					
					// リスナーを呼び出す
					listener.onClick(title, url);
				}
			}
		});
		
		// データが回復ではない場合のみ
		if(this.isRecycled == false)
			// ローダーを初期化
			this.getLoaderManager().initLoader(0, null, this);
		
	}


	/**
	 * The arguments are not used. Null projection, selection and selection arguments return all
	 * columns of all rows, ordered by the sort column.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// ローダーを作成する
		return new CursorLoader(
			// コンテキスト
			this.getActivity(),

			// URI
			TableHabitCommand.getUri(),

			// 取得するカラムのリスト
			null,

			// SELECT文のWHERE部分
			null,

			// 上のパラメータ
			null,
			
			// ソート条件
			TableHabitCommand.Column.SORT.column
		);
	}


	/**
	 * The fragment manager inserts the returned view into the container itself, so attaching now
	 * would insert it a second time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// レイアウトの設定
		return inflater.inflate(
			// レイアウトファイルを設定
			R.layout.component_speeddial_layout_edit_itemlist,

			// 親のViewGroupを設定
			container,

			// すぐにこのViewGroupにバインドさせるかをfalse
			false
		);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The first result needs a new adapter set on the ListView found in onActivityCreated; a
		// result after that replaces only the cursor.
		if(this.adapter == null){
			// アダプターを作成
			this.adapter = new SpeedDialCommandListAdapter(this.getActivity(), cursor);
			// swapCursor leaves the old cursor open, so closing cursors stays with the loader that
			// produced them.
			this.listView.setAdapter(this.adapter);
		} else {
			// アダプターにカーソルを交換
			adapter.swapCursor(cursor);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is about to be closed by the loader, so the adapter lets go of it; an
		// exception here is ignored so the reset still finishes.
		if(this.adapter != null){
			/*
			 * アダプターにあるカーソルを破棄
			 */
			try {
				adapter.swapCursor(null);
			} catch (Exception e) {
				// なにもしない
			}
		}
	}


	/**
	 * Overrides an AbstractFragment hook with no action.
	 */
	@Override
	public void onPopBackstack() {
		// フラグメントがビューから消えるときの処理
		
	}


	@Override
	public void onRemoveBackstack() {
		// バックスタックにフラグメントが残ったときを想定し処理
		
	}


	/**
	 * リスナーを設定
	 */
	public void setListener(SpeedDialEditActivity.OnListItemClickListener listener){
		// A null listener makes row taps do nothing.
		this.listener = listener;
	}
	
	
	/**
	 * コマンドのリストへのアダプター
	 */
	class SpeedDialCommandListAdapter extends CursorAdapter{

		
		public SpeedDialCommandListAdapter(Context context, Cursor cursor) {
			// The flag makes the adapter observe content changes on the cursor it holds.
			super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
			
		}
		
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// 情報を取得
			String title = cursor.getString(cursor.getColumnIndex(TableHabitCommand.Column.TITLE.column));
			// The cursor arrives positioned on the row to show; the two column indexes are found
			// by name for each bind.
			String url   = cursor.getString(cursor.getColumnIndex(TableHabitCommand.Column.URL.column));

			// 取得してきた値をテキストビューに反映する
			TextView titleText = (TextView)view.findViewById(R.id.SpeedDialLayoutEditItemListItemTitleTextView);
			titleText.setText(title);
			
			TextView urlText = (TextView)view.findViewById(R.id.SpeedDialLayoutEditItemListItemUrlTextView);
			urlText.setText(url);
		}
		

		/**
		 * Creates a row view only; bindView fills it, and reused rows skip this call.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// レイアウトの設定
			return (View)App.inflate(
				// コンテキストを設定
				context,

				// レイアウトファイルを設定
				R.layout.component_speeddial_layout_edit_itemlist_item,

				// 親のViewGroupを設定
				parent,

				// すぐにこのViewGroupにバインドさせるかをfalse
				false
			);
		}
	}
}
