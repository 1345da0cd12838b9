/*
 * Drives the emoji detail page inside the running main screen and checks what reaches share
 * targets, the server and other screens. start() runs before each test: it starts the app, grants
 * storage permission and reports a task with MainActivity on top. serverEmojis asks HttpManage for
 * the raw list so live counters can be read, while emoji goes through DataLayer as the app does;
 * find picks one item by resId. open adds a detail fragment directly with a Neighbours navigator,
 * and openFromTile reaches the page by tapping a tile twice. share and tap press a share button by
 * its title, and nextStarted collects the intent a share launched.
 */
package layout;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import layout.common.MyImageAboveTextButton;
import layout.floatwidget.MultiSelectFragment;
import layout.maker.MyEmojiEditorActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The emoji detail page (MyItemDetailFragment) on the server stand-in's emojis: its share
 * targets, favourite, neighbours, and the pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

    /**
     * Set before each test by start(); every helper that touches fragments, intents or strings
     * reads it.
     */
    MainActivity main;

    /**
     * The server's emojis with the use and favourite counts it has now.
     */
    static List<MyEmojiItem> serverEmojis() {
        // The callback answers later, so its result is handed back through this reference and
        // polled.
        final AtomicReference<MyHttpResList<MyEmojiItem>> page = new AtomicReference<>();
        // Asks for up to 50 items from offset 0, so serverEmoji finds only emojis within that
        // first page.
        HttpManage.getInstance().getNewList("", 0, 50, 0, new HttpManage.HttpCallback<MyHttpResList<MyEmojiItem>>() {
            public void onSuccess(MyHttpResList<MyEmojiItem> data) {
                page.set(data);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex) {
                // Treats any failure as a test error, reporting the status and the exception.
                throw new AssertionError(status + ": " + ex);
            }

            public void onProgress(String task, long totalSize, long completeSize) {
            }
        });
        // A new request is made on each call, so counts read after an action show the server's
        // current values.
        AppHarness.waitFor("the emoji list", () -> page.get() != null);
        return page.get().resList;
    }

    static MyEmojiItem serverEmoji(String resId) {
        return find(resId, serverEmojis());
    }

    /**
     * An emoji of the hot list as the app loads it (DataLayer), ready to show.
     */
    static MyEmojiItem emoji(String resId) {
        final AtomicReference<List<MyEmojiItem>> hot = new AtomicReference<>();
        // Each call loads the hot list afresh, so the item carries the fields and addresses the
        // app would show.
        DataLayer.getInstance().getHotEmojis(0, 50, false, "", new DataLayer.LoadCallback<List<MyEmojiItem>>() {
            public void onFinish(List<MyEmojiItem> items, int numOfFinished) {
                hot.set(items);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int numOfFinished) {
                throw new AssertionError(status + ": " + ex);
            }

            public void onProgress(String message, long progress, long total, int numOfFinished) {
            }
        });
        AppHarness.waitFor("the hot emojis", () -> hot.get() != null);
        return find(resId, hot.get());
    }

    /**
     * Linear match on resId; a missing id fails the test instead of returning null.
     */
    static MyEmojiItem find(String resId, List<MyEmojiItem> items) {
        for (MyEmojiItem item : items) {
            if (item.resId.equals(resId)) {
                return item;
            }
        }
        throw new AssertionError(resId + " is not on the server");
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager so the app sees it as installed;
        // only the name is set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void start() {
        main = AppHarness.start();
        // Granted up front so that saving and file shares are not held up by a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app's task, with MainActivity on top, as the system reports it (search reads it).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, MainActivity.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Opens the detail page of an emoji loaded from the server, with a navigator over the given
     * neighbours, once its picture shows.
     */
    MyItemDetailFragment open(String resId, final MyEmojiItem... list) {
        // The emoji comes from DataLayer so it carries what the page shows; "test" is passed as it
        // stands.
        final MyItemDetailFragment detail = MyItemDetailFragment.newInstance(emoji(resId), "test");
        // The Neighbours constructor also adds itself to navigators, so it stays reachable after
        // this method returns.
        detail.setNavigator(new Neighbours(list));
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, detail).addToBackStack("itemdetail").commit();
        // Runs the commit now, so the fragment's views exist before the wait reads gifImageView.
        main.getSupportFragmentManager().executePendingTransactions();
        AppHarness.waitFor("the emoji's picture", () -> detail.gifImageView.getDrawable() != null);
        return detail;
    }

    /**
     * Opens the detail page as a person does: on the 表情 tab a tap on the first emoji loads its
     * full picture, and a second tap opens the page.
     */
    MyItemDetailFragment openFromTile() {
        // Switching to the 表情 tab creates the explore list; the wait checks both that it exists
        // and that rows are laid out.
        main.findViewById(R.id.bottom_tab_emoji).performClick();
        AppHarness.waitFor("the newest emojis", () -> emoji_items_explore.currentInstance() != null
                && emoji_items_explore.currentInstance().getItemsList().recycler.getChildCount() > 0);
        final ImageView tile = emoji_items_explore.currentInstance().getItemsList().recycler.getChildAt(0)
                .findViewById(R.id.gifview);
        AppHarness.waitFor("the preview", () -> tile.getDrawable() != null);
        final Drawable preview = tile.getDrawable();
        tile.performClick();
        // The first tap swaps the preview for the full picture, and waiting for a different
        // drawable object tells the two apart; only then does the second tap open the page.
        AppHarness.waitFor("the full picture", () -> tile.getDrawable() != null && tile.getDrawable() != preview);
        tile.performClick();
        final AtomicReference<MyItemDetailFragment> detail = new AtomicReference<>();
        // Keeps the last detail fragment found and waits until its picture shows as well.
        AppHarness.waitFor("the detail page", () -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MyItemDetailFragment) {
                    detail.set((MyItemDetailFragment) fragment);
                }
            }
            return detail.get() != null && detail.get().gifImageView.getDrawable() != null;
        });
        return detail.get();
    }

    /**
     * The neighbours that an emoji list gives the detail page, kept here so the weak reference
     * holds.
     */
    static final List<Neighbours> navigators = new ArrayList<>();

    /**
     * Navigator over a fixed array matched by resId: next and previous are the neighbours in that
     * order, and null at either end or when the current emoji is not in the list.
     */
    static class Neighbours implements MyItemDetailFragment.ItemEnumerator {
        final List<MyEmojiItem> items;

        Neighbours(MyEmojiItem... items) {
            this.items = Arrays.asList(items);
            navigators.add(this);
        }

        /**
         * Index of the first item with the same resId, or -1. Ids are compared because open loads
         * the shown emoji separately, so it is a different object from the list's.
         */
        int at(MyEmojiItem current) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).resId.equals(current.resId)) {
                    return i;
                }
            }
            return -1;
        }

        public MyEmojiItem getNextItem(MyEmojiItem current) {
            int i = at(current);
            // With items [e04, e06], e04 gives e06, while e06 and an unknown emoji (-1) both give
            // null.
            return i >= 0 && i + 1 < items.size() ? items.get(i + 1) : null;
        }

        public MyEmojiItem getPrevItem(MyEmojiItem current) {
            int i = at(current);
            // i > 0 covers both the first item and the not-found case of -1.
            return i > 0 ? items.get(i - 1) : null;
        }

        public List<MyEmojiItem> getRelatedItems(MyEmojiItem current) {
            // Returns a copy, so changes to it leave the navigator's own list as it was.
            return new ArrayList<>(items);
        }
    }

    /**
     * Taps the share button with that title. The first share of a run shows the floating
     * widget's guide first; it is closed, and the button tapped again.
     */
    static void share(View page, String title) {
        tap(page, title);
        // The latest dialog is kept after dismissal, hence the isShowing check; the guide took the
        // first tap, so the button is tapped again.
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        if (guide != null && guide.isShowing()) {
            guide.dismiss();
            tap(page, title);
        }
    }

    static void tap(View page, String title) {
        // Only attached children of the share list are searched; a title that is not shown fails
        // the test.
        RecyclerView buttons = page.findViewById(R.id.shareView);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            MyImageAboveTextButton button = (MyImageAboveTextButton) buttons.getChildAt(i);
            // String.valueOf turns a null text into "null", so the comparison cannot throw.
            if (title.equals(String.valueOf(button.textView.getText()))) {
                button.performClick();
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError(title + " is not among the share buttons");
    }

    Intent nextStarted() {
        final AtomicReference<Intent> started = new AtomicReference<>();
        AppHarness.waitFor("an activity to start", () -> {
            // getNextStartedActivity removes the intent it returns, so each poll sees a later
            // start; the wait stops at the first one.
            started.set(shadowOf(main).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    static void assertGif(Uri uri) throws Exception {
        byte[] data = Files.readAllBytes(new File(uri.getPath()).toPath());
        // Checks only the four header bytes that begin every GIF file; the frames are not read.
        assertEquals("GIF8", new String(data, 0, 4, "US-ASCII"));
    }

    static byte[] download(String url) throws Exception {
        // Fetches the server's copy of a picture for a byte-for-byte comparison;
        // try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void weChatGetsTheEmojiFileAndTheServerCountsTheUse() throws Exception {
        // Makes the app see this package as installed, so the share goes out as an intent to it.
        install("com.tencent.mm");
        MyItemDetailFragment detail = openFromTile();
        // The first listed item is the one whose tile openFromTile tapped.
        final String resId = emoji_items_explore.currentInstance().getItemsList().items.get(0).resId;
        // Read before sharing, so the wait below can expect exactly one more use.
        final long uses = serverEmoji(resId).useCount;

        share(detail.getView(), "微信");
        Intent sent = nextStarted();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        // The stream extra is a file Uri whose path names the file written for the share.
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(download(emoji(resId).hqImageUrl), Files.readAllBytes(file.toPath()));
        // Polled, because the server's counter is read through new requests until it shows the
        // use.
        AppHarness.waitFor("the use on the server", () -> serverEmoji(resId).useCount == uses + 1);
    }

    /** An emoji with a WebP goes to WeChat as a GIF made from the WebP's frames: a square of its colour moving right. */
    @Test
    public void aWebpEmojiGoesToWeChatAsAGifOfItsFrames() throws Exception {
        install("com.tencent.mm");
        MyItemDetailFragment detail = open("e13");
        share(detail.getView(), "微信");
        Intent sent = nextStarted();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
        // true makes the reader scan the whole stream to count the frames.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = reader.read(i);
            // In frame i the square's left edge is at 20 + 40·i: pixels at +10 and +70 must have
            // the colour, and the one at +90 must not. For frame 1 that is x 70 and 130 coloured
            // and 150 not; the mask drops the alpha byte.
            assertEquals(0xFFA000, frame.getRGB(20 + 40 * i + 10, 100) & 0xFFFFFF);
            assertEquals(0xFFA000, frame.getRGB(20 + 40 * i + 70, 100) & 0xFFFFFF);
            assertFalse((frame.getRGB(20 + 40 * i + 90, 100) & 0xFFFFFF) == 0xFFA000);
        }
    }

    /** A GIF shared to Weibo from the detail page is posted, the same bytes, to the upload address of the settings. */
    @Test
    public void aGifSharedToWeiboReachesTheUpload() throws Exception {
        MyItemDetailFragment detail = open("e01");
        // Uploads counted before the share; the new upload is at this index.
        int posts = AppHarness.server().weiboPictures().size();
        share(detail.getView(), "新浪微博");
        AppHarness.waitFor("the Weibo post", () -> AppHarness.server().weiboPictures().size() > posts);
        // The uploaded bytes must equal the downloaded high-quality picture.
        assertArrayEquals(download(emoji("e01").hqImageUrl), AppHarness.server().weiboPictures().get(posts));
        AppHarness.waitFor("the success toast", () -> main.getString(R.string.msg_sharesuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** When the upload address can't be reached, the progress dialog goes and the failure shows. */
    @Test
    public void aGifSharedToWeiboWhenTheUploadCannotBeReachedShowsTheFailure() throws Exception {
        MyItemDetailFragment detail = open("e01");
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only host and port change; the path is kept, so the share sends the same request but
        // finds no listener.
        AppSettings.getInstance().setConfig(AppSettings.WEIBO_UPLOAD_URL_KEY, "http://localhost:" + closedPort + "/2/statuses/upload.json");
        share(detail.getView(), "新浪微博");
        AppHarness.waitFor("the failure toast", () -> main.getString(R.string.msg_sharefail).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is found by its tag; null means it was removed after the failure.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("正在分享给微博"));
    }

    @Test
    public void momentsQqQzoneAndWeiboEachGetTheEmoji() throws Exception {
        // Only the QQ package is installed here, so the QQ share goes out as an intent.
        install("com.tencent.mobileqq");
        MyItemDetailFragment detail = open("e03");
        View page = detail.getView();
        // Each list's size before sharing; every check below reads the entry at its own index.
        int wechat = WXAPIFactory.sentRequests.size();
        int qzone = Tencent.qqShares.size();
        int weibo = WeiboShareSDK.sentRequests.size();

        share(page, "朋友圈");
        AppHarness.waitFor("the moments share", () -> WXAPIFactory.sentRequests.size() > wechat);
        SendMessageToWX.Req moment = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(wechat);
        // scene 1 is the moments target, and the emoji travels as an image object.
        assertEquals(1, moment.scene);
        assertTrue(moment.message.mediaObject instanceof WXImageObject);

        share(page, "QQ");
        Intent toQq = nextStarted();
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", toQq.getComponent().getClassName());
        assertTrue(new File(((Uri) toQq.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

        share(page, "QQ空间");
        AppHarness.waitFor("the Qzone share", () -> Tencent.qqShares.size() > qzone);
        Bundle toQzone = Tencent.qqShares.get(qzone);
        // Qzone gets a local file path under imageLocalUrl, and that file must exist.
        assertTrue(new File(toQzone.getString("imageLocalUrl")).isFile());

        share(page, "新浪微博");
        AppHarness.waitFor("the Weibo share", () -> WeiboShareSDK.sentRequests.size() > weibo);
        SendMultiMessageToWeiboRequest post = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(weibo);
        assertNotNull(post.multiMessage.imageObject);
    }

    @Test
    public void favoriteTogglesBroadcastsAndReachesTheServer() {
        MyItemDetailFragment detail = open("e02");
        // Count before the toggles: the first click must add one, and the second must bring it
        // back.
        final int favs = serverEmoji("e02").favoriteCount;
        final List<String> changes = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getStringExtra("resid") + intent.getBooleanExtra("value", false));
            }
        }, new IntentFilter("RES_FAV_CHANGE_EVENT"));
        View favorite = detail.getView().findViewById(R.id.favorite);
        // the page looks its favourite state up on the IO pool; a lookup queued after it has answered
        final AtomicReference<List<MyEmojiItem>> looked = new AtomicReference<>();
        DataLayer.getInstance().getFavorites(new DataLayer.LoadCallback<List<MyEmojiItem>>() {
            public void onFinish(List<MyEmojiItem> favorites, int numOfFinished) {
                looked.set(favorites);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int numOfFinished) {
            }

            public void onProgress(String message, long progress, long total, int numOfFinished) {
            }
        });
        // Only after this answer is the page's own state in, so the first click turns the
        // favourite on.
        AppHarness.waitFor("the favourite state", () -> looked.get() != null);

        favorite.performClick();
        // Both the broadcast and the server's counter must show the change before the test goes
        // on.
        AppHarness.waitFor("the favourite", () -> changes.size() == 1 && serverEmoji("e02").favoriteCount == favs + 1);
        // Each broadcast is recorded as resid followed by value, so e02true means e02 was made a
        // favourite.
        assertEquals(Arrays.asList("e02true"), changes);
        favorite.performClick();
        AppHarness.waitFor("the favourite taken back", () -> changes.size() == 2 && serverEmoji("e02").favoriteCount == favs);
        assertEquals(Arrays.asList("e02true", "e02false"), changes);
    }

    @Test
    public void theArrowsStepThroughTheNeighboursAndATagOpensItsSearch() {
        MyEmojiItem first = emoji("e04");
        MyEmojiItem second = emoji("e06");
        final MyItemDetailFragment detail = open("e04", first, second);
        View page = detail.getView();
        // On the first of two neighbours the left arrow is hidden and the right one is shown.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.swipeLeftButton).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.swiperightbutton).getVisibility());

        page.findViewById(R.id.swiperightbutton).performClick();
        // gifLoaded tells that the next emoji's picture is in, so the arrows can be checked.
        AppHarness.waitFor("the next emoji's picture", () -> detail.gifLoaded);
        assertEquals(View.VISIBLE, page.findViewById(R.id.swipeLeftButton).getVisibility());
        // Now on the last neighbour, so the two arrows swap their visibility.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.swiperightbutton).getVisibility());

        // The tag chips are e06's: a tap closes the page and searches the tag.
        TextView chip = (TextView) ((ViewGroup) detail.tagContainer.getChildAt(0)).getChildAt(0);
        // trim drops any padding around the chip's text.
        String tag = chip.getText().toString().trim();
        assertEquals(second.tags.get(0).tag, tag);
        chip.performClick();
        AppHarness.idle();
        MySearchResultFragment search = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The detail page must be gone from the fragment manager, and the search page must be
            // there with the tag as its query.
            assertFalse(fragment instanceof MyItemDetailFragment);
            if (fragment instanceof MySearchResultFragment) {
                search = (MySearchResultFragment) fragment;
            }
        }
        assertEquals(tag, search.loader.query);
    }

    @Test
    public void saveAndMakeFromThis() throws Exception {
        MyItemDetailFragment detail = open("e07", emoji("e07"), emoji("e09"));
        View page = detail.getView();

        // Saving reports the file to the media scanner; its path is read back and checked as a
        // GIF.
        page.findViewById(R.id.save).performClick();
        AppHarness.waitFor("the saved picture", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertGif(Uri.fromFile(new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next())));

        // Make-from-this must start the editor activity.
        page.findViewById(R.id.diy_detail_id).performClick();
        assertEquals(MyEmojiEditorActivity.class.getName(), nextStarted().getComponent().getClassName());

    }

    /**
     * The multi-select page opened from the detail page over its neighbours: the shown emoji
     * comes selected, at most 10 can be, and the selection goes to WeChat in one intent.
     */
    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void multiSelectSendsTheSelectedEmojisUpToTheLimit() throws Exception {
        install("com.tencent.mm");
        // Twelve neighbours, two more than the selection limit of 10.
        String[] ids = {"e01", "e02", "e04", "e06", "e07", "e09", "e10", "e11", "e13", "e14", "e03", "e05"};
        MyEmojiItem[] list = new MyEmojiItem[ids.length];
        for (int i = 0; i < ids.length; i++) {
            list[i] = emoji(ids[i]);
        }
        MyItemDetailFragment detail = open("e01", list);
        detail.getView().findViewById(R.id.multiselect_id).performClick();
        AppHarness.idle();
        View page = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MultiSelectFragment) {
                page = fragment.getView();
            }
        }
        final RecyclerView grid = page.findViewById(R.id.select_recycler_id);
        // All 12 cells must be attached for getChildAt to reach each one, which the tall screen of
        // the qualifiers allows.
        AppHarness.waitFor("the grid", () -> grid.getChildCount() == 12);
        TextView count = page.findViewById(R.id.select_count);

        // Cell 0 is e01, already selected as the shown emoji, so selecting cell 1 makes 2.
        grid.getChildAt(1).findViewById(R.id.id_item_select).performClick();
        assertEquals(" 2 张", count.getText().toString());
        for (int i = 2; i < 11; i++) {
            grid.getChildAt(i).findViewById(R.id.id_item_select).performClick();
        }
        // Cells 2 to 10 are nine taps: eight of them reach 10, and the ninth, on cell 10, is
        // refused with the toast.
        assertEquals(" 10 张", count.getText().toString());
        assertEquals("已经超过最大选择个数", ShadowToast.getTextOfLatestToast());
        // Cell 10 is still unselected, so another tap is refused again and the count stays at 10.
        grid.getChildAt(10).findViewById(R.id.id_item_select).performClick();
        assertEquals(" 10 张", count.getText().toString());
        // One more refused tap on cell 10, then deselecting cell 3 drops the count to 9.
        grid.getChildAt(10).findViewById(R.id.id_item_select).performClick();
        grid.getChildAt(3).findViewById(R.id.id_item_select).performClick();
        assertEquals(" 9 张", count.getText().toString());

        share(page, "微信");
        Intent sent = nextStarted();
        // All nine selections travel in one ACTION_SEND_MULTIPLE intent as a list of stream Uris.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(9, files.size());
        assertGif(files.get(0));
    }
}
