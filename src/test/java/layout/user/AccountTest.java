package layout.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.eTYGender;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.sellelix.snapemoji.utils.WeiboTokenStore;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import layout.comment.CommentDialog;
import layout.setting.MySettingFragment;
import layout.setting.ServiceAgreeFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    MainActivity main;

    @Before
    public void start() {
        main = AppHarness.start();
    }

    /**
     * The first fragment of that class on the main screen's manager, or null.
     */
    <T extends Fragment> T shown(Class<T> type) {
        AppHarness.idle();
        main.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    TextView nick() {
        return (TextView) main.findViewById(R.id.tab_me_fragment).findViewById(R.id.userNick_id);
    }

    void waitForNick(final String nick) {
        AppHarness.waitFor("the nickname " + nick, new Callable<Boolean>() {
            public Boolean call() {
                return nick.equals(nick().getText().toString());
            }
        });
    }

    /**
     * From the 我 tab as a guest: the avatar opens the sign-in page; QQ signs in.
     */
    void signInWithQq() {
        main.findViewById(R.id.bottom_tab_me).performClick();
        AppHarness.idle();
        assertEquals("点击登录", nick().getText().toString());
        main.findViewById(R.id.tab_me_fragment).findViewById(R.id.userPic_id).performClick();
        assertNotNull(shown(RegisterLoginFragment.class));
        main.findViewById(R.id.qqImageView).performClick();
        AppHarness.waitFor("the QQ sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return !DataLayer.getInstance().isAnonymous() && shown(RegisterLoginFragment.class) == null;
            }
        });
        waitForNick(DataLayer.getInstance().getUserInfo().nickName);
    }

    @Test
    public void qqSignInFromTheMeTabReachesTheServerAndClosesThePage() {
        signInWithQq();
        assertEquals("QQ stand-in user", nick().getText().toString());
        assertEquals(EmojiAppWidgetService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());

        main.findViewById(R.id.tab_me_fragment).findViewById(R.id.userPic_id).performClick();
        final UserInfoFragment profile = shown(UserInfoFragment.class);
        AppHarness.waitFor("the profile", new Callable<Boolean>() {
            public Boolean call() {
                return "QQ stand-in user".equals(profile.nickView.getText().toString());
            }
        });
        assertEquals("男", profile.genderView.getText().toString());
    }

    @Test
    public void weiboSignInKeepsItsTokenClosesThePageAndRunsTheCallback() {
        final boolean[] called = {false};
        RegisterLoginFragment.showFragment(new CommentDialog.ActionCallback() {
            public void onAction() {
                called[0] = true;
            }
        });
        assertNotNull(shown(RegisterLoginFragment.class));
        main.findViewById(R.id.weiboImageView).performClick();
        AppHarness.waitFor("the callback", new Callable<Boolean>() {
            public Boolean call() {
                return called[0];
            }
        });
        assertNull(shown(RegisterLoginFragment.class));
        assertEquals("Weibo stand-in user", DataLayer.getInstance().getUserInfo().nickName);
        String token = SsoHandler.authorizations.get(SsoHandler.authorizations.size() - 1).getString("access_token");
        assertEquals(token, WeiboTokenStore.readAccessToken(main).getToken());
        assertTrue(WeiboTokenStore.readAccessToken(main).isSessionValid());
    }

    @Test
    public void weChatOnlySendsItsRequestAndTheAgreementLinkOpens() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(main.getPackageManager()).installPackage(weChat);
        RegisterLoginFragment.showFragment(null);
        assertNotNull(shown(RegisterLoginFragment.class));
        int sent = WXAPIFactory.sentRequests.size();

        main.findViewById(R.id.wechatImageView).performClick();
        AppHarness.idle();
        SendAuth.Req req = (SendAuth.Req) WXAPIFactory.sentRequests.get(sent);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("true", AppSettings.getInstance().getConfigValue("appwidget_stop"));
        assertTrue(DataLayer.getInstance().isAnonymous());
        assertNotNull(shown(RegisterLoginFragment.class));

        TextView service = (TextView) main.findViewById(R.id.service_content);
        Spanned text = (Spanned) service.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《服务协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(service);
        assertNotNull(shown(ServiceAgreeFragment.class));
    }

    /**
     * Opens the editor from the profile page, types the name and confirms.
     */
    void editNickname(final String name) {
        final UserInfoFragment profile = shown(UserInfoFragment.class);
        main.findViewById(R.id.userNick_ly).performClick();
        assertNotNull(shown(Uf_Edit_Fragment.class));
        ((EditText) main.findViewById(R.id.ufEdit_text)).setText(name);
        main.findViewById(R.id.ufEdit_confirm).performClick();
        waitForNick(name);
        AppHarness.waitFor("the profile's name", new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(profile.nickView.getText().toString());
            }
        });
        assertNull(shown(Uf_Edit_Fragment.class));
    }

    void logoutFromTheSettings() {
        main.findViewById(R.id.tab_me_fragment).findViewById(R.id.setting_button_id).performClick();
        assertNotNull(shown(MySettingFragment.class));
        main.findViewById(R.id.setting_login).performClick();
        waitForNick("点击登录");
    }

    /**
     * The server ignores an empty name, so the app shows an empty name that the next sign-in
     * replaces with the last one the server took.
     */
    @Test
    public void aNewNicknameAndGenderReachTheServerAndAnEmptyNameStaysLocal() {
        signInWithQq();
        String before = nick().getText().toString();
        main.findViewById(R.id.tab_me_fragment).findViewById(R.id.userPic_id).performClick();
        final UserInfoFragment profile = shown(UserInfoFragment.class);
        editNickname("新名字");
        editNickname("");
        main.findViewById(R.id.userGender_ly).performClick();
        assertNotNull(shown(Uf_Edit_Fragment.class));
        main.findViewById(R.id.RadioLayout_f).performClick();
        AppHarness.waitFor("the new gender", new Callable<Boolean>() {
            public Boolean call() {
                return "女".equals(profile.genderView.getText().toString());
            }
        });

        main.onBackPressed();
        logoutFromTheSettings();
        signInWithQq();
        assertEquals("新名字", nick().getText().toString());
        assertEquals(eTYGender.Female, DataLayer.getInstance().getUserInfo().gender);

        // Puts the shared stand-in account back as other tests expect it (the editor keeps 12
        // characters of a name).
        TYUserPublicInfo info = DataLayer.getInstance().getUserInfo();
        info.nickName = before;
        info.gender = eTYGender.Male;
        final List<Boolean> restored = new ArrayList<>();
        DataLayer.getInstance().updateUserPublicInfo(info, new DataLayer.LoadCallback<Boolean>() {
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int n) {
            }

            public void onFinish(Boolean result, int n) {
                restored.add(result);
            }

            public void onProgress(String message, long progress, long total, int n) {
            }
        });
        AppHarness.waitFor("the restored name", new Callable<Boolean>() {
            public Boolean call() {
                return !restored.isEmpty();
            }
        });
    }

    @Test
    public void aCroppedAvatarIsUploadedToTheServerAndKeptInTheProfile() throws Exception {
        signInWithQq();
        main.findViewById(R.id.tab_me_fragment).findViewById(R.id.userPic_id).performClick();
        assertNotNull(shown(UserInfoFragment.class));
        main.findViewById(R.id.userPic_ly).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.picture_Gallery).performClick();

        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), cropped);

        AppHarness.waitFor("the saved avatar", new Callable<Boolean>() {
            public Boolean call() {
                String url = DataLayer.getInstance().getUserInfo().userImageUrl;
                return url != null && url.contains("/files/up/");
            }
        });
        String url = DataLayer.getInstance().getUserInfo().userImageUrl;
        byte[] sent = Files.readAllBytes(new File(((Uri) cropped.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT_URI")).getPath()).toPath());
        InputStream in = new URL(url).openStream();
        byte[] kept = in.readAllBytes();
        in.close();
        assertArrayEquals(sent, kept);
    }

    @Test
    public void logoutFromTheSettingsMakesTheMeTabAGuestAgain() {
        signInWithQq();
        logoutFromTheSettings();
        assertTrue(DataLayer.getInstance().isAnonymous());
        assertNull(DataLayer.getInstance().getUserInfo());
        assertNull(shown(MySettingFragment.class));
    }
}
