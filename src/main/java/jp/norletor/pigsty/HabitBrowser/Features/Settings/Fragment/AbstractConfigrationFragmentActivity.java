/*
 * Fragment base whose findViewByIdExt looks up a view in the host activity and casts it to the
 * caller's expected type.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment;

import android.app.Fragment;

public abstract class AbstractConfigrationFragmentActivity extends Fragment {

	@SuppressWarnings("unchecked")
	public <T> T findViewByIdExt(int id) {
		// The cast is unchecked: a wrong target type fails only where the result is assigned.
		return (T) this.getActivity().findViewById(id);
	}

}
