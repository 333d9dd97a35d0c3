/*
 * Lists the bookmarks whose directory column equals "0", sorted by title, and passes the title and
 * URL of a tapped row to a listener set from outside. onCreateView inflates the list layout.
 * onActivityCreated then finds the ListView, reattaches any adapter kept from an earlier view,
 * binds the click handler and starts loader 0 unless isRecycled is set. The loader's query comes
 * from onCreateLoader. Its cursor goes to onLoadFinished, which creates the adapter on the first
 * result and swaps cursors after that; onLoaderReset drops the cursor again.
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
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.R;

public class SpeedDialBookmarkListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * リスナー
	 */
	private SpeedDialEditActivity.OnListItemClickListener listener = null;
	
	
	// リストビュー
	private ListView listView = null;
	
	/**
	 * アダプター
	 */
	private SpeedDialBookmarkListAdapter adapter = null;
	
	
	/**
	 * Runs after onCreateView, so the inflated list can be looked up here; the adapter field can
	 * outlive a view, so it is put on the new ListView before any loader result arrives.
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
				// With no listener set, taps are ignored; the field is read at click time, so a
				// listener set later still takes effect.
				if(listener != null){
					// カーソルを取得
					Cursor cursor = ((Cursor)parent.getItemAtPosition(position));
					
					// 情報を取得
					String title = cursor.getString(cursor.getColumnIndex(TableBookmark.Column.TITLE.column));
					// CursorAdapter's getItem moves the shared cursor to the tapped position and
					// returns it, so both columns are read from that row.
					String url   = cursor.getString(cursor.getColumnIndex(TableBookmark.Column.URL.column));
					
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
	 * The id and args are ignored. A null projection returns every column, and the "?" is bound to
	 * "0" so only rows with that directory value match.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// ローダーを作成する
		return new CursorLoader(
			// コンテキスト
			this.getActivity(),

			// URI
			TableBookmark.getUri(),
			// 取得するカラムのリスト
			null,

			// SELECT文のWHERE部分
			TableBookmark.Column.DIRECTORY.column + " = ?",

			// 上のパラメータ
			new String[]{"0"},
			
			// ソート条件
			TableBookmark.Column.TITLE.column
		);
	}


	/**
	 * attachToRoot is false because the fragment manager adds the returned view to the container
	 * itself; attaching here as well would add it twice.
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
		// listView was set in onActivityCreated before initLoader, so it is ready when the first
		// result creates the adapter.
		if(this.adapter == null){
			// アダプターを作成
			this.adapter = new SpeedDialBookmarkListAdapter(this.getActivity(), cursor);
			// Later results use swapCursor, which does not close the old cursor, leaving each
			// cursor owned and closed by the loader.
			this.listView.setAdapter(this.adapter);
		} else {
			// アダプターにカーソルを交換
			adapter.swapCursor(cursor);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to close its cursor, so the adapter must stop referring to it; any
		// exception is swallowed so teardown goes on.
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
	 * Required by AbstractFragment; this list needs no work here.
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
		// Replaces any earlier listener; passing null turns row taps off.
		this.listener = listener;
	}
	
	
	/**
	 * ブックマークのリストへのアダプター
	 */
	class SpeedDialBookmarkListAdapter extends CursorAdapter{

		
		/**
		 * コンストラクタ
		 * @param context
		 * @param cursor
		 */
		public SpeedDialBookmarkListAdapter(Context context, Cursor cursor) {
			// Registers a content observer on the cursor, so the adapter is told when the
			// underlying data changes.
			super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
			
		}
		
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// 情報を取得
			String title = cursor.getString(cursor.getColumnIndex(TableBookmark.Column.TITLE.column));
			// bindView receives the cursor already moved to the row being shown, and looks up the
			// column indexes by name for each row.
			String url   = cursor.getString(cursor.getColumnIndex(TableBookmark.Column.URL.column));

			// 取得してきた値をテキストビューに反映する
			TextView titleText = (TextView)view.findViewById(R.id.SpeedDialLayoutEditItemListItemTitleTextView);
			titleText.setText(title);
			
			TextView urlText = (TextView)view.findViewById(R.id.SpeedDialLayoutEditItemListItemUrlTextView);
			urlText.setText(url);
		}
		

		/**
		 * Only builds an empty row; filling it is left to bindView, so recycled rows skip this
		 * call.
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
