/*
 * Applies the screen orientation stored in the app's preferences to a given activity, mapping the
 * saved integer to one of Android's requested-orientation constants.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

public class OrientationManager {

    // preference orientation from settings에서 orientation 값 가져와서 적용한다.
    public static void apply(final Activity activity) {
        // Only 1, 2 and 3 pick a fixed orientation; 0, which is also the default when the
        // preference is unset, and any other number fall through to UNSPECIFIED, which leaves the
        // choice to the system.
        switch(App.getPreferenceInt("conf_other_lotation", 0)) {
            case 1:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }
}
