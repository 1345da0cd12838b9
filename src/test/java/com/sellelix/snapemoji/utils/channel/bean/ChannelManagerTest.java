/*
 * Checks how ChannelManager builds its selected and unselected channel lists from rows in the
 * channel table and from emoji categories that DataLayer has cached. Each test writes rows through
 * ChannelDao using store(), then constructs a ChannelManager, which merges the two sources when it
 * is built. The resulting channel names are compared in order.
 */
package com.sellelix.snapemoji.utils.channel.bean;

import android.content.Context;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.utils.channel.b.ChannelDao;
import com.sellelix.snapemoji.utils.channel.db.ChannelDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    Context context;
    ChannelDao dao;

    @Before
    public void start() {
        // The app is started before any row is written, and each test gets a new DAO.
        AppHarness.start();
        context = RuntimeEnvironment.getApplication();
        dao = new ChannelDao(context);
    }

    /**
     * Inserts one row per name, in the order given, all with the same selected flag: 1 for
     * selected, 0 for unselected.
     */
    void store(int selected, String... names) {
        for (String name : names) {
            ChannelItem item = new ChannelItem();
            item.setName(name);
            item.setSelected(selected);
            dao.insert(item);
        }
    }

    static List<String> names(List<ChannelItem> channels) {
        List<String> out = new ArrayList<>();
        for (ChannelItem item : channels) {
            out.add(item.getName());
        }
        return out;
    }

    @Test
    public void twoOrFewerSavedChannelsGiveWayToTheDefaults() {
        // With only two selected rows, both stored lists are dropped: the defaults replace the
        // selected list and the unselected list ends up empty.
        store(1, "旧的", "也旧");
        store(0, "别的");
        ChannelManager manager = new ChannelManager(new ChannelDbHelper(context));
        assertEquals(Arrays.asList("最新", "搞笑", "萌宠"), names(manager.getSelectedChannels()));
        assertEquals(new ArrayList<String>(), names(manager.getUnselectedChannels()));
    }

    /** Fetches the server's emoji categories, which ChannelManager then reads from the cache. */
    private static void fetchCategories() {
        final List<String> fetched = new ArrayList<>();
        DataLayer.getInstance().fetchEmojiCategories(new DataLayer.LoadCallback<List<String>>() {
            public void onFinish(List<String> list, int code) {
                // Only a successful fetch fills the list; failures are ignored, so the wait below
                // ends only when categories have arrived.
                fetched.addAll(list);
            }

            public void onFailed(com.sellelix.snapemoji.network.HttpManage.eTYNetworkStatus s, Exception e, int code) {
            }

            public void onProgress(String url, long current, long total, int code) {
            }
        });
        AppHarness.waitFor("categories", () -> !fetched.isEmpty());
    }

    @Test
    public void cachedCategoriesJoinTheSelectedChannelsUnlessTheUserSetThemAside() {
        fetchCategories();
        store(1, "最新", "热门", "搞笑", "萌宠");
        store(0, "日常");

        ChannelManager manager = new ChannelManager(new ChannelDbHelper(context));
        // The four stored rows keep their order, and the one cached category found in neither
        // list, 节日, is appended. 日常 stays unselected because it was stored that way.
        assertEquals(Arrays.asList("最新", "热门", "搞笑", "萌宠", "节日"), names(manager.getSelectedChannels()));
        assertEquals(Arrays.asList("日常"), names(manager.getUnselectedChannels()));
    }

    @Test
    public void threeOldChannelsAndNoUnselectedOnesGiveWayToTheDefaultsWithoutDuplicates() {
        fetchCategories();
        store(1, "旧的", "也旧", "还旧");

        ChannelManager manager = new ChannelManager(new ChannelDbHelper(context));
        // Three unknown rows and no unselected ones: the defaults come first, then each cached
        // category not already present, every name once.
        assertEquals(Arrays.asList("最新", "搞笑", "萌宠", "日常", "节日"), names(manager.getSelectedChannels()));
    }
}
