package jp.norletor.pigsty.HabitBrowser.Component.View.SortListView;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import java.util.ArrayList;

/**
 * Cursor adapter for a DragSortListView. A drop reorders the rows at once through a mapping from
 * list position to cursor position, so the list shows the new order before the stored order is
 * read back. Subclasses override drop to store the move (calling super.drop first) and call
 * resetMappings before swapping in the reloaded cursor.
 */
public abstract class ResourceDragSortCursorAdapter extends ResourceCursorAdapter implements DragSortListView.DropListener {

	/** List position -> cursor position. Empty while the list shows the cursor's own order. */
	private final ArrayList<Integer> mapping = new ArrayList<Integer>();

	/**
	 * コンストラクタ
	 * @param context Context
	 * @param layout  行のレイアウト
	 * @param c       Cursor
	 * @param flags   CursorAdapter flags
	 */
	public ResourceDragSortCursorAdapter(Context context, int layout, Cursor c, int flags) {
		super(context, layout, c, flags);
	}

	/**
	 * Moves the row at list position `from` to `to` and redraws the list.
	 */
	@Override
	public void drop(int from, int to) {
		if (mapping.isEmpty()) {
			for (int i = 0; i < super.getCount(); i++) {
				mapping.add(i);
			}
		}
		mapping.add(to, mapping.remove(from));
		notifyDataSetChanged();
	}

	/**
	 * Forgets the drops made so far: positions are cursor positions again.
	 */
	public void resetMappings() {
		mapping.clear();
	}

	/**
	 * リスト位置からカーソル位置へ変換
	 */
	private int toCursorPosition(int position) {
		return mapping.isEmpty() ? position : mapping.get(position);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(toCursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(toCursorPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(toCursorPosition(position), convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(toCursorPosition(position), convertView, parent);
	}
}
