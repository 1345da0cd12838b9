/*
 * Checks DataLayer's caching of the hot list and that the user's own lists are kept across
 * restarts. Deliveries gathers every onFinish a DataLayer load reports and lets a test wait for
 * the n-th one. hotEmojis reads the hot list through DataLayer, while serverPage asks HttpManage
 * for the same list directly. Comparing the two shows whether a page came from the cache. A
 * restart is made by calling AppHarness.start again and fetching a new DataLayer instance.
 */
package com.sellelix.snapemoji.mode;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.network.HttpManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Collects every delivery of a load: the items and the delivery number DataLayer gives.
     */
    static class Deliveries<T> implements DataLayer.LoadCallback<T> {
        final List<T> items = new ArrayList<>();
        final List<Integer> numbers = new ArrayList<>();

        public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int numOfFinished) {
            throw new AssertionError(status + ": " + ex);
        }

        public void onFinish(T result, int numOfFinished) {
            items.add(result);
            numbers.add(numOfFinished);
        }

        public void onProgress(String message, long progress, long total, int numOfFinished) {
        }

        T await(final int count) {
            AppHarness.waitFor(count + " deliveries", new Callable<Boolean>() {
                public Boolean call() {
                    return items.size() >= count;
                }
            });
            // Waits until at least count results have arrived, then returns the count-th one,
            // counting from 1.
            return items.get(count - 1);
        }
    }

    static List<MyEmojiItem> hotEmojis(int expectedDeliveries) {
        Deliveries<List<MyEmojiItem>> hot = new Deliveries<>();
        // Asks for the first ten hot emojis; the false and empty-string arguments are passed
        // through unchanged.
        DataLayer.getInstance().getHotEmojis(0, 10, false, "", hot);
        List<MyEmojiItem> items = hot.await(expectedDeliveries);
        // Idling after the wait lets any delivery still queued arrive, so the assert below also
        // fails when a load delivers more often than expected.
        AppHarness.idle();
        assertEquals(expectedDeliveries, hot.items.size());
        return items;
    }

    static List<String> ids(List<MyEmojiItem> items) {
        List<String> ids = new ArrayList<>();
        for (MyEmojiItem item : items) {
            ids.add(item.resId);
        }
        return ids;
    }

    static int favoritesOf(String resId, List<MyEmojiItem> page) {
        for (MyEmojiItem item : page) {
            if (item.resId.equals(resId)) {
                return item.favoriteCount;
            }
        }
        // A missing item fails the calling test, and inside a waitFor poll it fails the wait at
        // once.
        throw new AssertionError(resId + " not on the page");
    }

    /**
     * The page as the server has it now, past DataLayer's cache.
     */
    static List<MyEmojiItem> serverPage() {
        final AtomicReference<MyHttpResList<MyEmojiItem>> page = new AtomicReference<>();
        // Asks for up to 50 items, enough to hold the emoji that the tests follow from the first
        // page.
        HttpManage.getInstance().getHotList("", 0, 50, 0, new HttpManage.HttpCallback<MyHttpResList<MyEmojiItem>>() {
            public void onSuccess(MyHttpResList<MyEmojiItem> data) {
                page.set(data);
            }

            // A failed request leaves the reference null, so the wait below does not end on a
            // failure.
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex) {
            }

            public void onProgress(String task, long totalSize, long completeSize) {
            }
        });
        AppHarness.waitFor("the server's page", new Callable<Boolean>() {
            public Boolean call() {
                return page.get() != null;
            }
        });
        return page.get().resList;
    }

    @Test
    public void aPageComesFromTheCacheWhileFreshAndIsRefreshedWhenStale() {
        AppHarness.start();
        MyEmojiItem emoji = hotEmojis(1).get(0);
        final String resId = emoji.resId;
        final int favorites = emoji.favoriteCount;
        DataLayer.getInstance().setFavorite(emoji, true);
        // Each poll sends a new request to the server, and polling stops once it counts the new
        // favorite.
        AppHarness.waitFor("the favorite on the server", new Callable<Boolean>() {
            public Boolean call() {
                return favoritesOf(resId, serverPage()) == favorites + 1;
            }
        });

        // Fresh: the cached page, without the favorite the server now counts.
        assertEquals(favorites, favoritesOf(resId, hotEmojis(1)));

        // Stale: the cached page is delivered and refreshed from the server for the next time.
        DataLayer.getInstance().hotRefreshInterval = 0;
        AppHarness.waitFor("the refreshed page", new Callable<Boolean>() {
            public Boolean call() {
                // Polls until a delivered page shows the count the server already had, which
                // proves a refresh reached the cache.
                return favoritesOf(resId, hotEmojis(1)) == favorites + 1;
            }
        });
    }

    @Test
    public void theUsersListsAreKeptAcrossARestart() {
        AppHarness.start();
        MyEmojiItem emoji = hotEmojis(1).get(0);
        DataLayer data = DataLayer.getInstance();
        data.setFavorite(emoji, true);
        data.addToUsed(emoji, "", "");
        data.addDiyEmoji(emoji, "", "");
        Deliveries<Integer> liked = new Deliveries<>();
        data.setEmojiLiked(emoji, true, liked);
        // The like is only confirmed once its callback has run, so the restart below cannot come
        // before it is saved.
        liked.await(1);

        // A second start stands for a restart: everything read after this point comes from a
        // freshly obtained DataLayer.
        AppHarness.start();
        Deliveries<List<MyEmojiItem>> favorites = new Deliveries<>();
        Deliveries<List<MyEmojiItem>> used = new Deliveries<>();
        Deliveries<List<MyEmojiItem>> diy = new Deliveries<>();
        Deliveries<List<MyEmojiItem>> likes = new Deliveries<>();
        data = DataLayer.getInstance();
        data.getFavorites(favorites);
        data.getUsedEmojis(used);
        data.getDiyEmojis(diy);
        data.loadUserLikedEmojis(likes);
        // Each of the four lists must have survived the restart with the emoji in it.
        assertTrue(ids(favorites.await(1)).contains(emoji.resId));
        assertTrue(ids(used.await(1)).contains(emoji.resId));
        assertTrue(ids(diy.await(1)).contains(emoji.resId));
        assertTrue(ids(likes.await(1)).contains(emoji.resId));

        // The favorite is removed before the next restart, to check that removals are kept across
        // a restart as well as additions.
        data.setFavorite(emoji, false);
        AppHarness.start();
        Deliveries<List<MyEmojiItem>> after = new Deliveries<>();
        DataLayer.getInstance().getFavorites(after);
        assertFalse(ids(after.await(1)).contains(emoji.resId));
    }
}
