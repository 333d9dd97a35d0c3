/*
 * A FrameLayout that meets the IHabitView contract without behavior: it reports itself as never
 * deployed and ignores every lifecycle, settings and state notification.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.TabList;

import android.content.Context;
import android.widget.FrameLayout;

import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;

public class TabListTempView extends FrameLayout implements IHabitView {
    public TabListTempView(Context context) {
        super(context);
    }

    @Override
    public boolean isDeployed() {
        // Constant false, so callers checking deployment always see this view as not deployed,
        // even after notifyDeployed.
        return false;
    }

    @Override
    public void notifyDeployed() {
    }

    @Override
    public void notifyUndeployed() {
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    /**
     * Screen state, theme and init flag are all discarded; nothing is styled.
     */
    @Override
    public void applySettings(ScreenState screenState, ThemeInfo themeInfo, boolean isInit) {
    }

    @Override
    public void notifyChangedBrowserState() {
    }

    @Override
    public void notifyChangedScreenState(ScreenState screenState) {
    }
}
