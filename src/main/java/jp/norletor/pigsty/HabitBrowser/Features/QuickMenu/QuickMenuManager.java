/*
 * On first run, while left slot 0 is still unset, writes a default id into each of twelve right
 * and twelve left quick menu slots.
 */
package jp.norletor.pigsty.HabitBrowser.Features.QuickMenu;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

public class QuickMenuManager {

    /**
     * クイックメニューの初期化を行います
     */
    public static void init() {
        // An absent left slot 0 reads as -1 and is the only trigger, so the defaults are written
        // only while that slot is unset and never over a layout already saved.
        int id = App.getPreferenceInt("conf_quickmenu_left_0", -1);
        if(id == -1) {
            // Right slots 0 to 7 get default ids; slots 8 to 11 get 0, as do left slots 8 to 11
            // below.
            App.setPreferenceString("conf_quickmenu_right_0", "14");
            App.setPreferenceString("conf_quickmenu_right_1", "7");
            App.setPreferenceString("conf_quickmenu_right_2", "9");
            App.setPreferenceString("conf_quickmenu_right_3", "8");
            App.setPreferenceString("conf_quickmenu_right_4", "15");
            App.setPreferenceString("conf_quickmenu_right_5", "2");
            App.setPreferenceString("conf_quickmenu_right_6", "11");
            App.setPreferenceString("conf_quickmenu_right_7", "1");
            App.setPreferenceString("conf_quickmenu_right_8", "0");
            App.setPreferenceString("conf_quickmenu_right_9", "0");
            App.setPreferenceString("conf_quickmenu_right_10","0");
            App.setPreferenceString("conf_quickmenu_right_11","0");

            // Writing left slot 0 here is what stops the next init from repeating this block.
            App.setPreferenceString("conf_quickmenu_left_0", "4");
            App.setPreferenceString("conf_quickmenu_left_1", "6");
            App.setPreferenceString("conf_quickmenu_left_2", "10");
            App.setPreferenceString("conf_quickmenu_left_3", "13");
            App.setPreferenceString("conf_quickmenu_left_4", "5");
            App.setPreferenceString("conf_quickmenu_left_5", "18");
            App.setPreferenceString("conf_quickmenu_left_6", "3");
            App.setPreferenceString("conf_quickmenu_left_7", "12");
            App.setPreferenceString("conf_quickmenu_left_8", "0");
            App.setPreferenceString("conf_quickmenu_left_9", "0");
            App.setPreferenceString("conf_quickmenu_left_10","0");
            App.setPreferenceString("conf_quickmenu_left_11","0");
        }

    }

}
