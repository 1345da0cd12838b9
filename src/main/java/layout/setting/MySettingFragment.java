package layout.setting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.flags.AutoLoadSettings;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MarketIntentHelper;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.WeiboTokenStore;
import com.sellelix.snapemoji.utils.WeixinShareManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.component.view.AttentionComponentView;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;
import layout.MyProgressDialogFragment;
import layout.tab_me;

public class MySettingFragment extends Fragment implements View.OnClickListener,
    AdapterView.OnItemSelectedListener {
    Toolbar toolbar;
    List<String> items;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private ImageView loginImage;
    private TextView loginText;
    private FrameLayout loginLayout;
    MyProgressDialogFragment progressDialog;
    /**
     * Set by buildSettingItems and copied by the device-info row; it stays null if the list was
     * never built while the fragment was attached.
     */
    private String deviceInfo;
    /**
     * At most one receiver is registered at a time: registerCacheReceiver unregisters the previous
     * one first, and onDetach unregisters it and clears the field.
     */
    private BroadcastReceiver cacheReceiver;

    String placeholder = "";
    String placeholderText = "";

    /**
     * Returns an empty list when the fragment is not attached, because getString needs the host's
     * resources. The clear-cache label ends with the current cache size text, so calling this
     * again after clearing shows the new size.
     */
    private List<String> buildSettingItems() {
        List<String> items = new ArrayList<>();

        if (isAdded()) {
            items.add("移动网络下自动下载5M以内图片");
            items.add(getString(R.string.setting_attention_weibo));
            items.add(getString(R.string.setting_attention_wechat));
            items.add(getString(R.string.setting_reviews));
            items.add(getString(R.string.setting_appwidget));

            items.add(getString(R.string.setting_clear_cache) + MyImageManage.getInstance().getCacheSizeText());
            items.add(getString(R.string.setting_recommend_friends));
            items.add(getString(R.string.setting_copyrights));
            items.add(getString(R.string.setting_version) + AppSettings.getInstance().getAppVersion());

            // Format is BRAND_MODEL_Android RELEASE, joined from the Build fields.
            deviceInfo = android.os.Build.BRAND + "_" + android.os.Build.MODEL +
                    "_Android " + android.os.Build.VERSION.RELEASE;

            items.add("手机信息：" + deviceInfo);
        }

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        MainActivity context = (MainActivity) getActivity();
        MainActivity.getInstance().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        loginImage = (ImageView)view.findViewById(R.id.setting_login);
        loginText = (TextView)view.findViewById(R.id.setting_login_text);
        loginLayout = (FrameLayout)view.findViewById(R.id.login_framelayout);

        // Initializing the listview adapter
        listView = (ListView) view.findViewById(R.id.setting_list);

        items = buildSettingItems();

        // Every row is inflated from setting_attention; the toggle, follow view and WeChat button
        // appear only on adapter rows 0, 1 and 2.
        adapter = new SettingItemAdapter(getActivity(), R.layout.setting_attention, items);
        adapter.notifyDataSetChanged();


        // Empty header and footer so the list shows its edge dividers
        ViewStub footer = new ViewStub(this.getContext());
        // Separate ViewStubs serve as header and footer. The header shifts every click position up
        // by one.
        listView.addHeaderView(new ViewStub(this.getContext()));
        listView.addFooterView(footer);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);

        listView.setAdapter(adapter);

        setHasOptionsMenu(true);

        // Initializing toolbar
        toolbar = (Toolbar) view.findViewById(R.id.setting_toolbar);
        context.setSupportToolbar(toolbar);
        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // listener assignment
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Logs the raw list position, in which the header counts as 0.
                Log.e("snape:deletecrash", "arg2:" + position);
                handleItemClick(position);
            }
        });

        // The login area, with its logout button, is visible only while signed in (not a guest).
        if (!DataLayer.getInstance().isAnonymous()) {
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.GONE);
        }

        loginImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        // The bottom bar stays hidden until onDetach shows it again.
        MainActivity.getInstance().setBottomBarVisible(false);

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tell the Activity
        MainActivity.getInstance().setBottomBarVisible(true);

        // The receiver is unregistered only when both it and a context exist; the field is cleared
        // either way, so no stale reference remains.
        if (cacheReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cacheReceiver);
        }
        cacheReceiver = null;

        // Full-screen mode is cleared only when MyItemDetailFragment.isNotDiyCustomTop() returns
        // true; otherwise the flag set in onCreateView stays on.
        if (MyItemDetailFragment.isNotDiyCustomTop())
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
    }

    /**
     * Does nothing without a MainActivity instance; otherwise it adds a new settings screen over
     * the current one with a fade, under a timestamped tag that doubles as the back-stack name.
     */
    public static void show() {
        MainActivity context = MainActivity.getInstance();
        if (context != null) {
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            int pos = fragments.indexOf(tab_me.class);
            if (pos > 0) {
            }

            MySettingFragment settingFragment = new MySettingFragment();
            String title = "setting" + System.currentTimeMillis();
            fragmentManager.beginTransaction().setCustomAnimations(
                    android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, settingFragment, title)
                    .addToBackStack(title).commit();
        }
    }

    /**
     * Positions 1 (auto-download, driven by its own toggle) and 9 (version) have no action here,
     * and neither has the header at 0. Example: clear cache is items index 5, arrives as 6 and
     * opens the confirm dialog.
     */
    public void handleItemClick(int position) {
        // positions are shifted by one because of the list header
        int attationPostion = 2;
        int wechatPosition = 3;
        int reviewsPosition = 4;
        int appWidgetPosition = 5;
        int clearCachePosition = 6;
        int recommendPosition = 7;
        int copyrightPosition = 8;
        int deviceInfoItem = 10;

        if (position == attationPostion) {
            clickAttentionItem(getContext());
        } else if (position == wechatPosition) {
            // the WeChat row reacts only to its own button
        } else if (position == reviewsPosition) {
            openAppMarket();
        } else if (position == appWidgetPosition) {
            AppWidgetSettingFragment.show();
        } else if (position == clearCachePosition) {
            showClearCacheDialog(getContext());
        } else if (position == recommendPosition) {
            // All pending HttpManage requests are cancelled before the share screen opens.
            HttpManage.getInstance().cancelAll();
            ShareFriendsFragment.show();
        } else if (position == copyrightPosition){
            CopyRightFragment.show();
        } else if (position == deviceInfoItem) {
            // Copies deviceInfo as set by the last buildSettingItems call, then confirms with a
            // long toast.
            ClipboardManager clipboardManager = (ClipboardManager) MainActivity.getInstance().getSystemService(getContext().CLIPBOARD_SERVICE);
            clipboardManager.setText(deviceInfo);
            Toast.makeText(MainActivity.getInstance(), "已复制到剪切板！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel only closes the dialog. Confirm shows the progress dialog, registers the refresh
     * receiver and only then starts clearing, so a finish broadcast sent during clearing finds the
     * receiver in place.
     */
    private void showClearCacheDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.clear_cache_title));
        builder.setMessage(getString(R.string.clear_cache_description));
        builder.setNegativeButton(getText(R.string.clear_cache_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(getText(R.string.clear_cache_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                progressDialog = new MyProgressDialogFragment();
                progressDialog.show(fragmentManager, "clear Cache");
                try {
                    // A failed registration is ignored: the cache is still cleared and the dialog
                    // still dismissed; only the size label is not refreshed.
                    registerCacheReceiver(context);
                } catch (Exception ex) {
                }

                // onCleaned only dismisses and drops the progress dialog; refreshing the list is
                // left to the broadcast receiver.
                MyImageManage.getInstance().clearCache(new MyImageManage.CleanCallback() {
                    @Override
                    public void onCleaned() {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
            }
        });

        builder.show();
    }

    /**
     * Replaces any earlier receiver, so clearing the cache several times never leaves more than
     * one receiver registered.
     */
    private void registerCacheReceiver(Context context) {

        if (cacheReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        BroadcastReceiver receiver = null;
        IntentFilter filter = null;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    boolean success = intent.getExtras().getBoolean("DELETE_CACHE_OK");
                    // Refreshes only when DELETE_CACHE_OK is true and the fragment is still
                    // attached. A new adapter is built from buildSettingItems so the size label is
                    // recomputed; the follow view is bound again once row 1 is drawn.
                    if (success && isAdded()) {
                        adapter = new SettingItemAdapter(getActivity(), R.layout.setting_attention, buildSettingItems());
                        adapter.notifyDataSetChanged();
                        listView.setAdapter(adapter);
                    }
                }
            }
        };

        // Only local broadcasts whose action equals this exact string reach the receiver.
        filter = new IntentFilter("DELETE_CACAHE_FINISH_EVENT");

        try {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
            // The field is set only after registration succeeds, so onDetach never unregisters a
            // receiver that was not registered.
            cacheReceiver = receiver;
        } catch (Exception ex) {
            Log.e("snape:deletecrash", "Delete localBroadcast exception.");
        }
    }

    /**
     * On confirm, and only with a MainActivity instance, WeChat is opened through
     * WeixinShareManager and the e_wpid setting is put on the clipboard. A fixed text is copied
     * instead when that setting is empty or reading it throws.
     */
    private void showWechatDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.wechat_friends_small);
        builder.setTitle(getString(R.string.wechat_official_title));
        builder.setMessage(getString(R.string.wechat_official_content));
        builder.setNegativeButton(getText(R.string.wechat_official_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(getText(R.string.wechat_official_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MainActivity.getInstance() != null) {
                    WeixinShareManager.getInstance(getContext()).openWeixin();
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String copyContent = "每日趣图精选";
                    try {
                        copyContent = DataLayer.getInstance().getSettingByKey("e_wpid");
                        if (TextUtils.isEmpty((copyContent))) {
                            copyContent = "每日趣图精选";
                        }
                    } catch (Exception ex) {
                        copyContent = "每日趣图精选";
                    }
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, copyContent));
                }
            }
        });

        builder.show();
    }

    /**
     * First asks MarketIntentHelper for a market intent for this package and starts it; a null
     * intent does nothing. Only if that throws are the ACTION_MAIN and CATEGORY_APP_MARKET
     * activities listed and tried in turn with a market details URI, stopping at the first that
     * starts.
     */
    private void openAppMarket() {
        new MarketIntentHelper();
        try {
            Intent intentQQ = MarketIntentHelper.getMarketIntent("com.sellelix.snapemoji");

            if (intentQQ != null) {
                startActivity(intentQQ);
            }
        } catch (Exception ex) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_MARKET);
                List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);

                for (int i = 0; i < resInfo.size(); i++) {
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;
                    String activityName = ri.activityInfo.name;

                    Log.i("snape:deletecrash", "packageName : " + packageName);

                    try {
                        intent.setData(Uri.parse("market://details?id=" + "com.sellelix.snapemoji"));
                        ComponentName comp = new ComponentName(packageName, activityName);
                        intent.setComponent(comp);
                        startActivity(intent);
                        break;
                    } catch (Exception ex2) {
                        // try the next market
                    }
                }
            } catch (Exception excep) {
                // Reached when listing the markets itself fails; the toast asks the user to open
                // the market manually.
                Toast.makeText(getContext(), "请手动进入应用市场", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Forwards the row click to the follow view held by the current adapter. That view is captured
     * only when getView draws row 1, so the row must have been drawn first.
     */
    private void clickAttentionItem(Context context) {
        SettingItemAdapter itemAdapter = (SettingItemAdapter) adapter;
        if (itemAdapter != null) {
            itemAdapter.attentionView.callOnClick();
        }
    }

    /**
     * Logs out through DataLayer and sends LOGOUT_FINISH_EVENT as a local broadcast so registered
     * listeners can react. Popping the back stack then removes this screen, which leads to
     * onDetach restoring the bottom bar.
     */
    private void logout() {
        DataLayer.getInstance().logout();
        Toast.makeText(getContext(), "已注销", Toast.LENGTH_LONG).show();

        // Send broadcast
        Intent intent = new Intent("LOGOUT_FINISH_EVENT");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        // leave the settings screen
        getFragmentManager().popBackStack();
    }

    /**
     * Positions seen here are adapter indexes, which do not count the list header; rows 0, 1 and 2
     * get the toggle, the Weibo follow view and the WeChat button.
     */
    public class SettingItemAdapter extends ArrayAdapter<String> {

        /**
         * The follow view last bound for row 1; clickAttentionItem triggers it.
         */
        private AttentionComponentView attentionView;
        private int layoutRes;

        public SettingItemAdapter(Context context, int layoutRes, List<String> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so listeners
            // and visibility never carry over from another position.
            View view = View.inflate(getContext(), layoutRes, null);

            AttentionComponentView attentionView = (AttentionComponentView) view.findViewById(R.id.setting_attention_id);
            TextView wechatTextView = (TextView) view.findViewById(R.id.setting_wechat_id);
            ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.mCheckSwithcButton);

            // The stored AutoLoad_open value sets the toggle first, then
            // AutoLoadSettings.isEnabled() can only turn it on, never off. The listener is
            // attached after these calls, so restoring the state writes nothing.
            if (position == 0) {
                toggleButton.setVisibility(View.VISIBLE);
                String autoload_setting = AppSettings.getInstance().getConfigValue("AutoLoad_open");
                if (!TextUtils.isEmpty(autoload_setting)) {
                    if(autoload_setting.equals("true")){
                        toggleButton.setChecked(true);
                    } else {
                        toggleButton.setChecked(false);
                    }
                }
                if (AutoLoadSettings.isEnabled()) {
                    toggleButton.setChecked(true);
                }
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Each change updates the AutoLoadSettings flag and persists the same
                        // value as "true" or "false".
                        if (b) {
                            AutoLoadSettings.setEnabled(true);
                            AppSettings.getInstance().setConfig("AutoLoad_open", "true");
                        } else {
                            AutoLoadSettings.setEnabled(false);
                            AppSettings.getInstance().setConfig("AutoLoad_open", "false");
                        }
                    }
                });
            } else {
                toggleButton.setVisibility(View.GONE);
            }

            if (position == 1) {
                attentionView.setVisibility(View.VISIBLE);
                // Kept in the field so a click on the row, routed through clickAttentionItem, can
                // trigger it.
                this.attentionView = bindAttentionView(attentionView);
            } else {
                attentionView.setVisibility(View.GONE);
            }

            // Row 2 shows a red-bordered button that opens the WeChat dialog; every other row
            // hides it and makes it unclickable.
            if (position == 2) {
                wechatTextView.setClickable(true);
                wechatTextView.setVisibility(View.VISIBLE);
                wechatTextView.setBackgroundColor(Color.WHITE);
                wechatTextView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.textview_border_red));
                wechatTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showWechatDialog(getContext());
                    }
                });
            } else {
                wechatTextView.setClickable(false);
                wechatTextView.setVisibility(View.GONE);
            }

            TextView textView = (TextView) view.findViewById(R.id.setting_text_id);
            // The label comes from the item list on every row, next to any extra control.
            textView.setText(getItem(position));

            return view;
        }

        /**
         * Reads the stored Weibo access token and builds the follow request from the app key, that
         * token and the alternate id. A successful authorization shows the returned token in a
         * short toast, while errors and cancel are ignored.
         */
        private AttentionComponentView bindAttentionView(final AttentionComponentView attentionView) {
            WeiboTokenStore.readAccessToken(getContext());
            Oauth2AccessToken oauth2AccessToken = WeiboTokenStore.readAccessToken(getContext());
            AttentionComponentView.RequestParam param = AttentionComponentView.RequestParam.createRequestParam(AppSettings.getInstance().getWeiboAppKey(),
                    oauth2AccessToken.getToken(), AppSettings.getInstance().getSinaAlternateId(),
                    "",
                    new WeiboAuthListener() {
                        @Override
                        public void onComplete(Bundle bundle) {
                            Toast.makeText(getContext(), "auth acess_token:" +
                                    Oauth2AccessToken.parseAccessToken(bundle).getToken(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
            attentionView.setAttentionParam(param);
            return attentionView;
        }
    }
}
