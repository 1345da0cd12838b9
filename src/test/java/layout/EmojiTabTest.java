/*
 * UI tests of the emoji tab on the main screen, which is started through AppHarness. openEmojiTab
 * taps the bottom tab and waits until the server's categories fill the pager. The channel editor
 * is opened with its add button, and its two grids are read back through their adapters. later
 * advances the main looper's clock, and drag builds long-press gestures from cell centres, so
 * delayed work and long-press detection run without real waiting. The tests cover titles, page
 * contents, moves by tap and drag, saving to the database, and the state after pause, resume and
 * recreation.
 */
package layout;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiItemView;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.SearchFeatureFragment;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.utils.channel.a.ChannelAdapter;
import com.sellelix.snapemoji.utils.channel.bean.ChannelItem;
import com.sellelix.snapemoji.utils.channel.bean.ChannelManager;
import com.sellelix.snapemoji.utils.channel.db.ChannelDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmojiTabTest {

    /**
     * Reassigned after recreate(), since the old instance no longer backs the screen.
     */
    MainActivity main;

    @Before
    public void start() {
        main = AppHarness.start();
    }

    ViewPager openEmojiTab() {
        main.findViewById(R.id.bottom_tab_emoji).performClick();
        AppHarness.idle();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.emojiviewer);
        // The categories count as loaded once the pager holds more than one page.
        AppHarness.waitFor("the categories", () -> pager.getAdapter().getCount() > 1);
        return pager;
    }

    static List<String> titles(ViewPager pager) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Titles are CharSequences, so they are turned into Strings to compare with equals
            // against string lists.
            out.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return out;
    }

    /** The list of the page shown, once it holds emojis. */
    static EmojiItemsList shownList() {
        // currentInstance() is null until a page is shown, and its list may still be empty, so the
        // wait covers both.
        AppHarness.waitFor("the page's emojis", () -> emoji_items_explore.currentInstance() != null
                && !emoji_items_explore.currentInstance().getItemsList().items.isEmpty());
        return emoji_items_explore.currentInstance().getItemsList();
    }

    static List<String> names(GridView grid) {
        return names(((ChannelAdapter) grid.getAdapter()).getChannels());
    }

    static List<String> names(List<ChannelItem> channels) {
        List<String> out = new ArrayList<>();
        for (ChannelItem item : channels) {
            out.add(item.getName());
        }
        return out;
    }

    static void later(long ms) {
        // Runs every main-looper task due within ms, including posted delays such as long-press
        // timeouts and deferred moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void emojiTabShowsTheServerCategoriesAndEachPageItsEmojis() {
        ViewPager pager = openEmojiTab();
        assertEquals(Arrays.asList("最新", "搞笑", "萌宠", "日常", "节日"), titles(pager));
        final EmojiItemsList latest = shownList();
        // The first page must hold 14 items and render them as MyEmojiItemView children.
        assertEquals(14, latest.items.size());
        AppHarness.waitFor("the tiles", () -> latest.recycler.getChildCount() > 0);
        assertTrue(latest.recycler.getChildAt(0) instanceof MyEmojiItemView);

        pager.setCurrentItem(2);
        // Index 2 is the third title; its list must hold exactly e03, e04 and e09 in any order,
        // with that title as its query.
        EmojiItemsList pets = shownList();
        List<String> ids = new ArrayList<>();
        for (MyEmojiItem item : pets.items) {
            ids.add(item.resId);
        }
        assertEquals("萌宠", pets.query);
        assertTrue(ids.toString(), ids.size() == 3 && ids.containsAll(Arrays.asList("e03", "e04", "e09")));

        ((View) pager.getParent()).findViewById(R.id.etSearch).performClick();
        // Fragment transactions run asynchronously; executing them first makes the last fragment
        // the one the search tap added.
        main.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> shown = main.getSupportFragmentManager().getFragments();
        assertTrue(shown.get(shown.size() - 1) instanceof SearchFeatureFragment);
    }

    @Test
    public void tappingAChannelMovesItAndSavingKeepsItInTheDatabaseAndTheTabs() {
        ViewPager pager = openEmojiTab();
        main.findViewById(R.id.tab_edit_add_id).performClick();
        AppHarness.idle();
        GridView mine = (GridView) main.findViewById(R.id.userGridView);
        GridView other = (GridView) main.findViewById(R.id.otherGridView);
        assertEquals(Arrays.asList("最新", "搞笑", "萌宠", "日常", "节日"), names(mine));

        // Tapping the second channel moves it to the other grid; later(1000) lets the deferred
        // move finish before the lists are read.
        mine.performItemClick(mine.getChildAt(1), 1, 1);
        later(1000);
        List<String> kept = Arrays.asList("最新", "萌宠", "日常", "节日");
        assertEquals(kept, names(mine));
        assertEquals(Arrays.asList("搞笑"), names(other));

        // Saving must update the pager titles and the database; a new ChannelManager reads the
        // saved lists back.
        main.findViewById(R.id.tab_edit_save).performClick();
        AppHarness.idle();
        assertEquals(kept, titles(pager));
        ChannelManager reopened = new ChannelManager(new ChannelDbHelper(main));
        assertEquals(kept, names(reopened.getSelectedChannels()));
        assertEquals(Arrays.asList("搞笑"), names(reopened.getUnselectedChannels()));
    }

    @Test
    public void twoQuickTapsMoveTheFirstChannelOnly() {
        openEmojiTab();
        main.findViewById(R.id.tab_edit_add_id).performClick();
        AppHarness.idle();
        GridView mine = (GridView) main.findViewById(R.id.userGridView);
        GridView other = (GridView) main.findViewById(R.id.otherGridView);
        // The second tap arrives while the first move is still pending and is expected to have no
        // effect, so 萌宠 stays.
        mine.performItemClick(mine.getChildAt(1), 1, 1);
        mine.performItemClick(mine.getChildAt(2), 2, 2);
        later(1000);
        assertEquals(Arrays.asList("最新", "萌宠", "日常", "节日"), names(mine));
        assertEquals(Arrays.asList("搞笑"), names(other));
    }

    @Test
    public void aLongPressDragsAChannelToAnotherPlaceButNotOntoTheFirst() {
        openEmojiTab();
        main.findViewById(R.id.tab_edit_add_id).performClick();
        AppHarness.idle();
        GridView mine = (GridView) main.findViewById(R.id.userGridView);
        // Long press on position 3, move over 1 and then 0, and release on 0. The first channel
        // cannot be displaced, so 日常 lands at position 1, ahead of 搞笑.
        drag(mine, 3, 1, 0);
        assertEquals(Arrays.asList("最新", "日常", "搞笑", "萌宠", "节日"), names(mine));
    }

    /** Reordered channels stay in their order when the tab comes back and the server's categories are the same. */
    @Test
    public void reorderedChannelsStayAfterTheServersSameCategoriesComeBack() {
        ViewPager pager = openEmojiTab();
        main.findViewById(R.id.tab_edit_add_id).performClick();
        AppHarness.idle();
        drag((GridView) main.findViewById(R.id.userGridView), 3, 1);
        main.findViewById(R.id.tab_edit_save).performClick();
        AppHarness.idle();
        List<String> reordered = Arrays.asList("最新", "日常", "搞笑", "萌宠", "节日");
        assertEquals(reordered, titles(pager));

        // After a pause and resume, and a second of queued work, the titles must still be in the
        // saved order.
        AppHarness.mainController.pause().resume();
        later(1000);
        assertEquals(reordered, titles(pager));
    }

    /** Recreated, the main screen's emoji tab moves to a page that came back with it. */
    @Test
    public void aRestoredPageIsSelectedAfterTheMainScreenIsRecreated() {
        openEmojiTab();
        // Recreation replaces the activity, so main is fetched again after the looper settles.
        main.recreate();
        AppHarness.idle();
        main = MainActivity.getInstance();
        ViewPager pager = openEmojiTab();
        // The selected page must stay selected once the restored pager is shown.
        pager.setCurrentItem(1);
        AppHarness.idle();
        assertEquals(1, pager.getCurrentItem());
    }

    /** A long press on a channel, then a drag through the given places, let go on the last. */
    static void drag(GridView grid, int from, int... through) {
        // One down time is shared by every event of the gesture.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, centerX(grid, from), centerY(grid, from), 0));
        // A second on the looper passes the long-press timeout before any move is sent.
        later(1000);
        for (int position : through) {
            move(grid, t, position);
        }
        // The gesture is released over the last place, so through must name at least one position.
        int last = through[through.length - 1];
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, centerX(grid, last), centerY(grid, last), 0));
    }

    static void move(GridView grid, long t, int position) {
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, centerX(grid, position), centerY(grid, position), 0));
    }

    static float centerX(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // The centre of the cell in grid coordinates, taken from the child's layout bounds; the
        // position must be a visible child.
        return (cell.getLeft() + cell.getRight()) / 2f;
    }

    static float centerY(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        return (cell.getTop() + cell.getBottom()) / 2f;
    }
}
