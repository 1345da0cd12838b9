package layout.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Recommending the app (ShareFriendsFragment): each button sends its recommendation and closes
 * the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFriendsTest {

    static View openPanel(MainActivity main) {
        ShareFriendsFragment.show();
        AppHarness.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShareFriendsFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no recommend panel");
    }

    static boolean panelShown(MainActivity main) {
        AppHarness.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShareFriendsFragment) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void weChatGetsTheTextAndTheQrPictureAndQqTheDownloadPage() {
        MainActivity main = AppHarness.start();
        int sent = WXAPIFactory.sentRequests.size();
        int qq = Tencent.qqShares.size();

        openPanel(main).findViewById(R.id.wechatsharefriendsButton).performClick();
        assertFalse(panelShown(main));
        SendMessageToWX.Req text = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(sent);
        assertEquals(0, text.scene);
        assertEquals(AppSettings.getInstance().getRecommendText(), ((WXTextObject) text.message.mediaObject).text);

        openPanel(main).findViewById(R.id.friendsButton).performClick();
        SendMessageToWX.Req picture = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(sent + 1);
        assertEquals(1, picture.scene);
        assertTrue(picture.message.mediaObject instanceof WXImageObject);

        openPanel(main).findViewById(R.id.qqsharefriendsButton).performClick();
        AppHarness.waitFor("the QQ share", () -> Tencent.qqShares.size() > qq);
        Bundle toQq = Tencent.qqShares.get(qq);
        assertEquals(AppSettings.getInstance().getDownloadUrl(), toQq.getString("targetUrl"));
        assertEquals(AppSettings.getInstance().getRecommendText(), toQq.getString("summary"));
    }
}
