package com.sellelix.snapemoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.channel.bean.ChannelManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, against the server stand-in: the launcher activity from
 * the manifest, then the activity it starts. Shared by the start command (StartApp) and the tests.
 */
public class AppHarness {

    static AppServer server;
    static Object lastApplication;
    /** The main screen's controller, to pause and resume it as a person leaving the app and coming back. */
    public static ActivityController<MainActivity> mainController;

    /**
     * The server stand-in, started once per test JVM on a free port.
     */
    public static synchronized AppServer server() {
        if (server == null) {
            try {
                server = AppServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("qiniu.upload.url", "http://localhost:" + server.port());
        }
        return server;
    }

    /**
     * Points the app at the server stand-in (its own calls and Weibo's picture upload), starts
     * WelcomeActivity, follows the intent it fires to MainActivity and waits until the anonymous
     * login is done.
     */
    public static MainActivity start() {
        // A new test is a new process to the app: no sign-in carried over from the last one.
        if (lastApplication != RuntimeEnvironment.getApplication()) {
            lastApplication = RuntimeEnvironment.getApplication();
            HttpManage.getInstance().logout();
            ChannelManager.instance = null;
        }
        AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().setConfig(AppSettings.SERVER_URL_KEY, "http://localhost:" + server().port() + "/");
        AppSettings.getInstance().setConfig(AppSettings.WEIBO_UPLOAD_URL_KEY,
                "http://localhost:" + server().port() + "/2/statuses/upload.json");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                return HttpManage.getInstance().getUserId() != null;
            }
        });
        return main;
    }

    /**
     * Runs the main looper until the condition holds, letting background work (network, pools)
     * post back; fails after the timeout.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment with that tag, once its transaction has run.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The view tree as a person would read it: class, id name, text and visibility, one per line.
     */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, "", out);
        return out.toString();
    }

    static void dump(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        out.append('\n');
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
