/*
 * Runs Robolectric tests on the one-key maker. Typing a phrase on OneKeyHeadFragment and tapping a
 * button leads to OneKeyContentFragment, whose grid shows templates with the phrase on them. The
 * templates can be selected and shared, favourited, or replaced by the next batch. open() starts
 * MainActivity and taps the one-key entry in the "+" dialog, and make() goes on to enter a phrase
 * and wait for the grid. top() treats the last fragment as the current screen, and view() and
 * grid() look up views inside it. The main field is shared by the helpers and by the @After
 * method, which pops the back stack.
 */
package layout.onekey;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.onekey.MyEmojiItemViewOnekey;
import com.sellelix.snapemoji.utils.onekey.OnekeyAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import layout.common.MyImageAboveTextButton;
import layout.maker.OnekeyEditorView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneKeyTest {

    MainActivity main;

    /** Leaves the one-key screens the way a person does, by going back. */
    @After
    public void goBack() {
        if (main != null) {
            // popBackStackImmediate returns false once the stack is empty. Idling after each pop
            // lets the work it queued run before the next pop.
            while (main.getSupportFragmentManager().popBackStackImmediate()) {
                AppHarness.idle();
            }
        }
    }

    /** A phrase gives a batch of templates, the matching ones first, each with the phrase on it; the selected ones are shared together. */
    @Test
    public void aPhraseMakesABatchAndTheSelectedOnesAreSharedTogether() {
        make("熊猫头");
        List<String> shown = shownTemplates();
        assertEquals(8, shown.size());
        // Compared as a set because the order among the three matching templates is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("t01", "t02", "t08")), new HashSet<>(shown.subList(0, 3)));
        select(0);
        select(1);
        // The share bar appears once at least one cell is selected.
        assertEquals(View.VISIBLE, view(R.id.hide_shareLayout).getVisibility());

        Intent send = share("QQ", "com.tencent.mobileqq");
        // Two selections go out as ACTION_SEND_MULTIPLE with a list of two non-empty files.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            assertTrue(new File(file.getPath()).length() > 0);
        }
    }

    /** An empty or blank phrase only asks for text. */
    @Test
    public void anEmptyPhraseAsksForText() {
        open();
        // The empty string and the whitespace-only string get the same treatment.
        for (String phrase : new String[]{"", "   "}) {
            ((EditText) view(R.id.batchdiy_input_id)).setText(phrase);
            view(R.id.batchdiy_id).performClick();
            AppHarness.idle();
            assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
            assertTrue(top() instanceof OneKeyHeadFragment);
        }
    }

    /** A double tap on the "+" sheet's one-key entry opens the text screen once. */
    @Test
    public void aDoubleTapOpensTheTextScreenOnce() {
        main = AppHarness.start();
        main.findViewById(R.id.bottom_tab_add).performClick();
        View entry = ShadowDialog.getLatestDialog().findViewById(R.id.onekey_image);
        // Both taps happen before any idle, so the second one comes before the first one's
        // transaction has run. Only one OneKeyHeadFragment may result.
        entry.performClick();
        entry.performClick();
        AppHarness.idle();
        int heads = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof OneKeyHeadFragment) heads++;
        }
        assertEquals(1, heads);
    }

    /** One selected emoji goes with SEND and a single stream; without the app there is only a hint. */
    @Test
    public void oneSelectedGoesAsASingleStreamAndAMissingAppOnlyHints() {
        make("对话");
        select(0);
        // The target app is not installed yet, because share() below installs it, so the tap only
        // shows the hint toast.
        shareButton("QQ").performClick();
        assertEquals("请安装腾讯QQ客户端分享", ShadowToast.getTextOfLatestToast());

        Intent send = share("QQ", "com.tencent.mobileqq");
        // A single selection uses ACTION_SEND with one Uri in EXTRA_STREAM rather than a list.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** 换一批 asks for the next page and drops the selection; the stand-in's 8 templates fill one page. */
    @Test
    public void nextBatchAsksForTheNextPageAndDropsTheSelection() {
        final OneKeyContentFragment content = make("举牌");
        select(0);
        view(R.id.search_next_id).performClick();
        // The page index moves to 1 as soon as the button is tapped. The item count reaching zero
        // later shows that the next page's reply has replaced the batch.
        assertEquals(1, content.pageIndex);
        assertTrue(OnekeyAdapter.getInstance().getSelectedEmojis().isEmpty());
        AppHarness.waitFor("the next batch", () -> OnekeyAdapter.getInstance().getItemCount() == 0);
    }

    /** The favourite button makes that one emoji and keeps it in the favourites under the phrase's id. */
    @Test
    public void favouriteMakesThatOneAndKeepsIt() throws Exception {
        make("加油");
        MyEmojiItemViewOnekey cell = cell(0);
        cell.findViewById(R.id.id_item_favorite).performClick();
        // The favourite's id is the hash of the template's resId joined with the phrase. For
        // example, template "t01" with this phrase gives hashString("t01加油").
        final String id = HashUtils.hashString(OnekeyAdapter.getInstance().emojis.get(0).resId + "加油");
        final List<MyEmojiItem> favorites = new ArrayList<>();
        // Each poll clears the list, asks DataLayer for the favourites, and idles so the callback
        // can fill the list. It passes only when the first favourite has the expected id.
        AppHarness.waitFor("the favourite", () -> {
            favorites.clear();
            DataLayer.getInstance().getFavorites(new DataLayer.LoadCallback<List<MyEmojiItem>>() {
                @Override
                public void onFinish(List<MyEmojiItem> data, int source) {
                    favorites.addAll(data);
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int source) {
                }

                @Override
                public void onProgress(String url, long current, long total, int source) {
                }
            });
            AppHarness.idle();
            return !favorites.isEmpty() && favorites.get(0).resId.equals(id);
        });
        // hqImageUrl is a local file path here, and that file must not be empty.
        assertTrue(new File(favorites.get(0).hqImageUrl).length() > 0);
    }

    /** Opens the one-key maker from the "+" sheet. */
    void open() {
        main = AppHarness.start();
        main.findViewById(R.id.bottom_tab_add).performClick();
        // getLatestDialog returns the "+" sheet that the tab tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.onekey_image).performClick();
        AppHarness.idle();
    }

    /** Makes a batch for the phrase. */
    OneKeyContentFragment make(String phrase) {
        open();
        ((EditText) view(R.id.batchdiy_input_id)).setText(phrase);
        view(R.id.batchdiy_id).performClick();
        AppHarness.idle();
        final OneKeyContentFragment content = (OneKeyContentFragment) top();
        assertEquals("一键生成", ((TextView) view(R.id.toolbar_title)).getText().toString());
        // Waits until the fragment has search results and the grid shows more than one cell.
        AppHarness.waitFor("the batch", () -> content.searchItems != null && grid().getChildCount() > 1);
        return content;
    }

    /** The cell at position, once it shows its template with the phrase on it. */
    MyEmojiItemViewOnekey cell(int position) {
        // The position is a child index of the grid, so it matches the adapter position only while
        // the grid is not scrolled.
        final MyEmojiItemViewOnekey cell = (MyEmojiItemViewOnekey) grid().getChildAt(position).findViewById(R.id.id_item_image);
        final OnekeyEditorView editor = (OnekeyEditorView) cell.findViewById(R.id.onekeyeditorview);
        final String phrase = ((OneKeyContentFragment) top()).contentId;
        // A cell counts as ready once one of its text views holds the fragment's contentId and its
        // editor's GIF view has a drawable.
        AppHarness.waitFor("the phrase on cell " + position, () -> texts(cell).contains(phrase)
                && editor.gifView != null && editor.gifView.getDrawable() != null);
        return cell;
    }

    void select(int position) {
        cell(position).performClick();
        AppHarness.idle();
    }

    /** Taps the share target with the app installed and returns what is sent to it. */
    Intent share(String target, String app) {
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = app;
        // Registers a package with that name in the shadow package manager, so the app counts as
        // installed.
        shadowOf(main.getPackageManager()).installPackage(info);
        shareButton(target).performClick();
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent. Each getNextStartedActivity call
        // takes the next started activity off the queue, so any non-chooser starts are skipped
        // until a chooser appears.
        AppHarness.waitFor("the share", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent must target the
        // installed app.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app, send.getPackage());
        return send;
    }

    MyImageAboveTextButton shareButton(String title) {
        final RecyclerView buttons = (RecyclerView) view(R.id.shareView);
        AppHarness.waitFor("the share buttons", () -> buttons.getChildCount() > 0);
        // Matches buttons by their label text and fails the test when no button has that label.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            MyImageAboveTextButton button = (MyImageAboveTextButton) buttons.getChildAt(i);
            if (button.textView.getText().toString().equals(title)) {
                return button;
            }
        }
        throw new AssertionError("no share button " + title);
    }

    List<String> shownTemplates() {
        List<String> out = new ArrayList<>();
        for (MyEmojiTemplateSearchItem item : OnekeyAdapter.getInstance().emojis) {
            out.add(item.resId);
        }
        return out;
    }

    RecyclerView grid() {
        return (RecyclerView) view(R.id.onekey_recycler_id);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    /**
     * The most recently added fragment counts as the current screen. With no fragments, get(-1)
     * throws.
     */
    Fragment top() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /**
     * Collects text depth-first. The TextView check comes first, so EditTexts and buttons count as
     * text. A ViewGroup's children are searched recursively, and any other view adds nothing.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
