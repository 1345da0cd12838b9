/*
 * Drives the share sheet of a feed post through the running app and checks what each share target
 * receives. openSheet starts the app once per test instance, or presses back to close the sheet
 * already open. It then finds the first post with or without a video, scrolls its row into view
 * and taps its share button; share and tap press a target by its title. Each test notes the size
 * of a target's recorded-request list before sharing and reads the entry at that index, so entries
 * from earlier shares are ignored. The expected page address is built from the harness server's
 * port and the post's resId.
 */
package layout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiFeatureItemView;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import layout.common.MyImageAboveTextButton;
import layout.feature.FeatureShareDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The share sheet of a feed post (FeatureShareDetailFragment): each target gets the post's share
 * page, which the server makes on request.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureShareSheetTest {

    /**
     * Set by the first openSheet call; later calls reuse it and press back to close the previous
     * sheet instead of starting again.
     */
    MainActivity main;
    /**
     * The post whose sheet openSheet opened last; tests compare share URLs against its resId or
     * its media.
     */
    MyEmojiFeatureItem post;

    /**
     * Starts the app (or closes the sheet open before) and taps the share button of the first post
     * in the feed (精选) that has a video or not, which opens the post's share sheet.
     */
    View openSheet(boolean video) {
        if (main == null) {
            main = AppHarness.start();
        } else {
            main.onBackPressed();
            AppHarness.idle();
        }
        final MyFeatureList feed = MyFeature.getCurrent().getFeatureList();
        AppHarness.waitFor("the feed", () -> feed.source.count() > 0);
        int index = 0;
        // Stops at the first post whose hasVideo equals the requested flag, so the loaded page
        // must hold such a post.
        while (feed.source.getItem(index).hasVideo != video) {
            index++;
        }
        post = feed.source.getItem(index);
        // The reminder row after the newest posts takes one adapter position.
        int reminder = feed.source.reminderPosition();
        // Turns a source index into an adapter position, where posts at or after the reminder
        // shift down by one. With the reminder at 12, index 13 gives position 14 and index 5 stays
        // 5; a reminder of 0 means no shift.
        final int position = reminder > 0 && index >= reminder ? index + 1 : index;
        feed.recyclerView.scrollToPosition(position);
        // The holder exists only once the row is laid out after the scroll, so the lookup is
        // repeated until it succeeds.
        AppHarness.waitFor("the post's row", () -> feed.recyclerView.findViewHolderForAdapterPosition(position) != null);
        MyEmojiFeatureItemView row = ((MyFeatureList.ItemHolder) feed.recyclerView.findViewHolderForAdapterPosition(position)).getItemView();
        row.findViewById(R.id.share_more_image_id).performClick();
        final AtomicReference<View> sheet = new AtomicReference<>();
        // Polls the fragment list until a share-sheet fragment with a view is present, keeping the
        // last such view found.
        AppHarness.waitFor("the share sheet", () -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FeatureShareDetailFragment) {
                    sheet.set(fragment.getView());
                }
            }
            return sheet.get() != null;
        });
        return sheet.get();
    }

    /**
     * Taps the target with that title; the first share of a run shows the floating widget's guide
     * first, which is closed before tapping again.
     */
    static void share(View sheet, String title) {
        tap(sheet, title);
        android.app.AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is kept even after it is dismissed, hence the isShowing check; the
        // second tap is needed because the guide took the first one.
        if (guide != null && guide.isShowing()) {
            guide.dismiss();
            tap(sheet, title);
        }
    }

    static void tap(View sheet, String title) {
        RecyclerView buttons = sheet.findViewById(R.id.feature_share_detail_id);
        // Only attached children are searched, so the target's button must be laid out in the
        // sheet's list; an unknown title fails the test.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            MyImageAboveTextButton button = (MyImageAboveTextButton) buttons.getChildAt(i);
            if (title.equals(button.textView.getText().toString())) {
                button.performClick();
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError(title + " is not among the share targets");
    }

    String sharePage(String resId) {
        // The share page the app is expected to hand out: the harness server's port, then /share/
        // and the post's resId.
        return "http://localhost:" + AppHarness.server().port() + "/share/" + resId;
    }

    @Test
    public void weChatGetsThePostsSharePage() {
        View sheet = openSheet(false);
        // Count before sharing; the request this share adds is the one at this index.
        final int sent = WXAPIFactory.sentRequests.size();

        share(sheet, "微信");
        AppHarness.waitFor("the WeChat share", () -> WXAPIFactory.sentRequests.size() > sent);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(sent);
        // scene 0 is the chat target, while the moments share below expects scene 1.
        assertEquals(0, req.scene);
        assertEquals(sharePage(post.resId), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    /** With the server out of reach, the share page's progress closes and the share is said to have failed. */
    @Test
    public void aSharePageThatCannotBeMadeShowsTheFailure() throws Exception {
        View sheet = openSheet(false);
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the app's server address at that closed port, so making the share page fails.
        AppSettings.getInstance().setConfig(AppSettings.SERVER_URL_KEY, "http://localhost:" + closedPort + "/");
        share(sheet, "微信");
        AppHarness.waitFor("the failure toast", () -> main.getString(R.string.msg_sharefail).equals(ShadowToast.getTextOfLatestToast()));
        // The progress fragment is found by its tag; null means it was removed after the failure.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("正在生成页面..."));
    }

    @Test
    public void momentsQqAndQzoneGetTheSharePageAndAVideoPostItsClip() {
        View sheet = openSheet(false);
        final int wechat = WXAPIFactory.sentRequests.size();
        final int qq = Tencent.qqShares.size();
        final int qzone = QzoneShare.qzoneShares.size();

        share(sheet, "朋友圈");
        AppHarness.waitFor("the moments share", () -> WXAPIFactory.sentRequests.size() > wechat);
        SendMessageToWX.Req moment = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(wechat);
        assertEquals(1, moment.scene);
        assertEquals(sharePage(post.resId), ((WXWebpageObject) moment.message.mediaObject).webpageUrl);

        share(sheet, "QQ");
        AppHarness.waitFor("the QQ share", () -> Tencent.qqShares.size() > qq);
        assertEquals(sharePage(post.resId), Tencent.qqShares.get(qq).getString("targetUrl"));

        share(sheet, "QQ空间");
        AppHarness.waitFor("the Qzone share", () -> QzoneShare.qzoneShares.size() > qzone);
        assertEquals(sharePage(post.resId), QzoneShare.qzoneShares.get(qzone).getString("targetUrl"));

        // This second openSheet presses back to close the first sheet, then opens the first video
        // post's sheet and updates post.
        View video = openSheet(true);
        final int qq2 = Tencent.qqShares.size();
        share(video, "QQ");
        AppHarness.waitFor("the video's QQ share", () -> Tencent.qqShares.size() > qq2);
        Bundle clip = Tencent.qqShares.get(qq2);
        // For a video post, QQ gets the clip's own address, the first large media's resourcUrl,
        // instead of the share page.
        assertEquals(post.mediaLargeList.get(0).resourcUrl, clip.getString("targetUrl"));
        assertTrue(clip.getString("targetUrl").endsWith(".mp4"));
    }
}
