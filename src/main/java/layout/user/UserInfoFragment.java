/*
 * Shows the signed-in user's avatar, nickname, gender and signature in a full-screen page, and
 * lets each row open an editor or an avatar picker. Text and gender rows open Uf_Edit_Fragment,
 * whose result comes back as a local broadcast. A receiver registered in onCreateView and removed
 * in onDestroyView catches it. Nickname and gender results are written into userInfo and saved
 * through DataLayer, which refreshes the views on success. The avatar flow runs the camera or
 * gallery, then the CropImage activity, shows the cropped bitmap, and gets upload credentials from
 * DataLayer keyed by the file's hash. It then uploads with Qiniu's UploadManager and saves the new
 * image URL.
 */
package layout.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.eTYGender;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.CircularImage;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.http.ResponseInfo;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;

import org.json.JSONObject;

public class UserInfoFragment extends Fragment {
    /**
     * Recorded before onCreateView hides the bottom bar, and given back to MainActivity in
     * onDetach.
     */
    boolean wasBottomBarVisible = false;
    /**
     * The profile object shared by the views, the broadcast receiver and the save and upload
     * callbacks; edits change it in place before saving.
     */
    public TYUserPublicInfo userInfo;
    // user picture source
    private Uri cropOutputUri;
    /**
     * Fixed path under external storage where the camera is asked to write its photo; set in
     * onAttach.
     */
    private String cameraOutputPath;
    // 七牛上传权限token
    String uploadToken = "";
    // 七牛存储路径
    String uploadKey = "";
    //七牛上传管理类
    private UploadManager uploadManager;
    public CircularImage avatarView;
    public TextView nickView;
    public TextView genderView;
    public TextView signatureView;
    private RelativeLayout avatarLayout;
    private RelativeLayout nickLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout signatureLayout;
    /**
     * Kept so onDestroyView can unregister the listener and clear it.
     */
    BroadcastReceiver receiver;

    /**
     * Collects the four clickable rows in a new list so bindViews can attach one shared listener;
     * onItemClick tells them apart by view id.
     */
    public List<RelativeLayout> getLayouts() {
        List<RelativeLayout> lists = new ArrayList<>();
        lists.add(avatarLayout);
        lists.add(nickLayout);
        lists.add(genderLayout);
        lists.add(signatureLayout);
        return lists;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the options menu, so this page's toolbar shows no actions.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // set full screen
        MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The bar's current visibility is saved before hiding it, for onDetach to restore.
        wasBottomBarVisible = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);

        View view = inflater.inflate(R.layout.userinfo_fragment, container, false);

        setHasOptionsMenu(true);
        uploadManager = new UploadManager();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.userinfo_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // userInfo is read before refreshViews, which reads it on a background thread.
        userInfo = DataLayer.getInstance().getUserInfo();
        bindViews(view);
        refreshViews();

        // Registering here pairs with the unregister in onDestroyView, so the receiver lives as
        // long as the view.
        registerUpdateReceiver();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The null check and reset keep a second call from unregistering twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    public void bindViews(View view) {
        avatarView = (CircularImage) view.findViewById(R.id.userPic_id);
        nickView = (TextView) view.findViewById(R.id.userNick_id);
        genderView = (TextView) view.findViewById(R.id.userGender_id);
        signatureView = (TextView) view.findViewById(R.id.userSignature_id);
        avatarLayout = (RelativeLayout) view.findViewById(R.id.userPic_ly);
        nickLayout = (RelativeLayout) view.findViewById(R.id.userNick_ly);
        genderLayout = (RelativeLayout) view.findViewById(R.id.userGender_ly);
        signatureLayout = (RelativeLayout) view.findViewById(R.id.userSignature_ly);

        for (RelativeLayout r : getLayouts()) {
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
        }

    }

    /**
     * Each editor gets the row's label as its title (the row layout's first child, cast to
     * TextView) and the text currently shown as its starting value. The event name selects the
     * editor's mode and is the action it broadcasts back. For gender, the starting value is the
     * displayed label, which the editor compares to choose the preselected option.
     */
    public void onItemClick(View view) {
        switch (view.getId()) {
            case R.id.userPic_ly:
                showPictureDialog(MainActivity.getInstance());        // to choose picture from different source
                break;
            case R.id.userNick_ly:
                Uf_Edit_Fragment.show(((TextView) nickLayout.getChildAt(0)).getText().toString(),
                        nickView.getText().toString(),
                        "UPDATENK_CONFIRM_EVENT");
                break;
            case R.id.userGender_ly:
                Uf_Edit_Fragment.show(((TextView) genderLayout.getChildAt(0)).getText().toString(),
                        genderView.getText().toString(),
                        "UPDATEGD_CONFIRM_EVENT");

                break;
            case R.id.userSignature_ly:
                Uf_Edit_Fragment.show(((TextView) signatureLayout.getChildAt(0)).getText().toString(),
                        signatureView.getText().toString(),
                        "UPDATESN_CONFIRM_EVENT");
                break;
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the bottom bar as recorded in onCreateView; full-screen is cleared only when
        // MyItemDetailFragment.isNotDiyCustomTop() returns true, otherwise the flag stays set.
        MainActivity.getInstance().setBottomBarVisible(wasBottomBarVisible);

        if (MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Adds a new instance over fragment_container with fades, on the back stack under a time-based
     * tag; does nothing when MainActivity has no instance.
     */
    public static void show() {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = new UserInfoFragment();
            String tag = "userinfo" + System.currentTimeMillis();
            manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }

    }

    /**
     * Each result arrives in the "result" extra set by Uf_Edit_Fragment.returnResult. Results are
     * dropped while userInfo is null. Nickname and gender results are written into userInfo and
     * then saved.
     */
    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter("UPDATENK_CONFIRM_EVENT");
        intentFilter.addAction("UPDATESN_CONFIRM_EVENT");
        intentFilter.addAction("UPDATEGD_CONFIRM_EVENT");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String result = intent.getExtras().getString("result");
                if (userInfo == null) {
                    return;
                }

                if (action.equals("UPDATENK_CONFIRM_EVENT")) {
                    userInfo.nickName = result;
                    saveUserInfo(userInfo);
                }
                if (action.equals("UPDATEGD_CONFIRM_EVENT")) {
                    // "m" maps to Male; any other value, such as "f", maps to Female.
                    if (result.equals("m")) {
                        userInfo.gender = eTYGender.Male;
                    } else{
                        userInfo.gender = eTYGender.Female;
                    }
                    saveUserInfo(userInfo);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Downloads the avatar on the IO pool because it is network work, then posts all view updates
     * to the main thread together. Nothing changes while userInfo is null. A gender that is
     * neither Male nor Female leaves the gender text as it was.
     */
    public void refreshViews() {
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                if (userInfo != null) {
                    final Bitmap bitmap = BitmapUtils.downloadBitmap(userInfo.userImageUrl);
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setImageBitmap(bitmap);
                            nickView.setText(userInfo.nickName);
                            if (userInfo.gender == eTYGender.Male) {
                                genderView.setText(R.string.userGenderMale);
                            } else if (userInfo.gender == eTYGender.Female) {
                                genderView.setText(R.string.userGenderFemale);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the whole object to the server. Only a true result has an effect: it broadcasts
     * UPDATEUS_CONFIRM_EVENT on the main thread, then reloads the views from userInfo,
     * re-downloading the avatar.
     */
    public void saveUserInfo(TYUserPublicInfo userPublicInfo) {
        DataLayer.getInstance().updateUserPublicInfo(userPublicInfo, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object result, int from) {
                handleResult((Boolean) result, from);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int from) {

            }

            @Override
            public void onProgress(String path, long progress, long cntToal, int from) {

            }

            public void handleResult(Boolean result, int from){
                if (result) {
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Intent recIntent = new Intent("UPDATEUS_CONFIRM_EVENT");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(recIntent);
                        }
                    });
                    refreshViews();
                }
            }
        });
    }

    //系统自带开启相册，照相机api
    public Dialog showPictureDialog(Activity activity) {

        // Tapping the dialog's outer container dismisses it. Each option dismisses first and then
        // starts the camera or gallery, which report to onActivityResult with request codes 1 and
        // 2.
        final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.view_optional_picture);
        dialog.findViewById(R.id.optional_picture_dialog_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // camera
        TextView camera_textView = (TextView) dialog.findViewById(R.id.picture_Camera);
        camera_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openCamera();
            }
        });
        // gallery
        TextView gallery_textView = (TextView) dialog.findViewById(R.id.picture_Gallery);
        gallery_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openGallery();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        // Both paths are set on attach, before any picker can run, and need
        // MainActivity.getInstance() to be non-null; the camera path is fixed, so each capture
        // overwrites the same file.
        cropOutputUri = Uri.fromFile(new File(MainActivity.getInstance().getCacheDir(), "cropImage.jpeg"));
        //获取相机保存图片的本地路径
        cameraOutputPath = Environment.getExternalStorageDirectory() + File.separator + "photo.jpeg";
        super.onAttach(context);
    }

    private void openCamera() {
        try {
            //照相
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //判断sd是否可用?
            if (FileUtils.isExternalStorageMounted()) {
                // Only when external storage is mounted is the camera told to write its photo to
                // cameraOutputPath.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraOutputPath)));
            }
            // Request code 1 routes the reply to the camera branch; an exception thrown while
            // starting the intent is printed and the tap has no effect.
            startActivityForResult(cameraIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openGallery() {

        Intent intentImage = new Intent();
        intentImage.setType("image/*");
        intentImage.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentImage, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1://相机返回照片的回调
                // Any result other than 0 (RESULT_CANCELED) crops the file at cameraOutputPath,
                // because the photo was asked to be written there rather than returned in data.
                if (resultCode != 0) {
                    Log.d("caoxiba", "camera");
                    Uri cameraOutputUri = Uri.fromFile(new File(cameraOutputPath));
                    startCrop(cameraOutputUri);
                }

                break;
            case 2://相册返回照片的回调
                Log.d("caoxiba", "data");
                // The gallery Uri comes back in data; if there is none, nothing happens.
                if (data != null) {
                    startCrop(data.getData());
                }
                break;


            // Code 203 is handled as the cropper's reply. -1 (RESULT_OK) passes the cropped Uri
            // on, 204 shows the crop error, and other codes are ignored.
            case 203:
                if (data != null) {

                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == -1) {
                        Uri krop_uri = result.getUri();
                        handleCropResult(krop_uri);
                    } else if (resultCode == 204) {
                        Toast.makeText(getContext(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }


    /**
     * Opens the cropper with guidelines, a fixed aspect ratio and PNG output; start(context, this)
     * routes its reply to this fragment's onActivityResult.
     */
    private void startCrop(Uri data) {
        CropImage.activity(data)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG).start(getContext(), this);
    }

    /**
     * A null Uri only shows a toast. Otherwise the bitmap is decoded from the Uri; if decoding
     * throws, showAndUpload still runs with a null bitmap, so the upload goes ahead either way.
     */
    private void handleCropResult(Uri krop_uri) {
        // load the image to device
        if (krop_uri != null) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), krop_uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showAndUpload(bitmap, krop_uri);
        } else {
            Toast.makeText(getContext(), "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        }
    }

    // 根据返回数据生成bitmap图片，进行显示并上传到七牛服务器
    private void showAndUpload(Bitmap bitmap, Uri uri) {
        try {
            // The preview is set before the upload starts, so the crop shows immediately whatever
            // the upload's outcome.
            avatarView.setImageBitmap(bitmap);
            uploadAvatar(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 上传头像 参数 头像路径
    String uploadedPath, imageUrl;

    /**
     * Runs on a new thread because it reads and hashes the whole file. The hash, with the "jpg"
     * extension, is sent to getUploadInfo, which answers with a CacheRecord holding the storage
     * key, token and URL. If hashing throws, the initial value is sent instead.
     */
    private void uploadAvatar(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadedPath = uri.getPath();
                byte[] bytes = FileUtils.readBytes(uploadedPath, 0, -1);
                String hashbasestr = "";
                try {
                    hashbasestr = HashUtils.hashBytes(bytes);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                DataLayer.getInstance().getUploadInfo(hashbasestr, "jpg", new DataLayer.LoadCallback() {
                    @Override
                    public void onFinish(Object result, int from) {
                        handleUploadInfo((DataLayer.CacheRecord) result, from);
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int from) {
                        Toast.makeText(getContext(), "失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(String path, long progress, long cntToal, int from) {

                    }

                    // A null record means no upload happens and no message is shown.
                    public void handleUploadInfo(DataLayer.CacheRecord record, int from) {
                        if (record != null) {
                            uploadKey = record.path;       // 获取七牛文件路径
                            uploadToken = record.key;      // 获取七牛上传权限
                            // The URL is kept now but written into userInfo only after the upload
                            // succeeds.
                            imageUrl = record.label;
                            Log.d("qiniu", record.label);
                            UploadManager uploadManager = new UploadManager();
                            uploadManager.put(uploadedPath, uploadKey, uploadToken, new UpCompletionHandler() {
                                @Override
                                public void complete(String s, ResponseInfo r, JSONObject jsonObject) {
                                    Log.i("qiniu", s + ",\r\n " + r + ",\r\n " + jsonObject);
                                    // Only a non-null JSON response counts as success. The new URL
                                    // then goes into userInfo, and saveUserInfo pushes it to the
                                    // server and refreshes the views.
                                    if (jsonObject != null) {
                                        userInfo.userImageUrl = imageUrl;
                                        saveUserInfo(userInfo);
                                    }
                                }
                            }, null);
                        }

                    }
                });
            }
        }).start();

    }


}
