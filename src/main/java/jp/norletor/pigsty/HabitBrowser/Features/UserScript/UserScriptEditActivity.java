/*
 * Edit screen for a single user script's source text. show() starts it with the script id in the
 * "id" extra; onCreate loads that script into the text field, or leaves the field empty when the
 * id is 0 or the script is no longer found. Saving happens on each onPause: the first save of a
 * new script inserts it and remembers the new id, and later saves update the same row.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserScript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Brightness.BrightnessManager;

public class UserScriptEditActivity extends Activity {

    // *************************************************************************************************************************
    // Member
    // *************************************************************************************************************************
    /** 編集対象スクリプトID */
    private long editScriptId = 0;
    /** スクリプト */
    private EditText srcEditText = null;
    /** 編集対象スクリプト情報 */
    private UserScriptInfo targetInfo = null;

    // *************************************************************************************************************************
    // Static Method
    // *************************************************************************************************************************
    /**
     * 編集アクティビティを表示します。
     *
     * @param activity 呼び出し元アクティビティ
     * @param id スクリプトID
     */
    public static void show(Activity activity, long id) {
        Intent intent = new Intent(activity, UserScriptEditActivity.class);
        // The key "id" must match the getLongExtra call in onCreate; an id of 0 opens an empty
        // editor for a new script.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    // *************************************************************************************************************************
    // Override Method
    // *************************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        ThemeManager.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_userscript_edit_layout);

        //idを読み込み
        Intent intent = getIntent();
        if (intent != null) {
            editScriptId = intent.getLongExtra("id", 0);
        }

        //エディットテキストを設定
        srcEditText = (EditText)findViewById(R.id.SettingsUserScriptEditLayoutSrcEditText);
        if (editScriptId > 0) {
            //データベースから取得
            targetInfo = TableUserScript.select(editScriptId);
            if (targetInfo == null) {
                // A stale id is reset to 0, so the next save inserts a new script instead of
                // updating a missing row.
                editScriptId = 0;
            } else {
                srcEditText.setText(targetInfo.getSrc());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //エディットテキストからスクリプト解析
        String src = srcEditText.getText().toString();
        // Empty text is not saved, and an existing script is left unchanged rather than deleted.
        if (!src.isEmpty()) {
            UserScriptManager.ScriptInfo scriptInfo = UserScriptManager.parse(src);

            //データベースに書き込み
            if (editScriptId == 0) {
                //インサート処理
                editScriptId = TableUserScript.insert(scriptInfo.info);
                // TableUserScript.insert has already set the sort on this object, so keeping it
                // gives later updates a valid sort; the stored id makes the next onPause update
                // instead of inserting a duplicate.
                targetInfo = scriptInfo.info;
            } else {
                //アップデート処理
                scriptInfo.info.setId(editScriptId);
                // Sort and the enabled flag are copied from the stored script, because update
                // writes every column from the parsed info.
                scriptInfo.info.setSort(targetInfo.getSort());
                scriptInfo.info.setEnbale(targetInfo.isEnbale()); //有効無効は前の値を復元
                TableUserScript.update(scriptInfo.info);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Brightness is applied on every start, including returns from other screens.
        BrightnessManager.applyBrightness(getWindow());
    }
}
