/*
 * Edits one URL pattern and the app it should open with, and returns the result through a
 * listener. The pattern text drives a lookup of installed activities. Each edit stamps executeId
 * with the current time and starts a thread running createAppList. That method queries the package
 * manager for the probe URLs built by parseRule, then posts the finished list to the spinner
 * adapter through App.getHandler(). A run whose id no longer equals executeId stops early, so only
 * the newest edit fills the list, and the OK button writes the chosen app into the UrlPatternInfo.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * URLパターン編集ダイアログクラス
 */
public class UrlPatternEditDialog extends AlertDialog {

    /**
     * Used to inflate the spinner rows in AppAdapter.
     */
    private Activity activity = null;

    private OnUrlPatternEditDialogListener listener = null;

    /**
     * Pattern being edited; null means a new one, which the OK handler creates.
     */
    private UrlPatternInfo info = null;

    private EditText patternEditText = null;

    private Spinner appSpinner = null;

    private AppAdapter adapter = null;

    /**
     * Last spinner choice, captured before each rebuild so the same app can be selected again once
     * the list has changed.
     */
    private ResolveWrapperInfo selectApp = null;

    /**
     * Generation token for createAppList runs, set to System.currentTimeMillis() in onCreate and
     * after each text change. A run compares its id against it and returns when they differ, so
     * results for an older keystroke are dropped.
     */
    private long executeId = 0;

    private ViewGroup rootView = null;

    public UrlPatternEditDialog(Activity activity, UrlPatternInfo info,
            OnUrlPatternEditDialogListener listener) {

        super(activity);

        this.activity = activity;
        this.listener = listener;
        this.info = info;

        // The layout is inflated here, but its views are looked up only in onCreate, so
        // patternEditText, appSpinner and adapter stay null until then.
        rootView = (ViewGroup) App.inflate(activity, R.layout.dialog_urlpattern_layout, null, false);
        setView(rootView);

        init();

    }

    /**
     * Builds the spinner list for a pattern: two fixed blank entries first, then each distinct
     * activity that handles a probe URL, and posts it with the index to select. It runs on the
     * main thread from onCreate and on a worker thread after text edits, and checks id against
     * executeId after each query and each item.
     */
    private void createAppList(final long id, String pattern) {

        // The spinner is read only on the main thread; a worker run uses the selection already
        // captured in afterTextChanged.
        if(Looper.myLooper() == Looper.getMainLooper() && adapter != null && !adapter.appList.isEmpty()) {
            selectApp = adapter.getItem(appSpinner.getSelectedItemPosition());
        }

        final List<ResolveWrapperInfo> list = new ArrayList<ResolveWrapperInfo>();

        // First blank entry, marked by package and class name "habit1"; the OK handler recognizes
        // it by that package name and stores no intent URI.
        ResolveWrapperInfo tempInfo = new ResolveWrapperInfo();
        tempInfo.appName = App.getStrings(R.string.conf_urlpattern_blank_appname);
        tempInfo.info = new ResolveInfo();
        tempInfo.info.activityInfo = new ActivityInfo();
        tempInfo.info.activityInfo.packageName = "habit1";
        tempInfo.info.activityInfo.name = "habit1";
        list.add(tempInfo);

        // Second blank entry, marked the same way with "habit2".
        tempInfo = new ResolveWrapperInfo();
        tempInfo.appName = App.getStrings(R.string.conf_urlpattern_blank_appname_always);
        tempInfo.info = new ResolveInfo();
        tempInfo.info.activityInfo = new ActivityInfo();
        tempInfo.info.activityInfo.packageName = "habit2";
        tempInfo.info.activityInfo.name = "habit2";
        list.add(tempInfo);

        // A blank or null pattern yields only the two fixed entries.
        if(!Is.isBlank(pattern)) {

            String[] parseUrl = parseRule(pattern);

            try {

                // 重複防止用
                HashSet<String> checkSet = new HashSet<String>();

                // checkSet is shared across both queries and both probe URLs. An activity found
                // more than once is listed once, with the categoryType of the query that found it
                // first.
                PackageManager pm = App.getContext().getPackageManager();

                // intent
                for(String item : parseUrl) {

                    // First query: a plain ACTION_VIEW intent for the probe URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item));

                    List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);

                    // After the query a newer edit wins, and this run stops without touching the
                    // adapter.
                    if(id != executeId) {
                        return;
                    }

                    for(ResolveInfo info : resolveList) {

                        try {

                            // Activities in this app's own package are left out of the choices.
                            if("jp.norletor.pigsty.HabitBrowser".equalsIgnoreCase(info.activityInfo.packageName)) {
                                continue;
                            }

                            // Key is "package:class", e.g. "com.a:com.a.Main"; HashSet.add returns
                            // false for a key seen before, which skips the duplicate.
                            String key = info.activityInfo.packageName + ":" + info.activityInfo.name;

                            if(!checkSet.add(key)) {
                                continue;
                            }

                            ResolveWrapperInfo resolveWrapperInfo = new ResolveWrapperInfo();

                            // An item whose label lookup throws is logged and skipped; the rest of
                            // the list is still built.
                            resolveWrapperInfo.appName = String.valueOf(pm.getApplicationLabel(info.activityInfo.applicationInfo));
                            resolveWrapperInfo.info = info;
                            list.add(resolveWrapperInfo);

                        } catch (Exception e) {
                            Util.LogError(e);
                        }

                        if(id != executeId) {
                            return;
                        }

                    }

                    // browser
                    Intent intent2 = Intent.parseUri(item, Intent.URI_INTENT_SCHEME);
                    // Second query: the probe URL parsed as an intent URI, forced to ACTION_VIEW
                    // with CATEGORY_BROWSABLE and no explicit component. Only activities whose
                    // filters declare that category match it.
                    intent2.setAction(Intent.ACTION_VIEW);
                    intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent2.setComponent(null);

                    List<ResolveInfo> resolveList2 = pm.queryIntentActivities(intent2, 0);

                    if(id != executeId) {
                        return;
                    }

                    for(ResolveInfo info : resolveList2) {

                        try {

                            if("jp.norletor.pigsty.HabitBrowser".equalsIgnoreCase(info.activityInfo.packageName)) {
                                continue;
                            }

                            String key = info.activityInfo.packageName + ":" + info.activityInfo.name;

                            if(!checkSet.add(key)) {
                                continue;
                            }

                            ResolveWrapperInfo resolveWrapperInfo = new ResolveWrapperInfo();

                            resolveWrapperInfo.appName = String.valueOf(pm.getApplicationLabel(info.activityInfo.applicationInfo));
                            resolveWrapperInfo.info = info;
                            // categoryType 1 marks entries from the browsable query; on OK it
                            // makes the saved intent carry CATEGORY_BROWSABLE as well.
                            resolveWrapperInfo.categoryType = 1;
                            list.add(resolveWrapperInfo);

                        } catch (Exception e) {
                            Util.LogError(e);
                        }

                        if(id != executeId) {
                            return;
                        }

                    }

                }

            } catch (Exception e) {
                // Any exception thrown outside the per-item handlers, such as a probe that
                // Intent.parseUri rejects, ends the search. The entries gathered so far are still
                // posted.
                Util.LogError(e);
            }

        }

        if(id != executeId) {
            return;
        }

        // Index search prefers the app last picked in the spinner, and otherwise uses the app
        // stored in info. E.g. with list [blank, blank-always, A, B] and B picked before, the loop
        // breaks at B and selectIndex is 3.
        int selectIndex = 0;

        if(selectApp != null) {

            for(ResolveWrapperInfo item : list) {
                if(Is.eq(item.info.activityInfo.packageName, selectApp.info.activityInfo.packageName) &&
                        Is.eq(item.info.activityInfo.name, selectApp.info.activityInfo.name)) {
                    break;
                }
                selectIndex++;
            }

        } else if(info != null) {

            for(ResolveWrapperInfo item : list) {
                if(Is.eq(item.info.activityInfo.packageName, info.getPackageName()) &&
                        Is.eq(item.info.activityInfo.name, info.getClassName())) {
                    break;
                }
                selectIndex++;
            }

        }

        // No match leaves selectIndex equal to list.size(), e.g. 4 for a four-item list, so it
        // falls back to the first blank entry.
        if(selectIndex >= list.size()) {
            selectIndex = 0;
        }

        final int index = selectIndex;

        if(id != executeId) {
            return;
        }

        // The adapter is refilled and the selection set inside a posted Runnable, because this
        // method may be running on a worker thread; it posts even when called from onCreate.
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {

                adapter.appList.clear();
                adapter.appList.addAll(list);
                adapter.notifyDataSetChanged();
                appSpinner.setSelection(index);

            }
        });

    }

    /**
     * Sets up both buttons from the constructor, before onCreate has looked up the views; the
     * handlers read those fields only when clicked.
     */
    private void init() {

        setCancelable(true);

        setButton(DialogInterface.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String pattern = patternEditText.getText().toString();

                        // The selected spinner row decides which app the pattern opens.
                        ResolveWrapperInfo item = adapter.getItem(appSpinner.getSelectedItemPosition());

                        if(info == null) {
                            info = new UrlPatternInfo();
                        }

                        info.setPatternSrc(pattern);
                        info.setIntentName(item.appName);

                        // The two blank entries are stored under their marker names with no intent
                        // URI.
                        if("habit1".equalsIgnoreCase(item.info.activityInfo.packageName)) {

                            info.setIntentUri(null);
                            info.setPackageName("habit1");
                            info.setClassName("habit1");

                        } else if("habit2".equalsIgnoreCase(item.info.activityInfo.packageName)) {

                            info.setIntentUri(null);
                            info.setPackageName("habit2");
                            info.setClassName("habit2");

                        } else {

                            // Any other app is stored as an explicit ACTION_VIEW intent for its
                            // activity with FLAG_ACTIVITY_NEW_TASK, serialized by toUri(0). Its
                            // package and class are saved too, so createAppList can select it
                            // again next time.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClassName(item.info.activityInfo.packageName, item.info.activityInfo.name);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if(item.categoryType == 1) {
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            }

                            info.setIntentUri(intent.toUri(0));
                            info.setPackageName(item.info.activityInfo.packageName);
                            info.setClassName(item.info.activityInfo.name);

                        }

                        // AlertDialog buttons dismiss the dialog themselves. The listener gets the
                        // info passed in, updated, or a new one.
                        listener.onComplete(info);

                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

    }

    private static String[] parseRule(String rule) {

        String[] res = new String[2];

        // *
        String temp = rule.replaceAll(Pattern.quote("*"), "");

        res[0] = UrlUtils.trimUrl(temp);

        try {

            Uri uri = Uri.parse(temp);

            // scheme
            if(uri.getScheme() == null) {
                // A missing scheme defaults to http, and a missing host, as in a relative pattern
                // like "foo/bar", gets a fixed placeholder host. That way res[1] is still an
                // absolute URL.
                temp = "http://";
            } else {
                temp = uri.getScheme() + "://";
            }

            if(uri.getHost() == null) {
                temp += "google.com/";
            } else {
                temp += uri.getHost();
            }

            // path
            if(uri.getPath() != null) {
                temp += uri.getPath();
            }

            res[1] = temp;

        } catch (Exception ex) {
            // If parsing throws, res[1] stays null.
            Util.LogError(ex);
        }

        return res;

    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Views are looked up here rather than in the constructor; the button handlers set up in
        // init depend on these fields.
        patternEditText = (EditText) rootView.findViewById(R.id.DialogUrlPatternLayoutPatternEditText);

        if(info != null) {
            // The text is set before the watcher is added, so filling in an existing pattern
            // starts no background search; onCreate runs its own search below.
            patternEditText.setText(info.getPatternSrc());
        }

        patternEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Each edit gets a fresh id; any run still going for an older id stops at its next
                // check.
                executeId = System.currentTimeMillis();
                final long id = executeId;

                // The current choice is captured here on the main thread so the worker run can
                // select it again.
                if(adapter != null && !adapter.appList.isEmpty()) {
                    selectApp = adapter.getItem(appSpinner.getSelectedItemPosition());
                }

                final String pattern = s.toString();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        createAppList(id, pattern);
                    }
                }).start();

            }
        });

        appSpinner = (Spinner) rootView.findViewById(R.id.DialogUrlPatternLayoutAppSpinner);
        // The adapter and its appList field share one list object, which createAppList clears and
        // refills in place.
        adapter = new AppAdapter(getContext(), new ArrayList<ResolveWrapperInfo>());
        appSpinner.setAdapter(adapter);

        executeId = System.currentTimeMillis();

        // The first list is built synchronously on the main thread for the stored pattern; a null
        // pattern gives only the two blank entries.
        createAppList(executeId, info == null ? null : info.getPatternSrc());

    }

    /**
     * Spinner adapter whose rows show an app icon and name; the closed spinner and its drop-down
     * use the same row view.
     */
    class AppAdapter extends ArrayAdapter<ResolveWrapperInfo> {

        public List<ResolveWrapperInfo> appList = null;

        public AppAdapter(Context context, List<ResolveWrapperInfo> list) {
            super(context, R.layout.dialog_urlpattern_layout_item, list);
            appList = list;
        }

        private View createView(int position, View convertView, ViewGroup parent) {

            if(convertView == null) {
                convertView = (View) App.inflate(activity, R.layout.dialog_urlpattern_layout_item, parent, false);
            }

            final ResolveWrapperInfo item = appList.get(position);

            // asyncimageview
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.DialogUrlPatternLayoutItemAppImageView);

            // A recycled row may still have an icon load pending for another item, so that load is
            // cancelled first.
            AsyncImageViewLoader.cancelTask(iconImageView);

            if(item.icon == null) {

                // The icon is fetched at once and cached on the item, and an async load is also
                // queued that fetches it again and stores it on the item.
                item.icon = IntentManager.getAppIconFromPath(item.info);
                iconImageView.setImageBitmap(item.icon);

                AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {

                    private boolean cancel = false;

                    @Override
                    public void cancel() {
                        cancel = true;
                    }

                    @Override
                    public boolean isCancel() {
                        return cancel;
                    }

                    @Override
                    public Bitmap loadImage() {
                        item.icon = IntentManager.getAppIconFromPath(item.info);
                        return item.icon;
                    }
                });

            } else {
                iconImageView.setImageBitmap(item.icon);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.DialogUrlPatternLayoutItemAppNameTextView);
            nameTextView.setText(item.appName);

            return convertView;

        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }

    }

    /**
     * One spinner entry: label, resolved activity and cached icon. categoryType is 1 for entries
     * from the browsable query and 0 otherwise.
     */
    class ResolveWrapperInfo {

        public String appName = null;
        public ResolveInfo info = null;
        public Bitmap icon = null;
        public int categoryType = 0;

    }

    public interface OnUrlPatternEditDialogListener {
        public void onComplete(UrlPatternInfo info);
    }

}
