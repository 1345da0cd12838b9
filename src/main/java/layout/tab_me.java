/*
 * Builds the user's profile tab. It has a header with the avatar, nickname and a cached backdrop
 * image, and a four-page ViewPager of emoji lists: favorites, likes, used and DIY. It also has an
 * add button that picks a file and uploads it as an emoji or a template. The outer fragment owns
 * the login state, and it holds the static deleteMode flag and deleteModeButton that the nested
 * MyTabFragment pages read and write. Each page binds one of four static lists, and loadData
 * refills those lists from DataLayer. Local broadcasts drive refreshes: account events repaint the
 * header off the main thread, and change events make the matching page reload. An upload runs as a
 * chain: hash the file, fetch an upload token and key, store the file with UploadManager, then
 * register the item with DataLayer.
 */
package layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiItemView;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.data.TYJsonStatusRes;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.CircularImage;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import layout.comment.CommentDialog;
import layout.setting.MySettingFragment;
import layout.user.RegisterLoginFragment;
import layout.user.UserInfoFragment;

import org.json.JSONObject;

/**
 * Lifecycle pairing: onCreateView builds the views and registers loginReceiver, and onDestroyView
 * unregisters it. onAttach and onDetach set and clear parentListener.
 */
public class tab_me extends Fragment {

    private TextView userNick;
    private CircularImage userHead;
    /**
     * Set only when the attaching context implements the empty ParentListener interface; otherwise
     * it stays null.
     */
    private ParentListener parentListener;
    /**
     * Created anew in every onCreateView on the activity's fragment manager; the delete-mode click
     * handler and onPageSelected read it.
     */
    TabPagerAdapter pagerAdapter;
    ImageView backdropView;
    /**
     * Static so that the static nested MyTabFragment pages can show, hide and repaint it without
     * an outer instance. Each onCreateView replaces it with the newly inflated button.
     */
    public static ImageButton deleteModeButton;
    /**
     * Shared delete-mode flag. The button toggles it, a page change clears it, and the
     * TAB_ME_DELETE_MODE broadcast forces it true. Item views only see it when they are rebound,
     * because onBindViewHolder passes its current value to setmEmoji.
     */
    public static boolean deleteMode = false;
    ImageButton settingButton;
    FloatingActionButton addButton;
    /**
     * Null for guests and after logout; the avatar click handler and refreshUserInfo use null to
     * mean "not logged in".
     */
    public TYUserPublicInfo userInfo;
    /**
     * Holds the result of isAnonymous(); userInfo is read only when this is false.
     */
    public boolean isGuest = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Maps page positions 0 to 3 to the favorites, likes, share and DIY string resources, and any
     * other position to null. It reads resources through getActivity(), so it must only run while
     * the fragment is attached.
     */
    public CharSequence getTabTitle(int position) {

        return position == 0 ? getActivity().getResources().getString(R.string.me_fav) :
                position == 1 ? getActivity().getResources().getString(R.string.me_like) :
                        position == 2 ? getActivity().getResources().getString(R.string.me_share) :
                                position == 3 ? getActivity().getResources().getString(R.string.me_DIY) : null;
    }
    /**
     * Clears only the flag; onPageSelected repaints the button icon right after the call.
     */
    void resetDeleteMode(){
        deleteMode = false;
    }
    /**
     * Static so that the loadData callbacks of the nested pages can check whether their tab is the
     * one on screen. It starts at 0 to match the first page the pager shows, and onPageSelected
     * updates it.
     */
    static int currentPage=0;
    /**
     * Indexed by page position 0 to 3, the same range as getCount. TabPagerAdapter.getItem fills
     * an entry each time it creates a page. The references are weak, so a page the adapter drops
     * can be collected. A null entry or a cleared reference makes onPageSelected skip that page's
     * refresh and button update.
     */
    WeakReference<MyTabFragment>[] fragmentRefs = new WeakReference[4];
    /**
     * setPrimaryItem seeds it only while it is null. Each delete-button click replaces it with the
     * adapter's current page.
     */
    WeakReference<MyTabFragment> currentFragmentRef;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_tab_me, container, false);
        addButton = (FloatingActionButton) root.findViewById(R.id.addMy_Button);
        // The add button starts hidden; the picker and upload flow below can only start from it.
        addButton.setVisibility(View.GONE);
        // Opens the system content picker for any MIME type. Request code 1 is the only code
        // onActivityResult handles, so the two must stay in step.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("*/*");
                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /* 取得相片后返回本画面 */
                startActivityForResult(intent, 1);
            }
        });
        // userInfo is fetched only for a non-guest. For a guest it keeps whatever it held before,
        // which is null on a fresh fragment.
        isGuest = DataLayer.getInstance().isAnonymous();
        if(!isGuest)
            userInfo = DataLayer.getInstance().getUserInfo();

        // refreshUserInfo downloads the avatar synchronously, so it runs on the IO pool and posts
        // its view changes back to the main thread. With no userInfo, the header keeps its layout
        // defaults until a broadcast arrives.
        if(userInfo!=null){
            ThreadUtils.getIoPool().execute(new Runnable() {
                @Override
                public void run() {
                    refreshUserInfo();
                }
            });
        }

        pagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager());
        final ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        backdropView = (ImageView) root.findViewById(R.id.backdrop);
        userHead = (CircularImage) root.findViewById(R.id.userPic_id);
        // A tap opens the register/login screen when no user info is loaded, and the profile
        // screen otherwise.
        userHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userInfo==null) {
                    RegisterLoginFragment.showFragment(null);
                }
                else {
                    UserInfoFragment.show();
                }
            }
        });
        userNick = (TextView) root.findViewById(R.id.userNick_id);
        // Both values are read on the main thread and captured as finals for the background task
        // below.
        final String filesPath = getContext().getFilesDir().getAbsolutePath();
        final int backdropHeight = (int) getContext().getResources().getDimension(R.dimen.detail_backdrop_height);

        // Loads the header backdrop off the main thread and caches it as a PNG sized to this
        // screen. The file name carries both sizes: a 1080 px wide screen with a 540 px backdrop
        // gives meimage_1080_540.png. A device with different sizes therefore creates its own file
        // instead of reusing a wrongly scaled one.
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                int width = DeviceUtils.getScreenSize(getContext()).x;
                int height = backdropHeight;
                String imageName = String.format("meimage_%d_%d.png", width, height);
                String imagesPath = filesPath + "/images/";
                File dir = new File(imagesPath);
                // mkdir creates only the last directory level; the app's files directory it sits
                // in is supplied by the platform.
                if (!dir.exists() || !dir.isDirectory()) {
                    dir.mkdir();
                }
                Bitmap bmp;
                String path = imagesPath + imageName;
                // First run: decode the drawable roughly to size, rescale it to the exact size,
                // and save it. Later runs decode the saved file. If decoding fails, bmp stays null
                // and nothing is written, so the next launch tries again.
                if (!new File(path).exists()) {
                    bmp = BitmapUtils.decodeResourceScaled(R.drawable.defaultmeimage, getContext(), width, height);
                    if (bmp != null) {
                        bmp = BitmapUtils.scaleBitmap(bmp, width, height);
                        BitmapUtils.saveBitmapAsPng(path, bmp);
                    }
                } else {
                    bmp = BitmapFactory.decodeFile(path);
                }
                final Bitmap finalBmp = bmp;
                // View changes must happen on the main thread. A null bitmap clears the image, and
                // the fade-in still runs.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        backdropView.setImageBitmap(finalBmp);
                        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                        backdropView.startAnimation(anim);
                    }
                });
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                Log.d("TabMe", "onPageSelected: " + position);
                // Switching pages always leaves delete mode, and the icon is repainted from the
                // cleared flag.
                resetDeleteMode();
                 WeakReference<MyTabFragment> fRef = fragmentRefs[position];
                MyTabFragment frag = fRef != null ? fRef.get() : null;
                deleteModeButton.setBackgroundResource(deleteMode ? R.drawable.delete_mode_fin : R.drawable.delete_mode);
                // The page is refreshed and the delete button updated only if the page's fragment
                // exists and has not been collected.
                if (fRef != null && fRef.get() != null) {
                    fRef.get().notifyAdapter();
                    // Each position shows the delete button only when its own static list has
                    // items. For example, moving to the likes page with an empty likes list hides
                    // the button.
                    if (position == 0) {
                        int size = MyTabFragment.favorites.size();
                        if(size>0){
                            deleteModeButton.setVisibility(View.VISIBLE);
                        }else{
                            deleteModeButton.setVisibility(View.GONE);

                        }
                    }
                    else if (position == 1) {
                        int size = MyTabFragment.likes.size();
                        if(MyTabFragment.likes.size()>0){
                            deleteModeButton.setVisibility(View.VISIBLE);
                        }else{
                            deleteModeButton.setVisibility(View.GONE);
                        }
                    }

                    if (position == 2) {
                        int size = MyTabFragment.userUseList.size();
                        if(MyTabFragment.userUseList.size()>0){

                            deleteModeButton.setVisibility(View.VISIBLE);
                        }else{
                            deleteModeButton.setVisibility(View.GONE);

                        }
                    }
                    if (position == 3) {
                        if(MyTabFragment.diyList.size()>0){
                            deleteModeButton.setVisibility(View.VISIBLE);
                        }else {
                            deleteModeButton.setVisibility(View.GONE);

                        }
                    }
                }
                // Recorded so that later loadData callbacks can tell which tab is on screen.
                // notifyDataSetChanged makes the pager re-query getItemPosition, which defers to
                // the default and keeps the existing pages.
                currentPage = position;
                if(pagerAdapter!=null)
                    pagerAdapter.notifyDataSetChanged();
                // Each page switch reports a click and an action count, both keyed by the tab
                // title.
                Statistics.getInstance().reportAaClick(""+getTabTitle(position),"我");
                Statistics.getInstance().reportActionCount("page_" + getTabTitle(position), "Me");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        final TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tablayout);
        // The tab labels come from TabPagerAdapter.getPageTitle through this link.
        tabLayout.setupWithViewPager(viewPager);

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) root.findViewById(R.id.collapsing_toolbar);

        settingButton = (ImageButton) root.findViewById(R.id.setting_button_id);
        // bringToFront keeps the button above the collapsing header's other children so that taps
        // reach it.
        settingButton.bringToFront();
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MySettingFragment.show();
            }
        });
        deleteModeButton = (ImageButton) root.findViewById(R.id.delete_mode_id);
        deleteModeButton.bringToFront();
        // Toggles delete mode and repaints the icon on the main thread. It then asks the page the
        // adapter currently shows to rebind its items, so that each item view receives the new
        // flag. This relies on setPrimaryItem having already run, so that getCurrentFragment
        // returns a page.
        deleteModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMode = !deleteMode;
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        deleteModeButton.setBackgroundResource(deleteMode ? R.drawable.delete_mode_fin : R.drawable.delete_mode);

                    }
                });

                currentFragmentRef = new WeakReference<>(pagerAdapter.getCurrentFragment());
                currentFragmentRef.get().notifyAdapter();
            }
        });

        // The registration here is paired with the unregistration in onDestroyView, so each
        // created view has exactly one active receiver.
        registerLoginReceiver();
        return root;
    }

    /**
     * Shows a three-way chooser for the picked file. Feature asks for a title and then uploads an
     * emoji with isFeature true. Emoji uploads at once with isFeature false and keeps whatever
     * emojiTitle last held, which is empty at first. Template uploads a template. Tapping the
     * container only dismisses the dialog.
     */
    public Dialog showChooseDialog(Activity activity, final Uri uri) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.view_choose_towhere);
        dialog.findViewById(R.id.optional_picture_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final TextView save = (TextView)dialog.findViewById(R.id.Feature);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                isFeature=true;
                // Only onSubmit stores the entered title and starts the upload. Cancelling the
                // title prompt leaves isFeature true but uploads nothing.
                CommentDialog.show(MainActivity.getInstance(), "请输入标题", new CommentDialog.InputCallback() {
                    @Override
                    public void onSubmit(Dialog dialog, EditText editText, TextView tip) {
                        emojiTitle = editText.getText().toString();
                        uploadEmoji(uri);
                    }

                    @Override
                    public void onSelectionChanged(int[] hexArgb) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        TextView save2 = (TextView)dialog.findViewById(R.id.Emoji);
        save2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                isFeature=false;
                uploadEmoji(uri);
            }
        });

        TextView save3 = (TextView)dialog.findViewById(R.id.Template);
        save3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                isFeature=false;
                uploadTemplate(uri);
            }
        });


        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }



    /**
     * Only request code 1, from the add button's picker, is handled. The branch depends on data
     * being non-null rather than on resultCode, so a pick that returns no Intent shows no dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                Log.d("caoxiba", "data");
                if (data != null) {
                    Uri uri = data.getData();


                    showChooseDialog(MainActivity.getInstance(),uri);

                   Log.d("caoxiba", uri.toString());


                }
                break;

        }
    }

    /**
     * Set by the chooser dialog just before an upload and copied into the item sent to the server.
     */
    boolean isFeature = false;
    String emojiTitle = "";
    /**
     * uploadKey, uploadToken and imageUrl are overwritten from the CacheRecord of each
     * getUploadInfo reply.
     */
    String uploadKey = "";
    String uploadToken = "";
    String imageUrl;
    /**
     * Created on the first emoji upload and then reused. Each upload overwrites its fields, so
     * consecutive uploads share one object.
     */
    MyEmojiItem emojiItem;
    MyEmojiTemplate templateItem;
    /**
     * Pipeline: decode the image for its size, hash the file bytes into resId, fetch upload info
     * from DataLayer, store the file with Qiniu's UploadManager, then register the item with
     * DataLayer.uploadEmoji. Exceptions in the synchronous part are logged and shown as a toast.
     */
    void uploadEmoji(Uri uri)
    {
        try {
            // A null path means the Uri could not be mapped to a file, so the bitmap is read
            // through the content resolver instead.
            String path = FileUtils.getPathFromUri(getContext(), uri);
            ContentResolver resolver = getContext().getContentResolver();
            Bitmap bitmap;
            if(path==null) bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            else bitmap = BitmapUtils.decodeFileScaled(path, android.R.attr.maxWidth, android.R.attr.maxHeight);
            // The bitmap is decoded only to learn its size, which goes into hqSize below.
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            String res_id="";

            // Reading, hashing and uploading use the path resolved above, or uri.getPath() when it is null.
            final String filePath=path!=null?path:uri.getPath();
            // A file with no extension is sent as jpg.
            String ext = FileUtils.getFileExtension(filePath);

            if(TextUtils.isEmpty(ext)) ext="jpg";
            // Offsets 0 and -1 ask readBytes for the whole file. Its hash becomes resId, so the
            // same file always yields the same id.
            byte[] buff = FileUtils.readBytes(filePath,0,-1);
            // If the hash algorithm is missing, res_id stays the empty string and the upload still
            // goes ahead with it.
            try {
               res_id = HashUtils.hashBytes(buff);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // hqSize is created together with the item; later uploads only overwrite its width and
            // height.
            if(emojiItem == null){
                emojiItem = new MyEmojiItem();
                emojiItem.hqSize=new MySize();
            }
            emojiItem.isFeature = isFeature;
            emojiItem.title = emojiTitle;
            // Categories are reset to the single placeholder category on every upload.
            emojiItem.catagories = new ArrayList<>();
            emojiItem.catagories.add("未知分类");
            emojiItem.resId=res_id;
            emojiItem.fileExt = ext;
            emojiItem.hqSize.height = height;
            emojiItem.hqSize.width = width;
            // The network chain runs on a new thread so that the synchronous getUploadInfo request
            // stays off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataLayer.getInstance().getUploadInfo(emojiItem.resId, emojiItem.fileExt,
                            new DataLayer.LoadCallback() {
                                @Override
                                public void onProgress(String resourceId, long total, long cur, int type) { }

                                @Override
                                public void onFinish(Object result, int filterFlags) {
                                    // The reply's CacheRecord carries the upload info in reused
                                    // fields: path holds the upload token, key the storage key and
                                    // label the final image URL.
                                    handleRecord((DataLayer.CacheRecord) result, filterFlags);
                                }

                                @Override
                                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int filterFlags) {
                                    Toast.makeText(getContext(),"失败",Toast.LENGTH_SHORT).show();
                                }

                                public void handleRecord(DataLayer.CacheRecord record, int nouse) {
                                    if (record != null) {
                                        uploadToken = record.path;
                                        uploadKey = record.key;
                                        imageUrl = record.label;
                                        Log.d("qiniu",record.label);
                                        // Stores the file under uploadKey using uploadToken. The
                                        // trailing null passes no extra upload options.
                                        new UploadManager().put(filePath, uploadToken, uploadKey, new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                Log.i("qiniu",key + ",\r\n " + info + ",\r\n " + res);
                                                // A non-null response body counts as a stored file.
                                                // Only then is the image URL set on the item and the
                                                // item registered with DataLayer.
                                                if(res!=null){
                                                    emojiItem.hqImageUrl = imageUrl;

                                                    DataLayer.getInstance().uploadEmoji(emojiItem, new HttpManage.HttpCallback<TYJsonStatusRes>() {
                                                        @Override
                                                        public void onProgress(String s, long speed, long size) {

                                                        }

                                                        @Override
                                                        public void onSuccess(final TYJsonStatusRes tyJsonStatusRes) {
                                                            ThreadUtils.runOnMain(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // A status code of 1 is the only reply treated as
                                                                    // success; any other code shows the failure toast.
                                                                    if(tyJsonStatusRes.statuscode==1)
                                                                    Toast.makeText(getContext(),"上传成功",Toast.LENGTH_LONG).show();
                                                                    else
                                                                        Toast.makeText(MainActivity.getInstance(),"上传失败",Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, Exception e) {
                                                            ThreadUtils.runOnMain(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(MainActivity.getInstance(),"上传失败",Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        },null);
                                    }
                                }
                            });
                }

            }).start();

        }
        catch(Exception e)
        {
            Log.d("caoxiba","挂啦"+e.toString());
            e.printStackTrace();
            Toast.makeText(getContext(),"上传失败",Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Follows the same chain as uploadEmoji but for a template. It fills imageDimension instead of
     * hqSize, sets no title, and registers through DataLayer.uploadTemplate with imageUrl set from
     * the record's label.
     */
    void uploadTemplate(Uri uri)
    {
        try {
            String path = FileUtils.getPathFromUri(getContext(), uri);
            ContentResolver resolver = getContext().getContentResolver();
            Bitmap bitmap;
            if(path==null) bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            else bitmap = BitmapUtils.decodeFileScaled(path, android.R.attr.maxWidth, android.R.attr.maxHeight);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            String res_id="";

            final String filePath=path!=null?path:uri.getPath();
            String ext = FileUtils.getFileExtension(filePath);

            if(TextUtils.isEmpty(ext)) ext="jpg";
            byte[] buff = FileUtils.readBytes(filePath,0,-1);
            try {
                res_id = HashUtils.hashBytes(buff);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Reused across template uploads like emojiItem; imageDimension is created together
            // with the item.
            if(templateItem == null){
                templateItem = new MyEmojiTemplate();
                templateItem.imageDimension=new MySize();
            }
            templateItem.isFeature = isFeature;
            templateItem.catagories = new ArrayList<>();
            templateItem.catagories.add("未知分类");
            templateItem.resId=res_id;
            templateItem.fileExt = ext;
            templateItem.imageDimension.height = height;
            templateItem.imageDimension.width = width;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataLayer.getInstance().getUploadInfo(templateItem.resId, templateItem.fileExt,
                            new DataLayer.LoadCallback() {
                                @Override
                                public void onProgress(String resourceId, long total, long cur, int type) { }

                                @Override
                                public void onFinish(Object result, int filterFlags) {
                                    handleRecord((DataLayer.CacheRecord) result, filterFlags);
                                }

                                @Override
                                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int filterFlags) {
                                    Toast.makeText(getContext(),"失败",Toast.LENGTH_SHORT).show();
                                }

                                public void handleRecord(DataLayer.CacheRecord record, int nouse) {
                                    if (record != null) {
                                        uploadToken = record.path;
                                        uploadKey = record.key;
                                        imageUrl = record.label;
                                        Log.d("qiniu",record.label);
                                        new UploadManager().put(filePath, uploadToken, uploadKey, new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                Log.i("qiniu",key + ",\r\n " + info + ",\r\n " + res);
                                                // As with emojis, a non-null response body is taken
                                                // as a stored file before the template is
                                                // registered.
                                                if(res!=null){
                                                    templateItem.imageUrl = imageUrl;

                                                    DataLayer.getInstance().uploadTemplate(templateItem, new HttpManage.HttpCallback<TYJsonStatusRes>() {
                                                        @Override
                                                        public void onProgress(String s, long speed, long size) {

                                                        }

                                                        @Override
                                                        public void onSuccess(final TYJsonStatusRes tyJsonStatusRes) {
                                                            ThreadUtils.runOnMain(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if(tyJsonStatusRes.statuscode==1)
                                                                        Toast.makeText(getContext(),"上传成功",Toast.LENGTH_LONG).show();
                                                                    else
                                                                        Toast.makeText(MainActivity.getInstance(),"上传失败",Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailed(HttpManage.eTYNetworkStatus eTYNetworkStatus, Exception e) {
                                                            ThreadUtils.runOnMain(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(MainActivity.getInstance(),"上传失败",Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        },null);
                                    }
                                }
                            });
                }

            }).start();

        }
        catch(Exception e)
        {
            Log.d("caoxiba","挂啦"+e.toString());
            e.printStackTrace();
            Toast.makeText(getContext(),"上传失败",Toast.LENGTH_LONG).show();
        }


    }







    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional: a host activity that does not implement ParentListener leaves
        // it null.
        if (context instanceof ParentListener) {
            parentListener = (ParentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset make a second call a no-op.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
    }

    BroadcastReceiver loginReceiver;

    /**
     * Listens for four account events on the local broadcast bus. Login, profile update and
     * nickname update re-read the guest flag and user info; logout clears userInfo. Every branch
     * then repaints the header from the IO pool.
     */
    void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter("LOGIN_FINISH_EVENT");
        filter.addAction("LOGOUT_FINISH_EVENT");
        filter.addAction("UPDATENK_CONFIRM_EVENT");
        filter.addAction("UPDATEUS_CONFIRM_EVENT");
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("TabMe", "onReceive: like recieve, action=" + intent.getAction());
                String action = intent.getAction();
                // Login re-reads the guest flag and fetches userInfo only for a non-guest, then
                // repaints the header.
                if (action.equals("LOGIN_FINISH_EVENT")) {
                    isGuest = DataLayer.getInstance().isAnonymous();
                    Log.d("TabMe",""+isGuest);
                    if(!isGuest) {
                        userInfo = DataLayer.getInstance().getUserInfo();

                    }
                    ThreadUtils.getIoPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            refreshUserInfo();
                        }
                    });
                }
                else if(action.equals("UPDATEUS_CONFIRM_EVENT")){
                    isGuest = DataLayer.getInstance().isAnonymous();
                    if(!isGuest)
                        userInfo = DataLayer.getInstance().getUserInfo();
                    ThreadUtils.getIoPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            refreshUserInfo();
                        }
                    });
                }
                else if(action.equals("LOGOUT_FINISH_EVENT")){
                    // Logout clears userInfo, so the avatar click and the header switch to the
                    // login placeholder; isGuest is left as it was.
                    userInfo = null;
                    ThreadUtils.getIoPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            refreshUserInfo();
                        }
                    });
                }
                else if(action.equals("UPDATENK_CONFIRM_EVENT")){
                    isGuest = DataLayer.getInstance().isAnonymous();
                    if(!isGuest)
                        userInfo = DataLayer.getInstance().getUserInfo();
                    ThreadUtils.getIoPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            refreshUserInfo();
                        }
                    });
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loginReceiver, filter);
    }

    /**
     * Must run off the main thread because it downloads the avatar synchronously. userInfo is
     * copied to a local first, so a logout that nulls the field meanwhile cannot change which
     * branch runs or what the main-thread task reads.
     */
    public void refreshUserInfo() {

            final TYUserPublicInfo info = userInfo;
            if (info != null) {
                final Bitmap avatar = BitmapUtils.downloadBitmap(info.userImageUrl);
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        userHead.setImageBitmap(avatar);
                        userNick.setText(info.nickName);
                        // A logged-in header shows the nickname at 20 dip; the login prompt below
                        // uses 10 dip.
                        userNick.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.f);
                    }
                });
            } else {

                // Without user info the header shows the login icon and the login prompt text.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        userHead.setImageResource(R.drawable.register_login);
                        userNick.setText("点击登录");
                        userNick.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.f);
                    }
                });
            }
    }

    /**
     * Empty marker interface; onAttach only tests whether the host implements it.
     */
    public interface ParentListener {
    }



    /**
     * Supplies the four pages and tracks which one is primary, so that the delete button can
     * rebind the visible list.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        MyTabFragment currentFragment;

        /**
         * FragmentStatePagerAdapter calls this whenever it must create a page, including
         * re-creating one it destroyed. The weak reference in fragmentRefs is replaced each time,
         * so it always points to the newest instance.
         */
        @Override
        public Fragment getItem(int position) {
            MyTabFragment fragment = MyTabFragment.newInstance(position);
            fragmentRefs[position] = new WeakReference<>(fragment);
            return fragment;
        }


        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Must match the length of fragmentRefs and the four titles, otherwise getItem would
            // index past the array.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return position == 0 ? getActivity().getResources().getString(R.string.me_fav) :
                    position == 1 ? getActivity().getResources().getString(R.string.me_like) :
                            position == 2 ? getActivity().getResources().getString(R.string.me_share) :
                                    position == 3 ? getActivity().getResources().getString(R.string.me_DIY) : null;
        }

        /**
         * Called with the page now on screen, so currentFragment always tracks it.
         * currentFragmentRef is only seeded here when still null.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentFragment = (MyTabFragment)object;
            if (currentFragmentRef == null) {
                currentFragmentRef = new WeakReference<MyTabFragment>(currentFragment);
            }

            super.setPrimaryItem(container, position, object);
        }

        public MyTabFragment getCurrentFragment() {
            return currentFragment;
        }

    }

    /**
     * One list page. tabType 0 to 3 selects favorites, likes, used or DIY, and the page serves the
     * item detail view's previous/next/related queries.
     */
    public static class MyTabFragment extends Fragment implements MyItemDetailFragment.ItemEnumerator {
        /**
         * tabType is stored both in the field and in the arguments Bundle, because a page
         * re-created from saved state gets only the arguments, which onCreateView reads back.
         */
        public static MyTabFragment newInstance(int tabType) {
            MyTabFragment frag = new MyTabFragment();
            frag.tabType = tabType;
            Bundle args = new Bundle();
            args.putInt("tabType", tabType);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Shared by all pages and by the outer fragment. Any page's loadData clears and refills
         * all four lists, so other pages see the new contents on their next rebind.
         */
        public static List<MyEmojiItem> favorites = new ArrayList<MyEmojiItem>();
        public static List<MyEmojiItem> likes = new ArrayList<MyEmojiItem>();
        public static List<MyEmojiItem> userUseList = new ArrayList<>();
        public static List<MyEmojiItem> diyList = new ArrayList<>();

        int tabType;
        /**
         * An alias to one of the static lists, chosen in the ItemAdapter constructor. Because
         * loadData refills those lists in place, the alias stays current without reassignment.
         */
        List<MyEmojiItem> items;
        RecyclerView recyclerView;
        StaggeredGridLayoutManager layoutManager;
        public void notifyAdapter(){
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }
        /**
         * Finds the item after current by list equality, returning null when current is missing or
         * is the last item. It then scrolls so that the item after that one is on screen. For
         * example, with nextIndex 4 and last visible span positions [3, 5], 5 is at least 5, so
         * there is no scroll. With [3, 4], it scrolls to min(5, size - 1).
         */
        @Override
        public MyEmojiItem getNextItem(MyEmojiItem current) {
            final MyEmojiItem result;
            if (items == null) return null;
            int idx = items.indexOf(current);
            if (idx < 0) return null;
            if (idx + 1 >= items.size()) return null;
            final int nextIndex = idx + 1;
            {
                boolean needScroll = false;
                boolean lastFullVisible = true;
                int[] spanPositions = layoutManager.findLastVisibleItemPositions(null);
                if(spanPositions!=null&&spanPositions.length>0){
                    for(int i=0;i<spanPositions.length;++i){
                        if(spanPositions[i] >= nextIndex + 1 ){
                            lastFullVisible = false;
                            break;
                        }
                    }
                }
                if (lastFullVisible) {
                    needScroll = true;
                }
                // keep the item after the next one in view
                if (needScroll) {
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(Math.min(nextIndex + 1, items.size()-1));
                        }
                    });
                }
                result = items.get(nextIndex);
            }
            return result;
        }

        /**
         * Mirrors getNextItem backwards and returns null when current is missing or first. With
         * prevIndex 4 and first visible positions [3, 6], 3 is at most 3, so there is no scroll.
         * With [4, 5], it scrolls to max(3, 0) = 3. The scroll call runs on the calling thread.
         */
        @Override
        public MyEmojiItem getPrevItem(MyEmojiItem current) {
            MyEmojiItem result = null;
            if (items == null) return null;
            int idx = items.indexOf(current);
            if (idx < 0) return null;
            if (idx - 1 >= items.size() || idx - 1 < 0) return null;
            int prevIndex = idx - 1;
            {
                boolean needScroll = false;
                boolean firstFullVisible = true;
                int[] spanPositions = layoutManager.findFirstVisibleItemPositions(null);
                if(spanPositions!=null&&spanPositions.length>0){
                    for(int i=0;i<spanPositions.length;++i){
                        if(spanPositions[i] <= prevIndex - 1 ){
                            firstFullVisible = false;
                            break;
                        }
                    }
                }
                if (firstFullVisible) {
                    needScroll = true;
                }
                // keep the item before the previous one in view
                if (needScroll) {
                    recyclerView.smoothScrollToPosition(Math.max(prevIndex - 1, 0));
                }
                result = items.get(prevIndex);
            }
            return result;
        }

        /**
         * Returns a window of up to 50 items: 25 before current and up to 24 after it, clamped to
         * the list. For index 10 in 100 items, the start clamps from -15 to 0 and the window is
         * 0..34, which is 35 items. For index 60 it is 35..84. Each returned item has its
         * selection cleared, which changes the shared list entries.
         */
        @Override
        public List<MyEmojiItem> getRelatedItems(MyEmojiItem current) {
            List<MyEmojiItem> result = null;
            if (items == null) return null;
            int idx = items.indexOf(current);
            if (idx < 0) return null;
            result = new ArrayList<MyEmojiItem>();
            int forward = 25;
            int startIdx = idx - forward;
            int endIdx = idx + forward;
            if (startIdx < 0) startIdx = 0;
            if (endIdx > items.size()) endIdx = items.size();
            int i = startIdx;
            for (; i < endIdx; ++i) {
                items.get(i).setSelected(false);
                result.add(items.get(i));
            }
            return result;
        }

        /**
         * Starts four independent requests, one per static list, whatever this page's tabType is.
         * Each callback clears its list before refilling it, so a failed or empty reply leaves the
         * list empty rather than stale. Likes and used drop featured items; favorites and DIY keep
         * everything. Only this page's adapter is notified.
         */
        public void loadData() {


            DataLayer.getInstance().getFavorites(new DataLayer.LoadCallback() {
                @Override
                public void onProgress(String resourceId, long total, long cur, int type) { }
                @Override
                public void onFinish(Object result, int filterFlags) {
                    handleResult((List<MyEmojiItem>) result, filterFlags);
                }
                public void handleResult(List<MyEmojiItem> result, int filterFlags) {
                    favorites.clear();
                    if (result != null && result.size() > 0) {
                        favorites.addAll(result);
                    }
                    // The favorites reply also updates the shared delete button, but only when
                    // this page is the favorites tab and is the one on screen.
                    if (tabType == 0 && tabType == currentPage) {
                        if(deleteModeButton!=null) {
                            try {
                                if(favorites.size()>0){
                                    deleteModeButton.setVisibility(View.VISIBLE);
                                }else{
                                    deleteModeButton.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The favorites callback rebinds only when the delete button has also been
                    // created, unlike the other three callbacks.
                    if (adapter != null&&deleteModeButton!=null) {
                        adapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            recyclerView.invalidate();
                        }
                    }
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int filterFlags) {
                    Log.e("tab_me.recycleview", "getFavList.onFailed: status=" + status, e);
                }
            });
            DataLayer.getInstance().loadUserLikedEmojis(new DataLayer.LoadCallback() {
                @Override
                public void onProgress(String resourceId, long total, long cur, int type) { }
                @Override
                public void onFinish(Object result, int filterFlags) {
                    handleResult((List<MyEmojiItem>) result, filterFlags);
                }
                public void handleResult(List<MyEmojiItem> result, int filterFlags) {
                    likes.clear();
                    if (result != null && result.size() > 0) {
                        Iterator<MyEmojiItem> iterator=result.iterator();
                        while(iterator.hasNext())
                        {
                            MyEmojiItem myEmojiItem=iterator.next();
                            // Featured items are excluded from the likes list.
                            if(myEmojiItem.isFeature==false)
                            likes.add(myEmojiItem);

                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            recyclerView.invalidate();
                        }
                    }
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int filterFlags) {
                    Log.e("tab_me.recycleview", "getLikeList.onFailed: status=" + status, e);
                }
            });
            DataLayer.getInstance().getUsedEmojis(new DataLayer.LoadCallback() {
                @Override
                public void onProgress(String resourceId, long total, long cur, int type) { }
                @Override
                public void onFinish(Object result, int filterFlags) {
                    handleResult((List<MyEmojiItem>) result, filterFlags);
                }
                public void handleResult(List<MyEmojiItem> result, int filterFlags) {
                    userUseList.clear();
                    if (result != null && result.size() > 0) {
                        Iterator<MyEmojiItem> iterator=result.iterator();
                        while(iterator.hasNext())
                        {
                            MyEmojiItem myEmojiItem=iterator.next();
                            // Featured items are excluded from the used list too.
                            if(myEmojiItem.isFeature==false)
                                userUseList.add(myEmojiItem);

                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            recyclerView.invalidate();
                        }
                    }
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int filterFlags) {
                    Log.e("tab_me.recycleview", "getUserUseList.onFailed: status=" + status, e);
                }
            });
            DataLayer.getInstance().getDiyEmojis(new DataLayer.LoadCallback() {
                @Override
                public void onProgress(String resourceId, long total, long cur, int type) { }
                @Override
                public void onFinish(Object result, int filterFlags) {
                    handleResult((List<MyEmojiItem>) result, filterFlags);
                }
                public void handleResult(List<MyEmojiItem> result, int filterFlags) {
                    diyList.clear();
                    if (result != null && result.size() > 0) {
                        diyList.addAll(result);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            recyclerView.invalidate();
                        }
                    }
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int filterFlags) {
                    Log.e("tab_me.recycleview", "getDIYList.onFailed: status=" + status, e);
                }
            });
        }

        BroadcastReceiver refreshReceiver;

        /**
         * The receiver is registered once per fragment instance when its view is first built, so
         * it is removed here in onDestroy rather than per view.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (refreshReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).
                        unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
        }

        /**
         * Each page reacts only to the change event of its own tab: likes 1, favorites 0, used 2
         * and DIY 3. TAB_ME_DELETE_MODE is handled by every registered page: it forces delete mode
         * on, repaints the shared button and reloads.
         */
        void registerRefreshReceiver() {
            IntentFilter filter = new IntentFilter("RES_LIKE_CHANGE_EVENT");
            filter.addAction("RES_FAV_CHANGE_EVENT");
            filter.addAction("RES_USE_CHANGE_EVENT");
            filter.addAction("RES_DIY_CHANGE_EVENT");
            filter.addAction("TAB_ME_DELETE_MODE");
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("tab_me.recycleview", "onReceive: like recieve, action=" + intent.getAction());
                    String action = intent.getAction();
                    if (action.equals("RES_LIKE_CHANGE_EVENT")
                            && tabType == 1) {
                        loadData();
                    } else if(action.equals("RES_FAV_CHANGE_EVENT")
                            && tabType == 0){
                        loadData();
                    }
                    else if(action.equals("RES_USE_CHANGE_EVENT")
                            && tabType == 2){
                        loadData();
                    }
                    else if(action.equals("RES_DIY_CHANGE_EVENT")
                            && tabType == 3){
                        loadData();
                    }
                    else if (action.equals("TAB_ME_DELETE_MODE")) {
                        deleteMode = true;
                        deleteModeButton.setBackgroundResource(deleteMode ? R.drawable.delete_mode_fin : R.drawable.delete_mode);
                        loadData();
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).
                    registerReceiver(refreshReceiver, filter);
        }

        /**
         * Gives every item half the spacing on each side and pads the list by the same amount, so
         * gaps between items and at the edges match. With spacing 5, integer division gives 2, so
         * neighbouring items sit 2 + 2 = 4 apart, and edge items get 2 padding plus 2 offset, also
         * 4.
         */
        public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

            private int spacing;

            public SpaceItemDecoration(int spacing) {
                this.spacing = spacing / 2;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {

                // The padding is applied once; later calls see the matching left padding and skip
                // it. Turning off clipToPadding lets items scroll through the padded area.
                if (parent.getPaddingLeft() != spacing) {
                    parent.setPadding(spacing, spacing, spacing, spacing);
                    parent.setClipToPadding(false);
                }

                outRect.top = spacing;
                outRect.bottom = spacing;
                outRect.left = spacing;
                outRect.right = spacing;
            }
        }

        /**
         * Cached across view re-creation. Inflation, adapter setup, loadData and receiver
         * registration therefore run once per fragment instance, and later calls return the same
         * view.
         */
        View rootView;
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
            if(rootView == null) {
                if (getArguments() != null) {
                    // Restores tabType from the arguments when the page was re-created by the
                    // system rather than through newInstance.
                    tabType = getArguments().getInt("tabType");
                }
                rootView = inflater.inflate(R.layout.recycle_view_layout, container, false);

                {
                    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
                    recyclerView.setHasFixedSize(true);
                    // With no item animator, the full-list notifyDataSetChanged calls rebind
                    // without change animations.
                    recyclerView.setItemAnimator(null);
                    SpaceItemDecoration decoration = new SpaceItemDecoration(5);
                    recyclerView.addItemDecoration(decoration);
                    // The column count comes from EmojiItemsList.getSpanCount, and the grid
                    // scrolls vertically.
                    layoutManager = new StaggeredGridLayoutManager(EmojiItemsList.getSpanCount(), StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter = new ItemAdapter(getActivity());
                    recyclerView.setAdapter(adapter);
                    loadData();

                    registerRefreshReceiver();
                }
            }
            // Runs on every call, including ones that return the cached view.
            recyclerView.setBackgroundColor(getResources().getColor(R.color.emojiItemViewBackground));

            return rootView;
        }

        /**
         * Stays null until onCreateView runs, which is why notifyAdapter and the loadData
         * callbacks check it.
         */
        private ItemAdapter adapter;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            MyEmojiItemView itemView;

            public MyEmojiItemView getItemView() {
                return itemView;
            }

            public ItemViewHolder(final MyEmojiItemView itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }
        /**
         * Binds this page's static list to MyEmojiItemView cells with a single view type.
         */
        class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private final int viewType = 0;
            Context context;

            /**
             * Picks the list by tabType. A value outside 0 to 3 leaves items null, and the list
             * then shows zero items.
             */
            public ItemAdapter(Context context) {
                this.context = context;
                if (tabType == 0) {
                    items = favorites;
                } else if (tabType == 1) {
                    items = likes;
                } else if (tabType == 2) {
                    items = userUseList;
                } else if (tabType == 3) {
                    items = diyList;
                }
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder result = null;
                // Only view type 0 exists, matching getItemViewType. Each cell gets this page as
                // its item enumerator, so the detail view's next, previous and related queries
                // come back to this page.
                if (viewType == 0) {
                    MyEmojiItemView itemView = MyEmojiItemView.create(context, "Me");
                    itemView.setItemEnumerator(MyTabFragment.this);
                    ItemViewHolder holder = new ItemViewHolder(itemView);
                    result = holder;
                }
                return result;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof ItemViewHolder) {
                    ItemViewHolder h = (ItemViewHolder) holder;
                    // The delete-mode flag is read at bind time, so toggling it takes effect only
                    // after a rebind. The tag "tab_me" plus tabType labels the page, for example
                    // "tab_me2" for the used list.
                    if (items != null && items.size() > 0)
                        h.getItemView().setmEmoji(items.get(position), "tab_me" + tabType, deleteMode, null);
                }
            }

            @Override
            public int getItemCount() {
                // A null list counts as empty.
                return items != null ? items.size() : 0;
            }
        }
    }

}
