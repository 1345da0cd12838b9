/*
 * Robolectric tests for the search pages and the results they open: keyword suggestions, emoji,
 * DIY-template and brag-template results, hot and recent tags, the typed-search list, empty
 * keywords, reloading a result page, and opening results inside the widget activity. Before each
 * test the app is started and MainActivity is registered as the top task, so fragments open in
 * main. Helpers let a test act as a person would. openSearchPage taps through to a
 * SearchFeatureFragment, search types a keyword and presses the search key, and results waits for
 * a result page's first load. top, shown and find walk fragments and view trees to locate what the
 * assertions check. recentPrefs and suggestions read the typed-search list and the keyword
 * database directly.
 */
package com.sellelix.snapemoji;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bottomview.ui.dialog.BottomViewDialog;
import com.sellelix.snapemoji.appwidget.AppWidgetActivity;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import layout.MySearchResultFragment;
import layout.maker.MyBragSearchResultFragment;
import layout.maker.MyBragTemplateFragment;
import layout.maker.MyDIYSearchResultFragment;
import layout.maker.search.MakerImageSearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    MainActivity main;

    @Before
    public void start() {
        main = AppHarness.start();
        // Registers MainActivity as the top task, so code that checks the top activity sends pages
        // into main.
        onTop(MainActivity.class);
    }

    /** Android names the app's own top activity; Robolectric's activity manager has to be told. */
    static void onTop(Class<?> activity) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The newest fragment of that class in the activity. */
    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        // Idling and running pending transactions first make newly committed fragments visible to
        // the loop. The loop keeps the last match in the fragment list, and returns null when
        // there is none.
        AppHarness.idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /**
     * Opens the search page of that type as a person does: the search box of 趣图 (Feature), 表情
     * (Emoji), 制作 (DIY), or of the brag templates reached through "+" (ZB).
     */
    SearchFeatureFragment openSearchPage(String type) {
        // ZB goes through the add button's sheet to the brag template page, whose search box is
        // focused rather than clicked.
        if (type.equals("ZB")) {
            main.findViewById(R.id.bottom_tab_add).performClick();
            ((BottomViewDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.brag_image).performClick();
            top(main, MyBragTemplateFragment.class).getView().findViewById(R.id.etSearch).requestFocus();
        } else {
            // Emoji and DIY pick their tabs; any other type, Feature included, picks the discovery
            // tab. The first shown etSearch is clicked, because pages that are hidden may hold a
            // box with the same id.
            main.findViewById(type.equals("Emoji") ? R.id.bottom_tab_emoji
                    : type.equals("DIY") ? R.id.bottom_tab_diy : R.id.bottom_tab_discovery).performClick();
            AppHarness.idle();
            shown(main.getWindow().getDecorView(), R.id.etSearch).performClick();
        }
        return top(main, SearchFeatureFragment.class);
    }

    /**
     * Depth-first search that returns the first view with this id that is shown, or null if there
     * is none.
     */
    static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text into the search box and presses the keyboard's search key. */
    static void search(SearchFeatureFragment page, String text) {
        EditText box = (EditText) page.getView().findViewById(R.id.etSearch);
        box.setText(text);
        // onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.idle();
    }

    /** The result list of a result page, once its first load has ended. */
    static RecyclerView results(final Fragment page) {
        // Takes the first RecyclerView inside searchresultview, then waits until
        // progressLinerLayout is no longer visible. A page without that view counts as loaded.
        final RecyclerView list = find(page.getView().findViewById(R.id.searchresultview), RecyclerView.class);
        AppHarness.waitFor("the results", () -> progressGone(page.getView()));
        return list;
    }

    static boolean progressGone(View root) {
        View progress = root.findViewById(R.id.progressLinerLayout);
        return progress == null || progress.getVisibility() != View.VISIBLE;
    }

    /**
     * Depth-first search that also checks the root and returns the first view of the class, or
     * null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> texts(View layout) {
        List<String> out = new ArrayList<>();
        // Every child must be a TextView; any other child throws ClassCastException.
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
            out.add(((TextView) ((ViewGroup) layout).getChildAt(i)).getText().toString());
        }
        return out;
    }

    static List<String> recentPrefs() {
        // Reads the list stored under the name TAKEOFFANDROID and the key Countries. The tests
        // expect null once nothing is stored.
        return PrefsListStore.loadList(RuntimeEnvironment.getApplication(), "TAKEOFFANDROID", "Countries");
    }

    /** What the keyword database suggests for the text, as the search page asks it. */
    static List<String> suggestions(String text) {
        // Only the first list delivered is returned. onFailed adds nothing, so only a successful
        // lookup ends the wait.
        final List<List<String>> got = new ArrayList<>();
        DataLayer.getInstance().findKeys(text, new DataLayer.LoadCallback<List<String>>() {
            public void onFinish(List<String> keys, int n) {
                got.add(keys);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int n) {
            }

            public void onProgress(String message, long current, long total, int n) {
            }
        });
        AppHarness.waitFor("the suggestions", () -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void typingSuggestsStoredKeywordsAlsoByPinyinOrTraditionalFormAndATapSearchesIt() {
        // The keywords arrive after login, so the test polls until both pinyin inputs return
        // matches.
        AppHarness.waitFor("the keywords fetched at login",
                () -> suggestions("mao").size() > 0 && suggestions("keai").size() > 0);
        SearchFeatureFragment page = openSearchPage("Feature");
        EditText box = (EditText) page.getView().findViewById(R.id.etSearch);
        final ListView list = (ListView) page.getView().findViewById(R.id.list_search);

        box.setText("mao");
        AppHarness.waitFor("suggestions", () -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        // "mao" must suggest 猫 first. "zzqx" matches nothing and hides the list. The traditional
        // form 可愛 suggests the simplified 可爱. Empty text hides the list at once, with no wait.
        assertEquals("猫", list.getAdapter().getItem(0));
        box.setText("zzqx");
        AppHarness.waitFor("no suggestions", () -> list.getVisibility() == View.GONE);
        box.setText("可愛");
        AppHarness.waitFor("suggestions", () -> list.getVisibility() == View.VISIBLE);
        assertEquals("可爱", list.getAdapter().getItem(0));
        box.setText("");
        assertEquals(View.GONE, list.getVisibility());
        box.setText("可愛");
        AppHarness.waitFor("suggestions", () -> list.getVisibility() == View.VISIBLE);

        // Clicking the first suggestion opens a result page titled with the keyword between #
        // signs followed by the clickmescrolltop string. It also saves the simplified keyword as
        // the only typed search.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MySearchResultFragment result = top(main, MySearchResultFragment.class);
        assertEquals("#可爱#  " + main.getString(R.string.clickmescrolltop),
                ((TextView) result.getView().findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Arrays.asList("可爱"), recentPrefs());
    }

    @Test
    public void emojiSearchListsTheMatchesAndKeepsTheKeywordAsARecentTag() {
        SearchFeatureFragment page = openSearchPage("Emoji");
        View recent = page.getView().findViewById(R.id.recentLayout);
        // The recent section stays hidden until a search has been made. Searching 猫 must return
        // two emojis and hide the bottom bar.
        assertEquals(View.GONE, recent.getVisibility());

        search(page, "猫");
        MySearchResultFragment result = top(main, MySearchResultFragment.class);
        assertEquals(2, results(result).getAdapter().getItemCount());
        assertFalse(main.isBottomBarVisible());

        // The web image search for the same keyword.
        result.getView().findViewById(R.id.showNet_result).performClick();
        assertNotNull(top(main, MakerImageSearchFragment.class));
        // The first pop leaves the web image search. The second leaves the result page and returns
        // to the search page, where 猫 must appear as a recent tag.
        main.getSupportFragmentManager().popBackStackImmediate();

        main.getSupportFragmentManager().popBackStackImmediate();
        AppHarness.waitFor("the recent tag", () -> recent.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("猫"), texts(page.getView().findViewById(R.id.mrecenttaglayout)));
    }

    @Test
    public void hotTagsComeFromTheServerAndClearingEmptiesTheRecentSearches() {
        SearchFeatureFragment page = openSearchPage("Emoji");
        final View hot = page.getView().findViewById(R.id.mfeaturetaglayout);
        AppHarness.waitFor("the hot tags", () -> ((ViewGroup) hot).getChildCount() > 0);
        List<String> tags = texts(hot);
        assertTrue(tags.toString(), tags.containsAll(Arrays.asList("可爱", "开心", "猫", "晚安")));

        // A hot tag searches its name.
        ((ViewGroup) hot).getChildAt(tags.indexOf("晚安")).performClick();
        MySearchResultFragment result = top(main, MySearchResultFragment.class);
        assertEquals(2, results(result).getAdapter().getItemCount());
        main.getSupportFragmentManager().popBackStackImmediate();
        search(page, "下班");
        main.getSupportFragmentManager().popBackStackImmediate();
        final View recent = page.getView().findViewById(R.id.recentLayout);
        final View recentTags = page.getView().findViewById(R.id.mrecenttaglayout);
        AppHarness.waitFor("two recent tags", () -> ((ViewGroup) recentTags).getChildCount() == 2);
        // The recent tags list the newest first. The typed-search list holds only 下班, because 晚安
        // was reached by tapping a hot tag rather than typing.
        assertEquals(Arrays.asList("下班", "晚安"), texts(recentTags));
        assertEquals(Arrays.asList("下班"), recentPrefs());

        page.getView().findViewById(R.id.clearHistoryButton).performClick();
        AppHarness.waitFor("the recent searches cleared", () -> recent.getVisibility() == View.GONE);
        // Clearing the history hides the recent section and leaves nothing stored, so the read
        // returns null.
        assertNull(recentPrefs());
    }

    @Test
    public void templateSearchListsTheMatchingTemplates() {
        search(openSearchPage("DIY"), "熊猫头");
        MyDIYSearchResultFragment result = top(main, MyDIYSearchResultFragment.class);
        // The three 熊猫头 templates and 猫猫问号, whose tag 猫 is part of the keyword.
        assertEquals(4, results(result).getAdapter().getItemCount());
    }

    @Test
    public void bragTemplateSearchListsTheMatchingTemplates() {
        search(openSearchPage("ZB"), "证书");
        MyBragSearchResultFragment result = top(main, MyBragSearchResultFragment.class);
        assertEquals(2, results(result).getAdapter().getItemCount());
    }

    @Test
    public void bragTemplateSearchOpensInTheWidgetWindowWhenThatIsOnTop() {
        // The widget activity is built and then registered as the top task. openSearchResult must
        // put the result page, with three matches for 朋友圈, into the widget and none into main.
        AppWidgetActivity widget = Robolectric.buildActivity(AppWidgetActivity.class).setup().get();
        onTop(AppWidgetActivity.class);
        MyBragSearchResultFragment.openSearchResult("朋友圈", true, widget);
        MyBragSearchResultFragment result = top(widget, MyBragSearchResultFragment.class);
        assertEquals(3, results(result).getAdapter().getItemCount());
        assertNull(top(main, MyBragSearchResultFragment.class));
    }

    @Test
    public void aKeywordNotInTheDataFindsNothingOnEveryPageButIsStillKeptAsRecent() {
        SearchFeatureFragment page = openSearchPage("Emoji");
        search(page, "火星文");
        assertEquals(0, results(top(main, MySearchResultFragment.class)).getAdapter().getItemCount());
        main.getSupportFragmentManager().popBackStackImmediate();
        final View recentTags = page.getView().findViewById(R.id.mrecenttaglayout);
        AppHarness.waitFor("the recent tag", () -> ((ViewGroup) recentTags).getChildCount() == 1);
        assertEquals(Arrays.asList("火星文"), texts(recentTags));
        // This second pop leaves the emoji search page. After the DIY search, both the result page
        // and its search page are popped before the ZB search.
        main.getSupportFragmentManager().popBackStackImmediate();

        search(openSearchPage("DIY"), "火星文");
        assertEquals(0, results(top(main, MyDIYSearchResultFragment.class)).getAdapter().getItemCount());
        main.getSupportFragmentManager().popBackStackImmediate();
        main.getSupportFragmentManager().popBackStackImmediate();

        search(openSearchPage("ZB"), "火星文");
        assertEquals(0, results(top(main, MyBragSearchResultFragment.class)).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyKeywordIsNeitherSearchedNorKept() {
        SearchFeatureFragment page = openSearchPage("Emoji");
        int pages = main.getSupportFragmentManager().getBackStackEntryCount();
        // A whitespace-only keyword sent with the search key and an empty box sent with the search
        // icon must both leave the back stack unchanged. They must open no result page and save no
        // recent entry.
        search(page, "   ");
        ((EditText) page.getView().findViewById(R.id.etSearch)).setText("");
        page.getView().findViewById(R.id.mSearchImage).performClick();
        AppHarness.idle();
        assertEquals(pages, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(top(main, MySearchResultFragment.class));
        assertNull(recentPrefs());
        assertFalse(main.isBottomBarVisible());

        // Leaving the search page brings the bottom bar back.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(main.isBottomBarVisible());
    }

    @Test
    public void aNewKeywordReloadsTheResultPageOnTopInsteadOfStackingAnother() {
        search(openSearchPage("Emoji"), "猫");
        MySearchResultFragment result = top(main, MySearchResultFragment.class);
        results(result);
        int pages = main.getSupportFragmentManager().getBackStackEntryCount();

        // A new keyword while a result page is on top must reload that same fragment: the
        // back-stack count stays the same, the title changes, and the page lists the two matches
        // for 晚安.
        MySearchResultFragment.openSearch("晚安", true, main);
        AppHarness.idle();
        assertEquals(pages, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("#晚安#  " + main.getString(R.string.clickmescrolltop),
                ((TextView) result.getView().findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(2, results(result).getAdapter().getItemCount());
    }

    @Test
    public void theTypedSearchesListKeepsNoRepeatsAndStartsOverAfterFourEntries() {
        Context app = RuntimeEnvironment.getApplication();
        // A repeated word moves to the end instead of appearing twice: a → a,b → b,a → b,a,c →
        // b,a,c,d.
        for (String word : new String[]{"a", "b", "a", "c", "d"}) {
            PrefsListStore.addToList(app, "TAKEOFFANDROID", "Countries", word);
        }
        assertEquals(Arrays.asList("b", "a", "c", "d"), recentPrefs());
        // Once the list holds four entries, the next word starts it over, so "e" leaves the list
        // as just e.
        PrefsListStore.addToList(app, "TAKEOFFANDROID", "Countries", "e");
        assertEquals(Arrays.asList("e"), recentPrefs());
    }
}
