/*
 * Shows a tabbed pager of template categories and turns an image from the camera, the gallery or
 * the cropper into a new item for the emoji editor. loadCategories fills the shared categories
 * list, first from DataLayer's cached list and then from a network fetch with timed retries.
 * DiyPagerAdapter reads that list for its page count, titles and Mydiyemoji pages, and keeps soft
 * references to those pages in pageRefs for the page-selection and tab-reselect handlers.
 * onActivityResult routes picked or photographed images through cropImage, loadCroppedBitmap and
 * openEditorFor, while GIFs go straight to the editor.
 */
package layout.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.SearchFeatureFragment;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import layout.onekey.OneKeyHeadFragment;

public class MyDIYFragment extends Fragment {
    final String tag = "MyDIYFragment";
    View rootView;
    private DiyCallbacks callbacks;
    ViewPager viewPager;
    DiyPagerAdapter pagerAdapter;
    TextView searchText;
    ImageView searchImage;
    private FloatingActionButton floatButton;
    int retryCount = 0;

    /**
     * Pages built by getItem, keyed by pager position. The references are soft, so a page may be
     * missing or already collected; every reader checks both the entry and the referent for null.
     */
    HashMap<Integer, SoftReference<Mydiyemoji>> pageRefs = new HashMap<>();
    public MyDIYFragment() {

    }
    /**
     * Static label appended to "TabBar" when a page selection is reported to Statistics.
     */
    public static String templateLabel = "模板";

    public interface DiyCallbacks {

    }
    String tabType = "DIY";
    /**
     * The first three entries are always the three default category labels from resources, and
     * server categories follow them. The adapter takes its count and titles from this list, so
     * every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<String> categories = new ArrayList<>(3);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Two stages. A synchronous seed from DataLayer's cached categories runs only while the list
     * holds the defaults or less. An asynchronous fetch then replaces the list when the server's
     * set differs. It returns at once when the fragment is not attached, because the default
     * labels are read through the activity's resources.
     */
    void loadCategories() {
        if (getActivity() == null)
            return;
        // A size of 3 or less means no server categories have been added yet. Once some are
        // present, the cached list is not read again and only the fetch below can change the list.
        if (categories.size() <= 3) {
            List<String> categ = DataLayer.getInstance().getTemplateCategories();
            if (categ != null) {
                categories.clear();
                categories.add(getActivity().getResources().getString(R.string.default_cata_feature));
                categories.add(getActivity().getResources().getString(R.string.default_cata_hot));
                categories.add(getActivity().getResources().getString(R.string.default_cata_new));
                categories.addAll(categ);
                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
                if (viewPager != null)
                    viewPager.invalidate();

            }
        }
        DataLayer.getInstance().loadEmojiCategories(new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object data, int requestId) {
                List<String> values = (List<String>)data ;
                // A successful response ends the failure streak, so a later failure starts again
                // with the short delay.
                retryCount = 0;
                if (getActivity() == null)
                    return;
                // An empty or null result keeps the current categories, so the pager never loses
                // its default tabs.
                if (values != null && values.size() >= 1) {
                    // categories are rebuilt unless the fetched list matches the current one
                    boolean newAdded = true ;
                    // The list is kept only when the counts match and each side contains every
                    // name of the other. For example, categories [F,H,N,a,b] with values [b,a]
                    // gives 2 == 5-3, and both loops find every name, so nothing is rebuilt even
                    // though the order differs. With values [a,c], the name c is missing from
                    // categories and the list is rebuilt.
                    if (values.size() == categories.size() - 3) {
                        newAdded = false;
                        for(String item: values) {
                            int i = categories.indexOf(item);
                            if (i < 0) {
                                newAdded= true;
                                break;
                            }
                        }
                        // Starts at 3 so the default labels are not looked for in the server list.
                        for(int i=3; i<categories.size(); i++) {
                            int k = values.indexOf(categories.get(i));
                            if  (k < 0) {
                                newAdded = true;
                                break;
                            }
                        }
                    }
                    if (newAdded){
                        categories.clear();
                        categories.add(getActivity().getResources().getString(R.string.default_cata_feature));
                        categories.add(getActivity().getResources().getString(R.string.default_cata_hot));
                        categories.add(getActivity().getResources().getString(R.string.default_cata_new));
                        categories.addAll(values);
                        if (pagerAdapter != null)
                            pagerAdapter.notifyDataSetChanged();
                        if (viewPager != null)
                            viewPager.invalidate();
                    }

                } else {
                    Log.e(tag, "onFinish: catagory is empty");
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception error, int requestId) {
                // The first four consecutive failures retry after 5 seconds. From the fifth on,
                // each retry waits 50 seconds, and retries continue until a fetch succeeds and
                // resets the counter.
                retryCount++;
                if (retryCount < 5) {
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCategories();
                        }
                    }, 5000L );
                } else {
                    ThreadUtils.runOnMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadCategories();
                        }
                    }, 50000L) ;
                }
            }

            @Override
            public void onProgress(String message, long current, long total, int requestId) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_diy, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView is already inflated here.
        searchText = (TextView) rootView.findViewById(R.id.etSearch);
        searchImage  = (ImageView)rootView.findViewById(R.id.mSearchImage);

        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFeatureFragment.show(tabType);
            }
        });
        viewPager = (ViewPager)rootView.findViewById(R.id.diyviewer) ;
        // The adapter survives view recreation, which keeps its constructor's setup to a single
        // run. It is re-bound to the new ViewPager each time.
        if (pagerAdapter == null)
            pagerAdapter = new DiyPagerAdapter(getChildFragmentManager()) ;
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                android.util.Log.e(tag, "1111");
            }

            @Override
            public void onPageSelected(int position) {
               // Marks the selected page visible when its fragment is still reachable. The
               // statistics below are reported whether or not the page object exists.
               SoftReference<Mydiyemoji> pageView = pageRefs.get(position);
                Mydiyemoji pageObj = pageView != null ? pageView.get() : null;
                if (pageObj != null) {
                    pageObj.setTabVisible(true);
                    pageObj.setUserVisibleHint(true);
                }
                // The bounds check guards against a selection event that arrives while categories
                // is being rebuilt to a shorter list.
                if (categories != null && position < categories.size()) {
                    String label = "模板";
                    Statistics.getInstance().reportDiyAction(categories.get(position), label);
                    Statistics.getInstance().reportActionCount(categories.get(position), "TabBar" + templateLabel );
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                android.util.Log.e(tag, "2222");
            }
        });
        PagerSlidingTabStrip pagerTabs = (PagerSlidingTabStrip)rootView.findViewById(R.id.diy_pst_tabs) ;

       // Failures from the tab strip binding are printed and ignored, and the reselect listener is
       // still installed.
       try {
           pagerTabs.setViewPager(viewPager) ;
       } catch (Exception e){
           e.printStackTrace();
       }

       pagerTabs.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
           @Override
           public void onTabReselected(int index) {
               // Reselecting the current tab reloads that page from scratch. The template's items
               // are cleared and its page index is reset to 0 before the forced load, so loading
               // starts again from the first page.
               SoftReference<Mydiyemoji> pageView = pageRefs.get(index);
               if (pageView != null) {
                   Mydiyemoji pagerObj = pageView.get() ;
                   if (pagerObj != null) {
                       pagerObj.refreshTemplate(); //scroll to the top
                       pagerObj.getTemplate().clearItems();
                       pagerObj.getTemplate().page = 0;
                       pagerObj.getTemplate().loadPage(true);
                   }
               }
           }
       });
        setupFloatButton();
    }

    public void setupFloatButton() {
        floatButton = (FloatingActionButton)rootView.findViewById(R.id.floatwidget_id);
        // The button starts hidden. Its click opens OneKeyHeadFragment and reports the action.
        floatButton.setVisibility(View.GONE);
        floatButton.bringToFront();
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneKeyHeadFragment.show();
                Statistics.getInstance().reportActionCount("批量生成DIY制图", "Explore");
            }
        });

    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Categories are reloaded on every resume, so tabs added on the server show up when the
        // user comes back.
        loadCategories();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        // Set before any activity result can arrive. Case 1 of onActivityResult reads the camera
        // photo from this file.
        photoPath = Environment.getExternalStorageDirectory() + File.separator + "photo.jpeg";
        super.onAttach(context);
        if (context instanceof DiyCallbacks) {
            callbacks = (DiyCallbacks)context;
        }

    }
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private String photoPath;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 takes the camera photo at photoPath. Request 2 takes a gallery pick. Request
        // 203 is where the crop started in cropImage reports back, and resultCode 204 signals a
        // crop error.
        switch (requestCode) {
            case 1:
                // Any result except a cancel is treated as a captured photo and sent to the
                // cropper.
                if (resultCode != Activity.RESULT_CANCELED) {
                    Log.d("caoxiba", "camera");
                    cropImage(Uri.fromFile(new File(photoPath)));
                }
                break;

            case 2:
                Log.d("caoxiba", "data");

                // The file path is read from the media DATA column. When the query throws or
                // returns a null path, the URI's own path is used instead.
                if(data != null){
                    String path="";
                    Cursor cursor = null;
                    try{
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // Get the cursor
                        cursor = MainActivity.getInstance().getContentResolver().query(data.getData(),
                                filePathColumn, null, null, null);
                        // Move to first row

                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            path = cursor.getString(columnIndex);

                        }
                        cursor.close();
                        if (path == null) {
                            path = data.getData().getPath();
                        }
                    }catch(Exception e){
                        if (cursor != null)
                            cursor.close();
                        path = data.getData().getPath();
                    }
                    Log.d("caoxiba", path);

                    // GIFs skip cropping so their animation is kept. If the GIF cannot be decoded,
                    // a bitmap scaled with the value 300 stands in, and its intrinsic size becomes
                    // the item size.
                    if(FileUtils.getFileExtension(path).equals("gif")){
                        Drawable image = null;
                        try {
                            pl.droidsonroids.gif.GifDrawable gifFromPath = new pl.droidsonroids.gif.GifDrawable( path, "gif");
                            image = gifFromPath;
                        } catch (Exception e) {
                            e.printStackTrace();
                            image = MyImageManage.getInstance().loadScaledBitmapDrawable( path, 300);
                        }
                        int  height = image.getIntrinsicHeight() ;
                        int width = image.getIntrinsicWidth() ;
                        MyEmojiItem emojiInfo = new MyEmojiItem() ;

                        emojiInfo.hqSize = new MySize() ;
                        emojiInfo.fileExt = "jpg" ;
                        emojiInfo.hqSize.height = height ;
                        emojiInfo.hqSize.width = width ;
                        emojiInfo.mdImageUrl = path;
                        emojiInfo.hqImageUrl = emojiInfo.mdImageUrl;
                        ArrayList<String > texts = AppSettings.getInstance().getHotExpressionList();
                        MyEmojiEditorActivity.start(MainActivity.getInstance(), emojiInfo, "制作Tab", texts);

                    }else{
                        // Images other than GIFs go through the cropper, and the crop result
                        // returns as request 203.
                        cropImage(data.getData());
                    }

                }
                break;
            case 203:
                if(data != null) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);

                    if (resultCode == Activity.RESULT_OK) {
                        loadCroppedBitmap(result.getUri());
                    }
                    else if (resultCode == 204) {
                        Toast.makeText(getContext(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
    /**
     * The crop uses a fixed aspect ratio and PNG output. Starting it with this fragment sends the
     * result to this fragment's onActivityResult rather than the activity's.
     */
    private void cropImage(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .start(getContext(), this);
    }
    /**
     * A bitmap that cannot be decoded stays null and is still passed on. openEditorFor then throws
     * inside its own try, so the editor is not opened and the error is only printed.
     */
    private void loadCroppedBitmap(Uri resultUri) {
        if(resultUri != null){
            Bitmap resultBitmap = null;
            try {
                resultBitmap = MediaStore.Images.Media.getBitmap(this.getContext().getContentResolver(), resultUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            openEditorFor(resultBitmap, resultUri);


        }
        else{
            Toast.makeText(this.getContext(), "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The item's size comes from the decoded bitmap and its image URLs from the crop URI's path.
     * Any exception, including one from a null bitmap or URI, stops before the editor starts.
     */
    private void openEditorFor(Bitmap imgBmp, Uri imgUri) {
        try {
            int height = imgBmp.getHeight() ;
            int width = imgBmp.getWidth() ;
            MyEmojiItem emojiInfo = new MyEmojiItem() ;

            emojiInfo.hqSize = new MySize() ;
            emojiInfo.fileExt = "jpg" ;
            emojiInfo.hqSize.height = height ;
            emojiInfo.hqSize.width = width ;
            emojiInfo.mdImageUrl = imgUri.getPath() ;
            emojiInfo.hqImageUrl = emojiInfo.mdImageUrl;
            ArrayList<String> texts = AppSettings.getInstance().getHotExpressionList();
            MyEmojiEditorActivity.start(MainActivity.getInstance(), emojiInfo, "制作Tab", texts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A state adapter, so pages that scroll out of range can be destroyed and later rebuilt
     * through getItem. This is one reason pageRefs may hold stale or cleared entries.
     */
    private class DiyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Needs an attached activity for the default labels. loadCategories may seed the list from
         * the cache; if it is still empty, the three defaults are added so the first category used
         * below always exists.
         */
        public DiyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            loadCategories();
            if (categories.size() < 1) {
                categories.add(getActivity().getResources().getString(R.string.default_cata_feature));
                categories.add(getActivity().getResources().getString(R.string.default_cata_hot));
                categories.add(getActivity().getResources().getString(R.string.default_cata_new));
            }
            MobclickAgent.onPageStart("DIY_" + categories.get(0));
            Mydiyemoji.currentTab = categories.get(0) ;
        }

        @Override
        public Fragment getItem(int position) {
            Mydiyemoji  fragment = null ;
            // Out-of-range positions return null. Each built page replaces the earlier soft
            // reference for its position. The current page gets its visible hint here, because
            // onPageSelected does not fire for the page shown first.
            if (position >= 0 && position < categories.size()) {
                fragment = Mydiyemoji.newInstance(categories.get(position), position, false) ;

                SoftReference<Mydiyemoji> sf1= new SoftReference<Mydiyemoji>(fragment);
                pageRefs.put(position, sf1);
                if (viewPager.getCurrentItem() == position) {
                    fragment.setUserVisibleHint(true);
                }
            }
            return fragment ;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= 0 && position < categories.size())
                return categories.get(position);
            else
                return "";

        }

        @Override
        public int getCount() {
            return categories.size() ;
        }
    }
}
