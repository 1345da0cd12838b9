/*
 * Runs against the live server through AppHarness. Starting the app is expected to log in
 * anonymously on its own; the feature feed is then fetched with the arguments "cn" and 0.
 * Callbacks arrive asynchronously, so results are parked in an AtomicReference and polled with
 * AppHarness.waitFor.
 */
package com.sellelix.snapemoji.network;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyHttpResList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpManageTest {

    @Test
    public void logsInAnonymouslyAndLoadsTheFeatureFeedFromTheServer() {
        AppHarness.start();
        final HttpManage http = HttpManage.getInstance();
        // No login call is made here; the app's own anonymous login shows up as a non-null user
        // id.
        AppHarness.waitFor("anonymous login", new Callable<Boolean>() {
            public Boolean call() {
                return http.getUserId() != null;
            }
        });
        assertTrue(http.isAnonymous());

        final AtomicReference<MyHttpResList<MyEmojiFeatureItem>> feed = new AtomicReference<>();
        http.getFeatureList("cn", 0, new HttpManage.HttpCallback<MyHttpResList<MyEmojiFeatureItem>>() {
            public void onSuccess(MyHttpResList<MyEmojiFeatureItem> data) {
                feed.set(data);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex) {
                // A failure throws from the callback; if no feed arrives, the wait below cannot
                // end successfully either.
                throw new AssertionError(status + ": " + ex);
            }

            public void onProgress(String task, long totalSize, long completeSize) {
            }
        });
        AppHarness.waitFor("feature feed", new Callable<Boolean>() {
            public Boolean call() {
                return feed.get() != null;
            }
        });
        // The feed must be non-empty and its first item must carry a title.
        assertFalse(feed.get().resList.isEmpty());
        assertNotNull(feed.get().resList.get(0).title);
    }
}
