/*
 * Hosts the main screen's tab content. When the activity reports a bottom-tab selection, it shows
 * one of four ViewStub panels and hides the rest. For the discovery panel it drives a ViewPager of
 * MyFeature category pages under a tab strip. It also runs the image flow: a source dialog starts
 * the camera (request 1) or the gallery picker (request 2), and onActivityResult sends the result
 * either straight to MyEmojiEditorActivity (GIF files) or through the cropper (request 203) and
 * then to the editor. featureRefs, filled by the adapter's getItem and read by the pager
 * listeners, maps pager positions to live pages, and a local broadcast receiver drives the
 * auto-load reminder bar and the unread message badge.
 */
package com.sellelix.snapemoji;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.bottomview.ui.dialog.BottomViewDialog;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.flags.AutoLoadSettings;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import layout.MyFeature;
import layout.MyFeatureList;
import layout.emoji_items_explore;
import layout.maker.MyBragListFragment;
import layout.maker.MyBragTemplateFragment;
import layout.maker.MyDIYFragment;
import layout.maker.MyEmojiEditorActivity;
import layout.maker.Mydiyemoji;
import layout.message.MyUserMessageFragment;
import layout.onekey.OneKeyHeadFragment;

public class MainActivityFragment extends Fragment {

    /**
     * Panels for the bottom tabs; onTabSelected makes one VISIBLE and the others GONE, and making
     * a ViewStub VISIBLE inflates it the first time.
     */
    ViewStub discoveryTabStub;
    ViewStub searchTabStub;
    ViewStub meTabStub;
    ViewStub diyTabStub;
    /**
     * Label of the shown bottom tab, set by onTabSelected and given a resource default in
     * initCurrentFeature if still null.
     */
    String currentTab;

    FloatingActionButton feedbackButton;

    /**
     * Set in onCreateView to photo.jpeg in the external storage root; launchCamera asks the camera
     * to write there and the request 1 result crops that same file, so both must see the same
     * path.
     */
    private String cameraImagePath;

    int pageIndex = 0;
    String currentCategory = null;
    MyFeature currentFeature = null;
    /**
     * -1 means no category page is recorded as selected; tabs 0, 1 and 3 reset it, and
     * onPageSelected sets it to the pager position.
     */
    int currentPosition = -1;

    /**
     * Titles of the pager pages; getCount and getPageTitle read it directly, so any change must be
     * followed by notifyDataSetChanged. It starts empty and is filled with the two default titles
     * by the adapter constructor or resetCategories.
     */
    private ArrayList<String> categories=new ArrayList<String>(3);
    CategoryPagerAdapter pagerAdapter;
    ViewPager pageViewer;
    TextView searchEdit;
    RelativeLayout messageRemind;
    LinearLayout reminderBar;
    TextView remindText;
    TextView messageCount;
    ImageView searchIcon;

    BroadcastReceiver feedReceiver;

    /**
     * Passed to SearchFeatureFragment.show when the search box is tapped; nothing in this class
     * changes it.
     */
    String searchCategory = "Feature";

    /**
     * Soft references so this map does not keep destroyed pages alive; get() can return null after
     * collection, and getItem overwrites the entry whenever a page is recreated.
     */
    HashMap<Integer, SoftReference<MyFeature>> featureRefs = new HashMap<>();

    /**
     * Acts only when there are at most two titles: it rebuilds the two defaults and refreshes the
     * adapter and pager, leaving a longer list untouched. Called on every resume, so getActivity()
     * must be non-null then.
     */
    void resetCategories() {
        if (categories.size() <= 2) {
            categories.clear();
            categories.add(getActivity().getResources().getString(R.string.default_cata_feature));
            categories.add(getActivity().getResources().getString(R.string.default_cata_hot));
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            if (pageViewer != null)
                pageViewer.invalidate();
        }
    }

    public MainActivityFragment() {
    }

    /**
     * With external storage mounted, the camera is told to write the full image to
     * cameraImagePath; otherwise no output file is given. Request code 1 is matched in
     * onActivityResult, and any exception, such as no app handling the intent, is only logged. It
     * runs on an IO pool thread when started from showSourceDialog.
     */
    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (FileUtils.isExternalStorageMounted()) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
            }
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MainActivityFragment", "启用摄像头异常");
        }
    }

    /**
     * Request code 2; the returned URI is resolved to a file path in onActivityResult.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Any result other than cancel crops the file at cameraImagePath.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Log.d("caoxiba","camera");
                    startCrop(Uri.fromFile(new File(cameraImagePath)));
                }
                break;
            case 2:
                Log.d("caoxiba","data");
                if (data != null) {
                    String path;
                    try {
                        // Resolves the picked URI through the MediaStore DATA column. An empty
                        // cursor gives "", a null column value falls back to the URI's own path,
                        // and any exception (a null cursor, a missing column) also falls back to
                        // the URI path. The finally block closes the cursor even when getString
                        // throws.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = MainActivity.getInstance().getContentResolver().query(data.getData(), projection, null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            } else {
                                path = "";
                            }
                        } finally {
                            cursor.close();
                        }
                        if (path == null) {
                            path = data.getData().getPath();
                        }

                    } catch (Exception err) {
                        path = data.getData().getPath();
                    }
                    Log.d("caoxiba",path);
                    // GIFs skip the cropper: they load as a GifDrawable, or as a scaled bitmap
                    // drawable if that fails, and the drawable's intrinsic width and height become
                    // hqSize while the file path serves as both image URLs.
                    if (FileUtils.getFileExtension(path).equals("gif")) {
                        Drawable drawable;
                        try {
                            drawable = new pl.droidsonroids.gif.GifDrawable(path,"gif");
                        } catch (Exception e) {
                            e.printStackTrace();
                            drawable = MyImageManage.getInstance().loadScaledBitmapDrawable(path, 300);
                        }
                        int height = drawable.getIntrinsicHeight();
                        int width = drawable.getIntrinsicWidth();
                        MyEmojiItem emojiItem = new MyEmojiItem();
                        emojiItem.hqSize = new MySize();
                        emojiItem.fileExt = "jpg";
                        emojiItem.hqSize.height = height;
                        emojiItem.hqSize.width=width;
                        emojiItem.mdImageUrl = path;
                        emojiItem.hqImageUrl = path;
                        ArrayList<String> hotList = AppSettings.getInstance().getHotExpressionList();
                        MyEmojiEditorActivity.start(MainActivity.getInstance(), emojiItem, "制作Tab", hotList);
                    } else {
                        // Other images are cropped from the original content URI, not from the
                        // resolved path.
                        startCrop(data.getData());
                    }
                }
                break;
            // 203 is the request code the cropper library uses for its crop activity, and 204 is
            // its error result; a cancelled crop falls through and does nothing.
            case 203:
                if (data != null) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {
                        loadCroppedImage(result.getUri());
                    } else if (resultCode == 204) {
                        Toast.makeText(getContext(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void startCrop(Uri uri) {
        // Square crop with fixed aspect ratio, guidelines shown and PNG output;
        // start(getContext(), this) sends the result back to this fragment's onActivityResult.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).setOutputCompressFormat(Bitmap.CompressFormat.PNG).start(getContext(), this);
    }

    private void loadCroppedImage(Uri uri) {
        // If the bitmap cannot be decoded it stays null, openEmojiEditor then fails reading its
        // size inside its own try, and the editor does not open.
        if (uri != null) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            openEmojiEditor(bitmap,uri);
        } else {
            Toast.makeText(getContext(), "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the editor item from the cropped bitmap's pixel size and the crop URI's path for both
     * image URLs; a 500x500 crop, for example, gives hqSize 500x500. The hot expression list and
     * the source label go to the editor with it.
     */
    private void openEmojiEditor(Bitmap bitmap,Uri uri){
        try {
            int height=bitmap.getHeight();
            int width=bitmap.getWidth();
            MyEmojiItem emojiItem=new MyEmojiItem();
            emojiItem.hqSize=new MySize();
            emojiItem.fileExt="jpg";
            emojiItem.hqSize.height=height;
            emojiItem.hqSize.width=width;
            emojiItem.mdImageUrl=uri.getPath();
            emojiItem.hqImageUrl=uri.getPath();
            ArrayList<String> hotList = AppSettings.getInstance().getHotExpressionList();
            MyEmojiEditorActivity.start(MainActivity.getInstance(), emojiItem, "制作Tab", hotList);

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Builds and shows the picture-source dialog and returns it. Tapping the container dismisses
     * it; the camera option reports analytics and calls launchCamera on the IO pool, while the
     * gallery option reports and calls pickFromGallery on the click thread.
     */
    public Dialog showSourceDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.view_optional_picture);
        dialog.findViewById(R.id.optional_picture_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final TextView titleText = (TextView) dialog.findViewById(R.id.titletext);
        titleText.setText("图片来源");

        TextView cameraText = (TextView) dialog.findViewById(R.id.picture_Camera);
        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ThreadUtils.getIoPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Statistics.getInstance().reportAaClick("相机总","");
                        Statistics.getInstance().reportAaClick("右上角相机","制作");
                        launchCamera();
                    }
                });
            }
        });
        TextView galText = (TextView) dialog.findViewById(R.id.picture_Gallery);
        galText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Statistics.getInstance().reportAaClick("相册总","");
                Statistics.getInstance().reportAaClick("右上角相册","制作");
                pickFromGallery();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ceshi","MAF_onCreateView");
        cameraImagePath = Environment.getExternalStorageDirectory()+ File.separator + "photo.jpeg";
        View root = inflater.inflate(R.layout.content_main, container, false);
        discoveryTabStub = (ViewStub) root.findViewById(R.id.tab_discovery);
        searchTabStub = (ViewStub) root.findViewById(R.id.tab_search);
        meTabStub = (ViewStub) root.findViewById(R.id.tab_me);
        diyTabStub = (ViewStub) root.findViewById(R.id.tab_DIY);
        discoveryTabStub.setVisibility(View.VISIBLE);

        ((MainActivity) getActivity()).setTabListener(new MainActivity.TabListener() {
            // Label of the last selected tab. It ends that tab's analytics session through
            // onPageEnd and detects a reselect, which refreshes content instead. Because it starts
            // as the first tab's label, the first tap on tab 0 counts as a reselect.
            String tabName = "趣图";

            @Override
            public void onTabSelected(int position) {

                // Reselecting this tab refreshes the current feature page with a forced fetch;
                // coming from another tab only ends that tab's session. The panel is then shown
                // and the feature captured as current.
                if (position == 0) {

                    Statistics.getInstance().reportAaClick("趣图","");
                    MyFeature feature = MyFeature.getCurrent();
                    if (!tabName.equals("趣图")) {
                        MobclickAgent.onPageEnd(tabName);
                    } else if (feature != null) {
                        feature.refresh();
                        feature.getFeatureList().fetch(MyFeatureList.eFetchType.ForceToRefresh);
                    }

                    tabName = "趣图";
                    MobclickAgent.onPageStart(tabName);
                    searchTabStub.setVisibility(View.GONE);
                    meTabStub.setVisibility(View.GONE);
                    diyTabStub.setVisibility(View.GONE);
                    currentTab = tabName;
                    currentFeature = feature;
                    currentPosition = -1;
                    discoveryTabStub.setVisibility(View.VISIBLE);
                    feedbackButton.setVisibility(View.VISIBLE);

                } else if (position == 1) {
                    Statistics.getInstance().reportAaClick("表情", "");
                    // Pause the playing video when switching to another tab
                    try {
                        fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                        fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
                    } catch (Exception err) {
                    }

                    emoji_items_explore emojiPage=emoji_items_explore.currentInstance();
                    // Reselecting clears the emoji list, scrolls to the top and reloads; coming
                    // from another tab only ends that tab's session.
                    if (!tabName.equals("表情")) {
                        MobclickAgent.onPageEnd(tabName);
                    } else if(emojiPage!=null){
                        emojiPage.scrollToTop();
                        emojiPage.getItemsList().resetItems();
                        // The page counter is reset before loadPage(true) so the reload starts
                        // again from page 0.
                        emojiPage.getItemsList().page=0;
                        emojiPage.getItemsList().loadPage(true);

                    }

                    tabName = "表情";
                    MobclickAgent.onPageStart(tabName);
                    discoveryTabStub.setVisibility(View.GONE);
                    meTabStub.setVisibility(View.GONE);
                    diyTabStub.setVisibility(View.GONE);
                    currentTab = tabName;
                    currentPosition = -1;
                    searchTabStub.setVisibility(View.VISIBLE);
                    feedbackButton.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    Statistics.getInstance().reportAaClick("制作", "");
                    // Pause the playing video when switching to another tab
                    try {
                        fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                        fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
                    } catch (Exception err) {
                    }


                    // On reselect, MyDIYFragment.templateLabel picks what to reload: one label
                    // reloads the template grid from page 0, the other reloads the brag list from
                    // page 0. A missing instance skips the reload.
                    if (!tabName.equals("制作")) {
                        MobclickAgent.onPageEnd(tabName);
                    } else {
                        String templateLabel = MyDIYFragment.templateLabel;
                        if (templateLabel.equals("模板")) {
                            Mydiyemoji instance = Mydiyemoji.getInstance();
                            if (instance != null) {
                                instance.refreshTemplate();
                                instance.getTemplate().clearItems();
                                instance.getTemplate().page = 0;
                                instance.getTemplate().loadPage(true);
                            }
                        } else if (templateLabel.equals("装逼")) {
                            MyBragListFragment fragment = MyBragListFragment.getCurrent();
                            if (fragment != null) {
                                fragment.reload();
                                fragment.getController().reset();
                                fragment.getController().page=0;
                                fragment.getController().loadTemplates(true);
                            }

                        }
                    }
                    MyFeature feature = MyFeature.getCurrent();
                    tabName = "制作";
                    MobclickAgent.onPageStart(tabName);
                    currentTab = tabName;
                    currentFeature = feature;
                    searchTabStub.setVisibility(View.GONE);
                    discoveryTabStub.setVisibility(View.GONE);
                    meTabStub.setVisibility(View.GONE);
                    diyTabStub.setVisibility(View.VISIBLE);
                    // Unlike tabs 0, 1 and 3, this branch leaves currentPosition and the feedback
                    // button's visibility as they were.
                    Statistics.getInstance().reportDiyAction("OnTabEndClick","MainActivityFragment");
                } else if (position == 3) {
                    Statistics.getInstance().reportAaClick("我", "");
                    // Pause the playing video when switching to another tab
                    try {
                        fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                        fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
                    } catch (Exception err) {
                    }


                    MyFeature feature = MyFeature.getCurrent();
                    // Reselecting this tab restarts its analytics session but refreshes nothing.
                    if (!tabName.equals("我的")) {
                        MobclickAgent.onPageEnd(tabName);
                    }
                    tabName = "我的";
                    MobclickAgent.onPageStart(tabName);
                    currentTab = tabName;
                    currentFeature = feature;
                    currentPosition = -1;
                    searchTabStub.setVisibility(View.GONE);
                    discoveryTabStub.setVisibility(View.GONE);
                    diyTabStub.setVisibility(View.GONE);
                    meTabStub.setVisibility(View.VISIBLE);
                    feedbackButton.setVisibility(View.VISIBLE);
                } else if (position == 4) {
                    Statistics.getInstance().reportAaClick("加号", "");
                    // Each action dismisses the sheet before opening its screen; the camera action
                    // reuses showSourceDialog.
                    final BottomViewDialog dialog = new BottomViewDialog(getContext(), R.style.BottomViewTheme_Defalut, R.layout.bottom_view);
                    dialog.setAnimation(R.style.BottomToTopAnim);
                    dialog.show(true);
                    LinearLayout oneKeyButton = (LinearLayout)dialog.getView().findViewById(R.id.onekey_image);
                    LinearLayout cameraButton = (LinearLayout)dialog.getView().findViewById(R.id.camera_image);
                    LinearLayout bragButton = (LinearLayout)dialog.getView().findViewById(R.id.brag_image);

                    oneKeyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Statistics.getInstance().reportAaClick("一键生成","加号");
                            dialog.dismiss();
                            OneKeyHeadFragment.show();
                        }
                    });
                    cameraButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Statistics.getInstance().reportAaClick("相机","加号");
                            dialog.dismiss();
                            showSourceDialog(getActivity());
                        }
                    });


                    bragButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Statistics.getInstance().reportAaClick("装逼", "加号");
                            dialog.dismiss();
                            MyBragTemplateFragment.showInStack();
                        }
                    });


                }
            }
        });

        // The feedback button opens an external app through a custom-scheme URI; if no activity
        // handles it, startActivity throws and a toast is shown instead.
        feedbackButton = (FloatingActionButton) root.findViewById(R.id.feedbackFloatActionButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportActionCount("反馈","Explore");
                Intent intent = new Intent();
                intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3DYOUR_QQ_GROUP_KEY"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.getInstance(),"未安装手Q或安装的版本不支持",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return root;
    }


    @Override
    public void onResume() {
        Log.d("ceshi","MAF_onResume");
        super.onResume();
        this.resetCategories();
    }

    @Override
    public void onDetach() {
        Log.d("ceshi","onDetach");
        if (feedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
            feedReceiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        Log.d("ceshi","MAF_onStart");
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("ceshi","MAF_onActivityCreated");
        final Window window1= MainActivity.getInstance().getWindow();
        window1.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window1.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= 21) {
            window1.setStatusBarColor(getResources().getColor(R.color.colorDominant));
        }

        ViewGroup contentFrameLayout = (ViewGroup) MainActivity.getInstance().findViewById(android.R.id.content);
        View parentView = contentFrameLayout.getChildAt(0);
        if (parentView != null) {
            ViewCompat.setFitsSystemWindows(parentView, true);
        }
        super.onActivityCreated(savedInstanceState);
        // These views are looked up from the activity window and must exist when this runs; the
        // casts and listener calls would fail on null.
        messageRemind=(RelativeLayout)getActivity().findViewById(R.id.message_remind);
        messageCount=(TextView)getActivity().findViewById(R.id.message_count);
        messageRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.getInstance().reportActionCount("点击提醒按钮","趣图页");
                messageCount.setVisibility(View.GONE);
                MyUserMessageFragment.show();

            }
        });
        reminderBar=(LinearLayout)getActivity().findViewById(R.id.reminder_bar);
        remindText=(TextView)getActivity().findViewById(R.id.remind_text);
        // Tapping the bar turns on auto-load through AutoLoadSettings and changes the text; the
        // bar stays hidden until a SHOW_AUTOLOAD_EVENT arrives.
        this.reminderBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoLoadSettings.setEnabled(true);
                remindText.setText("本次已设置，如需永久设置，可在'我'->设置");
            }
        });
        reminderBar.setVisibility(View.GONE);
        searchEdit=(TextView)getActivity().findViewById(R.id.etSearch);
        searchIcon=(ImageView)getActivity().findViewById(R.id.mSearchImage);

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pause the playing video before opening search
                try {
                    fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                    fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
                } catch (Exception e) {
                }

                Statistics.getInstance().reportAaClick("搜索","趣图");
                SearchFeatureFragment.show(searchCategory);

            }
        });
        pageViewer = (ViewPager)getActivity().findViewById(R.id.pageviewer);
        // The adapter is created once and kept, so a recreated view gets the same adapter and
        // categories; its constructor fills the default titles.
        if (pagerAdapter == null) {
            pagerAdapter = new CategoryPagerAdapter(getFragmentManager());
        }
        pageViewer.setAdapter(pagerAdapter);
        pageViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    fm.jiecao.jcvideoplayer_lib.JCMediaManager.instance().mediaPlayer.pause();
                    fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager.getCurrentJcvd().setState(7);
                } catch (Exception e) {
                }
                SoftReference<MyFeature> ref = featureRefs.get(position);
                try {
                    MyFeature fragment = ref.get();
                    if (fragment != null) {
                        fragment.onVisibilityChanged(true);
                    }
                    fragment.setUserVisibleHint(true);
                    currentFeature = fragment;
                    currentPosition = position;
                    currentCategory = categories.get(position);
                    if (categories != null&&position<categories.size()){
                        Statistics.getInstance().reportAaClick(categories.get(position),"趣图");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        PagerSlidingTabStrip pagerTab = (PagerSlidingTabStrip)getActivity().findViewById(R.id.pst_tabs);
        pagerTab.setViewPager(pageViewer);
        // Reselecting the shown category tab forces a refresh of that page if its reference still
        // holds it.
        pagerTab.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                SoftReference<MyFeature> ref = featureRefs.get(position);
                if (ref != null) {
                    MyFeature fragment = ref.get();
                    if (fragment != null) {
                        fragment.refresh();
                        fragment.getFeatureList().fetch(MyFeatureList.eFetchType.ForceToRefresh);
                    }
                }
            }
        });
        // Registered last, so the reminder bar, text and badge views it uses are already bound.
        this.registerFeedReceiver();
    }

    /**
     * Listens for two local actions. Any earlier receiver is unregistered first, so calling this
     * twice does not deliver each broadcast twice. A refresh of the comment notice count is
     * requested once the receiver is in place.
     */
    void registerFeedReceiver() {

        IntentFilter filter = new IntentFilter("SHOW_AUTOLOAD_EVENT");
        filter.addAction("NewFeatureCommentNoticeEvent");

        if (feedReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(feedReceiver);
        }
        feedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("MainActivityFragment", "onReceive: like recieve, action=" + intent.getAction());

                String action = intent.getAction();

                // Marks the prompt as shown and shows the bar for 8000 ms. Local broadcasts arrive
                // on the main thread, so the Handler created here posts the hide to the main
                // looper.
                if (action.equals("SHOW_AUTOLOAD_EVENT")) {
                    AutoLoadSettings.setPrompted(true);
                    reminderBar.setVisibility(View.VISIBLE);
                    remindText.setText("移动网络下自动下载5M以内图片,点击设置");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reminderBar.setVisibility(View.GONE);
                        }
                    }, 8000);
                } else if (action.equals("NewFeatureCommentNoticeEvent")) {
                    // A missing count defaults to 0, which hides the badge.
                    int count = intent.getIntExtra("count", 0);
                    updateMessageBadge(count);
                }

            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(feedReceiver, filter);
        com.sellelix.snapemoji.mode.DataLayer.getInstance().refreshCommentNoticeCount();
    }

    /**
     * Posts to the main thread, so it can be called from any thread. Counts above 99 show "99+",
     * so 150 shows "99+" and 7 shows "7"; zero or negative hides the badge.
     */
    void updateMessageBadge(final int count) {
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {
                    messageCount.setVisibility(View.VISIBLE);
                    if (count > 99) {
                        messageCount.setText("99+");
                    } else {
                        messageCount.setText("" + count);
                    }
                } else {
                    messageCount.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fills only fields that are still unset, so the first page created becomes currentFeature and
     * later pages do not replace it. The tab and category defaults come from string resources.
     */
    private void initCurrentFeature(MyFeature fragment) {
        if (currentFeature == null) {
            currentFeature = fragment;
        }
        if (currentTab==null){
            currentTab=getResources().getString(R.string.tab_discovery);
        }
        if (currentCategory == null) {
            currentCategory = getResources().getString(R.string.default_cata_feature);
        }
    }
    /**
     * The state pager adapter destroys off-screen pages and calls getItem again when they return,
     * which is why featureRefs is overwritten per position rather than appended.
     */
    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
            // Adds the two defaults only when the list is empty, so categories.get(0) below always
            // has an element. It then starts the analytics session for the first category and
            // stores its title in MyFeature.featuredTitle.
            if (categories.size()<1){
                categories.add(getActivity().getResources().getString(R.string.default_cata_feature));
                categories.add(getActivity().getResources().getString(R.string.default_cata_hot));
            }
            MobclickAgent.onPageStart("趣图_"+ categories.get(0));
            MyFeature.featuredTitle = categories.get(0);
        }

        @Override
        public Fragment getItem(int position) {
            MyFeature fragment = null;

            if (position >= 0 && position < categories.size()) {

                fragment = MyFeature.newInstance(categories.get(position), position);
                SoftReference<MyFeature> ref = new SoftReference(fragment);
                featureRefs.put(position, ref);
                if (pageViewer.getCurrentItem() == position) {
                    fragment.setUserVisibleHint(true);
                }

                initCurrentFeature(fragment);

            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // An out-of-range position gets an empty title instead of throwing.
            return (position >= 0 && position < categories.size()) ? categories.get(position) : "";
        }

        @Override
        public int getCount() {
            // Tracks categories directly, so the page count changes as soon as the list does,
            // before notifyDataSetChanged runs.
            return categories.size();
        }
    }
}
