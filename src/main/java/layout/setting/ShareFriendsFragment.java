/*
 * Shows a dismissible panel of three share buttons over the main activity's fragment container,
 * and removes it from the back stack after any button press or a touch on the surrounding text
 * area. One button sends the recommend text to WeChat, one sends a QR image loaded from assets to
 * WeChat, and one builds a QQ share from AppSettings values and reports the outcome through
 * toasts. The share actions read settings and the activity through singletons rather than fields.
 */
package layout.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.ShareManage;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareFriendsFragment extends Fragment implements View.OnTouchListener {

    ImageButton wechatButton;
    ImageButton qqButton;
    ImageButton friendsButton;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.setting_sharefriends, container, false);
        RelativeLayout buttonLayout = (RelativeLayout) view.findViewById(R.id.sharefriendsbuttons);
        TextView displayLayout = (TextView) view.findViewById(R.id.dispalysharefriends);

        view.bringToFront();

        wechatButton  = (ImageButton) buttonLayout.findViewById(R.id.wechatsharefriendsButton);
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText(v);
                // The share call starts first, then this panel's back-stack entry is popped, so
                // the panel closes whether or not the share goes on to succeed.
                getFragmentManager().popBackStack();
            }

        });

        qqButton = (ImageButton) buttonLayout.findViewById(R.id.qqsharefriendsButton);
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQq(v);
                getFragmentManager().popBackStack();
            }

        });

        friendsButton = (ImageButton) buttonLayout.findViewById(R.id.friendsButton);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQrCode(v);
                getFragmentManager().popBackStack();
            }

        });

        // Touching the surrounding area closes the panel
        displayLayout.setOnTouchListener(this);
        return view;
    }

    /**
     * Does nothing when no MainActivity instance exists. The tag appends the current milliseconds,
     * e.g. 12345 gives "sharefriend12345", and serves as both fragment tag and back-stack name, so
     * separate openings get separate entries unless they fall in the same millisecond.
     */
    public static void show() {
        MainActivity mainActiviy = MainActivity.getInstance();
        if (mainActiviy != null){
            FragmentManager fm = mainActiviy.getSupportFragmentManager();
            Fragment newFragment = new ShareFriendsFragment();
            Long currentTime = System.currentTimeMillis();
            String fragmentTag = "sharefriend" + currentTime.toString();
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.fragment_container, newFragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();
        }
    }



    void shareQrCode(View view) {
        // If the asset cannot be loaded and null comes back, nothing is shared and the user sees
        // no message.
        Bitmap bitmap = FileUtils.loadAssetBitmap(getContext(), "kaipi_qr.png");

        if (null != bitmap) {
            ShareManage.shareBitmapToWechat(bitmap, MainActivity.getInstance());
        }
    }

    void shareToQq(View view) {
        final ShareFriendsFragment.QqShareListener qqListener = new ShareFriendsFragment.QqShareListener();
        Bundle shareParams = new Bundle();
        // A new Tencent instance is created from the configured QQ app id on each share; request
        // type 1 and the four text fields all come from AppSettings.
        Tencent mTencent = Tencent.createInstance(AppSettings.getInstance().getQqAppId(), MainActivity.getInstance());
        shareParams.putInt("req_type", 1);
        shareParams.putString("title", AppSettings.getInstance().getShareTitle());
        shareParams.putString("summary",  AppSettings.getInstance().getRecommendText());
        shareParams.putString("targetUrl",  AppSettings.getInstance().getDownloadUrl());
        shareParams.putString("imageUrl",  AppSettings.getInstance().getQrCodeUrl());
        // The outcome arrives later through qqListener, whose callbacks only show a toast.
        mTencent.shareToQQ(MainActivity.getInstance(), shareParams, qqListener);
    }

    void shareText(View view) {
        ShareManage.shareTextToWechat(AppSettings.getInstance().getRecommendText(), getActivity());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press closes the panel, so a single touch gesture pops the back stack
        // once rather than for each move or up event.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            getFragmentManager().popBackStack();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    /**
     * Toasts are shown on the MainActivity instance, while their texts are resolved through the
     * enclosing fragment's getString.
     */
    private class QqShareListener implements IUiListener {
        @Override
        public void onCancel() {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.share_friends_cancel), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.share_friends_ok), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(MainActivity.getInstance(), getString(R.string.share_friends_failed), Toast.LENGTH_SHORT).show();
        }

    }
}
