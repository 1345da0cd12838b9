/*
 * Exercises HttpManage's stored login and re-login against the live server once AppHarness has
 * started the app. The nested Answer callback records either a result or a failure text, and await
 * polls until one of them is set. Tests write directly to the package-visible config and
 * lastRefresh fields to imitate a restart, a stale token or a failing re-login. Any settings a
 * test changes are restored in a finally block.
 */
package com.sellelix.snapemoji.network;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.data.TYExternalLoginData;
import com.sellelix.snapemoji.data.TYLoginReturnData;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.eTYGender;
import com.sellelix.snapemoji.mode.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Keeps the answer of a call; awaiting it fails if the call failed.
     */
    static class Answer<T> implements HttpManage.HttpCallback<T> {
        /**
         * Atomic references, because the callbacks may run on a thread other than the polling
         * test.
         */
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();

        public void onSuccess(T data) {
            value.set(data);
        }

        public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex) {
            failure.set(status + ": " + ex);
        }

        public void onProgress(String task, long totalSize, long completeSize) {
        }

        /**
         * Returns once either field is set; assertNull then turns a recorded failure into a test
         * failure carrying the status and exception text.
         */
        T await(String what) {
            AppHarness.waitFor(what, new Callable<Boolean>() {
                public Boolean call() {
                    return value.get() != null || failure.get() != null;
                }
            });
            assertNull(failure.get());
            return value.get();
        }
    }

    @Test
    public void theDeviceLoginAndProfileAreKeptEncryptedAndReusedAfterARestart() throws Exception {
        MainActivity main = AppHarness.start();
        HttpManage http = HttpManage.getInstance();
        assertTrue(http.isAnonymous());
        // The current token is kept to prove that it is not stored as plain text and that the
        // restored login reuses it.
        final String token = http.config.a.access_token;
        TYUserPublicInfo info = http.getUserPublicInfo();
        // Flipping the gender makes the update a real change whose survival across the restart can
        // be checked.
        eTYGender gender = info.gender == eTYGender.Female ? eTYGender.Male : eTYGender.Female;
        info.gender = gender;
        Answer<Boolean> updated = new Answer<>();
        http.updateUserInfo(info, updated);
        assertTrue(updated.await("the profile update"));
        File saved = new File(main.getFilesDir(), "config/http_config_cn.cfg");
        // The saved config file, read as UTF-8, must not contain the token verbatim.
        assertFalse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(token));

        // Clearing config and calling init again makes HttpManage reload from the saved file, as a
        // new process would.
        http.config = null;
        http.init(main, null);
        Answer<TYLoginReturnData> again = new Answer<>();
        // login returns null here and delivers the stored login through the callback; its token
        // must equal the earlier one.
        assertNull(http.login(again));
        assertEquals(token, again.await("the stored login").access_token);
        assertEquals(gender, http.getUserPublicInfo().gender);
    }

    @Test
    public void a401OnAGetOrAPostLogsInAgainAndRetries() {
        AppHarness.start();
        HttpManage http = HttpManage.getInstance();

        // With lastRefresh reset and a bogus token, the next GET is refused, and the manager must
        // log in again and retry. Afterwards the token must differ from the bogus one.
        http.lastRefresh = 0;
        http.config.a.access_token = "stale";
        Answer<List<String>> categories = new Answer<>();
        http.getEmojiCategories(categories);
        assertFalse(categories.await("the categories").isEmpty());
        assertNotEquals("stale", http.config.a.access_token);

        // The same check for a POST, the profile update.
        http.lastRefresh = 0;
        http.config.a.access_token = "stale";
        TYUserPublicInfo info = http.getUserPublicInfo();
        Answer<Boolean> updated = new Answer<>();
        http.updateUserInfo(info, updated);
        assertTrue(updated.await("the profile update"));
        assertNotEquals("stale", http.config.a.access_token);
    }

    @Test
    public void aFailedReLoginWithStoredExternalDataReachesTheCaller() {
        AppHarness.start();
        HttpManage http = HttpManage.getInstance();
        TYLoginReturnData login = http.config.a;
        TYExternalLoginData external = http.config.e;
        String url = AppSettings.getInstance().getConfigValue(AppSettings.SERVER_URL_KEY);
        TYExternalLoginData weibo = new TYExternalLoginData();
        weibo.provider = "weibo";
        weibo.userId = "w1";
        weibo.accessToken = "t";
        // Clears config.a and puts a made-up external login record in config.e. The server URL is
        // pointed at an unreachable local address so that the re-login fails.
        http.config.a = null;
        http.config.e = weibo;
        AppSettings.getInstance().setConfig(AppSettings.SERVER_URL_KEY, "http://localhost:1/");
        try {
            final Answer<TYLoginReturnData> again = new Answer<>();
            http.login(again);
            // The test passes only once the failure has reached the caller's callback.
            AppHarness.waitFor("the failure", () -> again.failure.get() != null);
        } finally {
            // Restores the URL and both records so that later tests in the same JVM see the
            // original login.
            AppSettings.getInstance().setConfig(AppSettings.SERVER_URL_KEY, url);
            http.config.a = login;
            http.config.e = external;
        }
    }
}
