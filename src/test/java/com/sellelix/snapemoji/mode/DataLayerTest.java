package com.sellelix.snapemoji.mode;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.network.HttpManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
            return items.get(count - 1);
        }
    }

    static List<MyEmojiItem> hotEmojis(int expectedDeliveries) {
        Deliveries<List<MyEmojiItem>> hot = new Deliveries<>();
        DataLayer.getInstance().getHotEmojis(0, 10, false, "", hot);
        List<MyEmojiItem> items = hot.await(expectedDeliveries);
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

    static int likesOf(String resId) {
        for (MyEmojiItem item : hotEmojis(1)) {
            if (item.resId.equals(resId)) {
                return item.likeCount;
            }
        }
        throw new AssertionError(resId + " not on the page");
    }

    @Test
    public void aPageComesFromTheCacheWhileFreshAndIsRefreshedWhenStale() {
        AppHarness.start();
        MyEmojiItem emoji = hotEmojis(1).get(0);
        final int likes = emoji.likeCount;
        Deliveries<Integer> liked = new Deliveries<>();
        DataLayer.getInstance().setEmojiLiked(emoji, true, liked);
        liked.await(1);

        // Fresh: the cached page, without the like the server now counts.
        assertEquals(likes, likesOf(emoji.resId));

        // Stale: the cached page is delivered and refreshed from the server for the next time.
        DataLayer.getInstance().hotRefreshInterval = 0;
        final String resId = emoji.resId;
        AppHarness.waitFor("the refreshed page", new Callable<Boolean>() {
            public Boolean call() {
                return likesOf(resId) == likes + 1;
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
        liked.await(1);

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
        assertTrue(ids(favorites.await(1)).contains(emoji.resId));
        assertTrue(ids(used.await(1)).contains(emoji.resId));
        assertTrue(ids(diy.await(1)).contains(emoji.resId));
        assertTrue(ids(likes.await(1)).contains(emoji.resId));

        data.setFavorite(emoji, false);
        AppHarness.start();
        Deliveries<List<MyEmojiItem>> after = new Deliveries<>();
        DataLayer.getInstance().getFavorites(after);
        assertFalse(ids(after.await(1)).contains(emoji.resId));
    }
}
