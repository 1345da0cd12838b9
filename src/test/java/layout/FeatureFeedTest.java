package layout;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiFeatureItemView;
import com.sellelix.snapemoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import layout.comment.MyFeatureCommentFragment;
import layout.feature.FeatureShareDetailFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeatureFeedTest {

    /** Lets posted work and the next frames (layout, binding) run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static MyFeatureList shownList() {
        final MyFeature feature = MyFeature.getCurrent();
        AppHarness.waitFor("the page", () -> feature.getFeatureList().source.count() > 0);
        settle();
        return feature.getFeatureList();
    }

    static MyEmojiFeatureItemView row(MyFeatureList list, int position) {
        return ((MyFeatureList.ItemHolder) list.recyclerView.findViewHolderForAdapterPosition(position)).getItemView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        AppHarness.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static int pictureWidth(ImageView view) {
        Drawable d = view.getDrawable();
        d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    /** A tap on a feed picture first loads the full picture (240 wide) if it is not there yet; a tap on that opens the detail. */
    static MyFeatureDetailFragment openDetail(MainActivity main, MyEmojiFeatureItemView row) {
        final ImageView picture = (ImageView) row.findViewById(R.id.gifview);
        picture.performClick();
        if (shown(main, MyFeatureDetailFragment.class) == null) {
            AppHarness.waitFor("the full picture", () -> pictureWidth(picture) == 240);
            picture.performClick();
        }
        return shown(main, MyFeatureDetailFragment.class);
    }

    /** Scrolls the list to its end and waits until the load of the next page that the scroll starts is over. */
    static void scrollToEnd(final MyFeatureList list) {
        list.recyclerView.smoothScrollToPosition(list.recyclerView.getAdapter().getItemCount() - 1);
        // the "loading more" stub is inflated when the load starts
        AppHarness.waitFor("the next page", () -> {
            settle();
            return list.loadMoreStub.getParent() == null && !list.isLoading();
        });
    }

    /** 精选 shows the newest page with the reminder row after it, and its tab tapped again goes back to the top; 热门 shows every feature once, its next page adding none again. */
    @Test
    public void featuredShowsTheNewestPageAndHotShowsEveryFeature() {
        MainActivity main = AppHarness.start();
        MyFeatureList featured = shownList();
        assertEquals(13, featured.recyclerView.getAdapter().getItemCount());
        assertEquals("早安打工人", text(row(featured, 0), R.id.giftitle_view));
        assertEquals("周一综合症", featured.source.getItem(1).title);
        // scrolled again until it shows: a picture that arrives can grow a row above and push it out
        AppHarness.waitFor("the reminder row", () -> {
            featured.recyclerView.scrollToPosition(12);
            settle();
            return featured.recyclerView.findViewHolderForAdapterPosition(12) != null;
        });
        assertEquals("点击刷新", text(featured.recyclerView.findViewHolderForAdapterPosition(12).itemView, R.id.remind_text));
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.pst_tabs)).getChildAt(0)).getChildAt(0).performClick();
        settle();
        assertEquals(0, featured.layoutManager.findFirstVisibleItemPositions(null)[0]);

        ((ViewPager) main.findViewById(R.id.pageviewer)).setCurrentItem(1);
        AppHarness.idle();
        MyFeatureList hot = shownList();
        assertEquals("热门", hot.category);
        assertEquals(14, hot.recyclerView.getAdapter().getItemCount());
        scrollToEnd(hot);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < hot.source.count(); i++) {
            ids.add(hot.source.getItem(i).resId);
        }
        assertEquals(14, ids.size());
        assertEquals(14, hot.source.count());
    }

    /** Scrolled to its end, a fresh feed loads the older page after the newest one, below the reminder row; the adapter hears of just the rows added. */
    @Test
    public void olderPagesAppendBelowTheReminderRow() {
        AppHarness.start();
        final MyFeatureList featured = shownList();
        final List<int[]> inserted = new ArrayList<>();
        featured.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(new int[]{start, count});
            }
        });
        scrollToEnd(featured);
        assertEquals(14, featured.source.count());
        assertArrayEquals(new int[]{13, 2}, inserted.get(0));
        assertEquals("无语凝噎", featured.source.getItem(12).title);
        assertEquals("周末愉快", featured.source.getItem(13).title);
        assertEquals(12, featured.source.reminderPosition());
    }

    /** A feed row: like counts up and tells the app, hot comments show inline, and the row opens detail, comments and share. */
    @Test
    public void featureRowLikesShowsHotCommentsAndOpensDetailCommentsAndShare() {
        MainActivity main = AppHarness.start();
        MyEmojiFeatureItemView row = row(shownList(), 0);
        assertEquals(2, ((ListView) row.findViewById(R.id.commentlist)).getAdapter().getCount());

        final List<Intent> likes = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                likes.add(intent);
            }
        }, new IntentFilter("RES_LIKE_CHANGE_EVENT"));
        int before = Integer.parseInt(text(row, R.id.likeCount));
        row.findViewById(R.id.likeButton).performClick();
        assertEquals("" + (before + 1), text(row, R.id.likeCount));
        assertTrue(row.findViewById(R.id.likeButton).isSelected());
        AppHarness.waitFor("the like event", () -> likes.size() == 1);
        assertEquals("f01", likes.get(0).getStringExtra("resid"));
        assertTrue(likes.get(0).getBooleanExtra("value", false));

        assertNotNull(openDetail(main, row));
        assertFalse(main.isBottomBarVisible());
        main.onBackPressed();
        assertNull(shown(main, MyFeatureDetailFragment.class));
        assertTrue(main.isBottomBarVisible());

        row.findViewById(R.id.replyButton).performClick();
        assertNotNull(shown(main, MyFeatureCommentFragment.class));
        main.onBackPressed();
        row.findViewById(R.id.share_more_image_id).performClick();
        AppHarness.waitFor("the share page", () -> shown(main, FeatureShareDetailFragment.class) != null);
    }

    static void touch(View view, int action, float x, long downTime, long time) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, 200, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 300, t, t);
        touch(view, MotionEvent.ACTION_MOVE, 200, t, t + 20);
        touch(view, MotionEvent.ACTION_MOVE, 100, t, t + 40);
        touch(view, MotionEvent.ACTION_UP, 20, t, t + 60);
        AppHarness.idle();
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, t, t);
        touch(view, MotionEvent.ACTION_UP, 100, t, t + 10);
        AppHarness.idle();
    }

    /** Detail: save keeps the picture; a left swipe shows the next feature's full picture (near the end of the feed the next page loads), a tap closes it; a video feature plays in the player. */
    @Test
    public void detailSwipesToNextFeaturesAndClosesOnTap() {
        MainActivity main = AppHarness.start();
        final MyFeatureList featured = shownList();
        MyEmojiFeatureItemView row = row(featured, 0);
        MyFeatureDetailFragment detail = openDetail(main, row);
        final ImageView picture = (ImageView) detail.getView().findViewById(R.id.gifview);
        AppHarness.waitFor("the picture", () -> picture.getDrawable() != null);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.getView().findViewById(R.id.save_bt).performClick();
        AppHarness.waitFor("the saved file", () -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        assertTrue(new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next()).length() > 0);
        swipeLeft(picture);
        AppHarness.waitFor("the next picture", () -> picture.getDrawable() != null
                && picture.getDrawable().getIntrinsicHeight() * 4 == picture.getDrawable().getIntrinsicWidth() * 3);
        tap(picture);
        assertNull(shown(main, MyFeatureDetailFragment.class));
        assertTrue(main.isBottomBarVisible());

        detail = openDetail(main, row);
        View player = detail.getView().findViewById(R.id.feature_videoplayer);
        for (int i = 0; i < 4; i++) {
            swipeLeft(detail.getView().findViewById(R.id.gifview));
        }
        assertTrue(player.isShown());
        assertFalse(detail.getView().findViewById(R.id.gifview).isShown());
        assertFalse(detail.getView().findViewById(R.id.save_bt).isShown());
        AppHarness.waitFor("the next page, as the detail nears the end of the feed", () -> featured.source.count() == 14);
    }

    /** Recreated (after a rotation, say), the main screen shows the 精选 feed page again. */
    @Test
    public void theFeedIsBackAfterTheMainScreenIsRecreated() {
        MainActivity main = AppHarness.start();
        MyFeature before = MyFeature.getCurrent();
        main.recreate();
        AppHarness.idle();
        MyFeature after = MyFeature.getCurrent();
        assertNotSame(before, after);
        assertEquals("精选", after.getFeatureList().category);
        assertTrue(after.getFeatureList().recyclerView.isShown());
    }

    /** An open detail page comes back, with its picture, when the main screen is recreated. */
    @Test
    public void anOpenDetailPageIsBackAfterTheMainScreenIsRecreated() {
        MainActivity main = AppHarness.start();
        openDetail(main, row(shownList(), 0));
        main.recreate();
        AppHarness.idle();
        MyFeatureDetailFragment detail = shown(MainActivity.getInstance(), MyFeatureDetailFragment.class);
        final ImageView picture = (ImageView) detail.getView().findViewById(R.id.gifview);
        AppHarness.waitFor("the picture", () -> picture.getDrawable() != null);
    }
}
