/*
 * Robolectric tests of the feature comment page. Each test starts the app signed out and waits for
 * the anonymous login. It then opens MyFeatureCommentFragment for a feature loaded through
 * DataLayer and drives the page through its views, dialogs and drag gestures. Other people act
 * through api(), which sends HTTP requests straight to the server AppHarness runs. This lets a
 * test compare what the server stores with what the page shows. Polling uses a waitFor that also
 * moves the main looper's clock forward.
 */
package layout.comment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.TYExternalLoginData;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.XorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import layout.MyFeatureDetailFragment;
import layout.user.RegisterLoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeatureCommentTest {

    // ---- helpers shared with layout.message.UserMessageTest ----

    /** Like AppHarness.waitFor, but lets the main looper's clock run, for the app's delayed posts. */
    public static void waitFor(String what, final Callable<Boolean> condition) {
        // Each poll first advances the main looper by 100 ms, so posts delayed by up to that much
        // run before the condition is checked. Longer delays take several polls.
        AppHarness.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** A call to the server stand-in as another person would make it (token null: a sign-in). */
    public static JsonElement api(String token, String path, String json) throws Exception {
        // The path may carry a query string, as in emoji/newcmmts?resid=f02.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHarness.server().port() + "/api/" + path).openConnection();
        // With no token, no Authorization header is sent; person() relies on this to sign in.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // A null json sends a request with no body. Setting doOutput and writing a body makes
        // HttpURLConnection send a POST instead of its default GET.
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The request body and the response body both pass through the same
                // XorUtils.xorEncrypt call, one in each direction.
                out.write(XorUtils.xorEncrypt(json).getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status, which fails the calling test.
        byte[] body = c.getInputStream().readAllBytes();
        return JsonParser.parseString(XorUtils.xorEncrypt(new String(body, StandardCharsets.UTF_8)));
    }

    /** Another person's token on the server stand-in. */
    public static String person(String name) throws Exception {
        // Signs in through the external-login endpoint, using the name as both user id and
        // nickname, and returns access_token from the answer. The name is placed into the JSON
        // unescaped, so it must not contain a quote or backslash. The same holds for text in
        // post().
        return api(null, "Account/MyExternalLogin", "{\"provider\":\"qq\",\"userId\":\"" + name
                + "\",\"accessToken\":\"t\",\"userNick\":\"" + name + "\"}").getAsJsonObject().get("access_token").getAsString();
    }

    /** Posts a comment as that person: on the resource, or answering a comment when parent is given. */
    public static void post(String token, String resId, String parent, String text) throws Exception {
        // parentResId and parentResType are added only when a parent is given; otherwise the
        // comment goes directly on the resource.
        api(token, "emoji/addcomment", "{\"resourceId\":\"" + resId + "\",\"commentText\":\"" + text + "\""
                + (parent == null ? "" : ",\"parentResId\":\"" + parent + "\",\"parentResType\":2") + "}");
    }

    /** The feature as the app loads it from the server stand-in. */
    public static MyEmojiFeatureItem feature(String id) {
        // Loads the hot feature list through the app's DataLayer with a new CountHolder. Failures
        // are ignored, so a failed load shows only as the wait not ending. The search runs over
        // whatever had arrived when found first became non-empty.
        final List<MyEmojiFeatureItem> found = new ArrayList<>();
        DataLayer.getInstance().loadHotFeatureList(new DataLayer.CountHolder(), new DataLayer.LoadCallback<DataLayer.PageResult<MyEmojiFeatureItem>>() {
            public void onFinish(DataLayer.PageResult<MyEmojiFeatureItem> page, int n) {
                found.addAll(page.items);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int n) {
            }

            public void onProgress(String message, long progress, long total, int n) {
            }
        });
        waitFor("the features", () -> !found.isEmpty());
        for (MyEmojiFeatureItem f : found) {
            if (f.resId.equals(id)) {
                return f;
            }
        }
        // Fails, giving the number of loaded features, when the id is not among them.
        throw new AssertionError(id + " not in " + found.size() + " features");
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // Idling first lets pending fragment transactions finish. The scan then runs from the end
        // of the fragment list, so the last matching fragment wins. It returns null when none
        // matches.
        AppHarness.idle();
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
        }
        return null;
    }

    /** Opens the comments page of the feature and waits for its new-comment list. */
    static View openComments(MainActivity main, MyEmojiFeatureItem f) {
        // openFragment is static and takes no activity; the opened page is then found as the last
        // MyFeatureCommentFragment in the manager.
        MyFeatureCommentFragment.openFragment(f, "test");
        final View page = shown(main, MyFeatureCommentFragment.class).getView();
        // Loading counts as done once either the empty marker is visible or the new-comment list
        // has at least one row.
        waitFor("the comments", () -> page.findViewById(R.id.nocomments).getVisibility() == View.VISIBLE
                || ((ListView) page.findViewById(R.id.newcommentlist)).getAdapter().getCount() > 0);
        return page;
    }

    static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh through getView with no view to reuse, so the texts come
            // from the adapter's current data, not from views on screen.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString());
        }
        return out;
    }

    /** The row of the new-comment list showing that text. */
    static View row(View page, String text) {
        ListView list = (ListView) page.findViewById(R.id.newcommentlist);
        List<String> all = texts(list);
        assertTrue(text + " in " + all, all.contains(text));
        // The row is a new detached view built by the adapter. The looper idles so anything posted
        // while binding runs before the caller uses the row.
        View row = list.getAdapter().getView(all.indexOf(text), null, list);
        AppHarness.idle();
        return row;
    }

    /** Starts the app and waits for its anonymous login (an earlier test's sign-in is dropped first). */
    public static MainActivity start() {
        HttpManage.getInstance().logout();
        MainActivity main = AppHarness.start();
        // The anonymous login counts as done once DataLayer has user info.
        waitFor("the anonymous login", () -> DataLayer.getInstance().getUserInfo() != null);
        return main;
    }

    static void signIn() {
        // Signs in through the app's own DataLayer with a fixed test user. The wait ends only when
        // the user info carries this nickname, which shows the anonymous user was replaced.
        TYExternalLoginData data = new TYExternalLoginData();
        data.provider = "qq";
        data.userId = "comment-tester";
        data.accessToken = "token";
        data.userNick = "评论测试者";
        DataLayer.getInstance().externalLogin(data, null);
        waitFor("the sign-in", () -> "评论测试者".equals(DataLayer.getInstance().getUserInfo().nickName));
    }

    static Dialog inputDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is showing and holds the comment input, so another kind
        // of dialog is not taken for it.
        assertTrue(d != null && d.isShowing() && d.findViewById(R.id.comment_input_text) != null);
        return d;
    }

    static void send(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.comment_input_text)).setText(text);
        // The send click runs whatever the text is; rules such as refusing blank text are left to
        // the app.
        dialog.findViewById(R.id.comment_input_send).performClick();
    }

    static List<String> serverTexts(String token, String resId) throws Exception {
        List<String> out = new ArrayList<>();
        // Lists only the top-level comment texts on the resource, as the given person reads them;
        // replies are not included.
        for (JsonElement c : api(token, "emoji/newcmmts?resid=" + resId, null).getAsJsonObject().getAsJsonArray("resList")) {
            out.add(c.getAsJsonObject().get("commentText").getAsString());
        }
        return out;
    }

    static JsonObject serverComment(String token, String resId, String text) throws Exception {
        // Searches each top-level comment, then its childrenComments, one level deep, and returns
        // the first match. It returns null when no comment has that text.
        for (JsonElement c : api(token, "emoji/newcmmts?resid=" + resId, null).getAsJsonObject().getAsJsonArray("resList")) {
            if (c.getAsJsonObject().get("commentText").getAsString().equals(text)) {
                return c.getAsJsonObject();
            }
            for (JsonElement k : c.getAsJsonObject().getAsJsonArray("childrenComments")) {
                if (k.getAsJsonObject().get("commentText").getAsString().equals(text)) {
                    return k.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static void drag(View view, float fromY, float toY) {
        // Sends a down, four evenly spaced moves and an up, all at x = 50, 10 ms apart and 50 ms
        // in total. For example, 100 to 700 moves through 250, 400, 550 and 700. The tests drag
        // down to refresh and up to load more.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    // ---- the jobs ----

    @Test
    public void pageShowsHotAndNewCommentsWithReplies() {
        MainActivity main = start();
        // Feature f01 must come with both hot comments and a comment that has a reply.
        View page = openComments(main, feature("f01"));
        assertEquals("早安打工人", ((TextView) page.findViewById(R.id.giftitle_view)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.hotcomments_Ly).getVisibility());
        assertEquals("打工人打工魂", texts((ListView) page.findViewById(R.id.hotcommentlist)).get(0));
        View row = row(page, "早上好呀");
        assertEquals("表情君", ((TextView) row.findViewById(R.id.name)).getText().toString());
        ListView replies = (ListView) row(page, "打工人打工魂").findViewById(R.id.children_commentlist);
        // Reply lines are single TextViews that join the replier's name, 回复, the name answered, a
        // colon and the text.
        assertEquals("小编 回复 路人甲: 一起加油", ((TextView) replies.getAdapter().getView(0, null, replies)).getText().toString());
    }

    /** An open comment page comes back, with its feature, when the main screen is recreated. */
    @Test
    public void anOpenCommentPageIsBackAfterTheMainScreenIsRecreated() {
        MainActivity main = start();
        openComments(main, feature("f01"));
        // recreate builds a new MainActivity, so the page is looked up through
        // MainActivity.getInstance() and not through main.
        main.recreate();
        AppHarness.idle();
        View page = shown(MainActivity.getInstance(), MyFeatureCommentFragment.class).getView();
        assertEquals("早安打工人", ((TextView) page.findViewById(R.id.giftitle_view)).getText().toString());
    }

    @Test
    public void anonymousUserSignsInThenPostsAndEmptyTextIsRefused() throws Exception {
        MainActivity main = start();
        View page = openComments(main, feature("f02"));
        // Tapping the input while anonymous must open the login page before any input dialog.
        page.findViewById(R.id.input_comment).performClick();
        RegisterLoginFragment login = shown(main, RegisterLoginFragment.class);
        assertNotNull("the login page opens first", login);
        login.getView().findViewById(R.id.qqImageView).performClick();
        // After signing in from the login page, the input dialog must open without another tap.
        waitFor("the input dialog after signing in", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.comment_input_text) != null);
        Dialog dialog = inputDialog();
        assertEquals("我也说一句", ((TextView) dialog.findViewById(R.id.comment_input_title)).getText().toString());

        // Three spaces must be refused with a toast, the dialog must stay open, and nothing may
        // reach the server; the server is read as another person.
        send(dialog, "   ");
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        String other = person("看客");
        assertFalse(serverTexts(other, "f02").contains("   "));

        send(dialog, "周一见");
        // A valid post closes the dialog at once, before the server's answer is awaited.
        assertFalse(dialog.isShowing());
        waitFor("the posted comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverTexts(other, "f02").contains("周一见"));
        // The new comment must lead the new-comment list.
        assertEquals("周一见", texts((ListView) page.findViewById(R.id.newcommentlist)).get(0));
    }

    @Test
    public void repliesGoToTheTopCommentAndNameWhoIsAnswered() throws Exception {
        MainActivity main = start();
        signIn();
        View page = openComments(main, feature("f03"));
        View top = row(page, "这只猫好可爱");
        top.findViewById(R.id.replyButton).performClick();
        Dialog dialog = inputDialog();
        // replyButton on a top comment titles the dialog with that comment's author. The server
        // must store the reply with c04, the top comment's id, as its parent.
        assertEquals("回复路人甲", ((TextView) dialog.findViewById(R.id.comment_input_title)).getText().toString());
        send(dialog, "是呀");
        waitFor("the reply", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        String other = person("看客");
        JsonObject reply = serverComment(other, "f03", "是呀");
        assertEquals("c04", reply.get("parentResId").getAsString());

        // a reply to a reply stays under the top comment and names the one answered
        ListView children = (ListView) row(page, "这只猫好可爱").findViewById(R.id.children_commentlist);
        TextView child = (TextView) children.getAdapter().getView(0, null, children);
        assertEquals("表情君 回复 路人甲: 想撸猫", child.getText().toString());
        // The clickable span at the line's last character opens the same menu as a row; item 0 of
        // that menu is reply.
        Spanned line = (Spanned) child.getText();
        ClickableSpan[] spans = line.getSpans(line.length() - 1, line.length(), ClickableSpan.class);
        spans[0].onClick(child);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("回复", "复制"), Arrays.asList(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        dialog = inputDialog();
        assertEquals("回复表情君", ((TextView) dialog.findViewById(R.id.comment_input_title)).getText().toString());
        // Resetting the toast makes the wait below see the second reply's toast, not the one left
        // from the first reply.
        ShadowToast.reset();
        send(dialog, "一起撸");
        waitFor("the second reply", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        reply = serverComment(other, "f03", "一起撸");
        // Even when answering a reply, the parent stays the top comment c04. The person answered
        // is carried in towhoInfo.
        assertEquals("c04", reply.get("parentResId").getAsString());
        assertEquals("表情君", reply.getAsJsonObject("towhoInfo").get("nickName").getAsString());
        assertEquals(3, children.getAdapter().getCount());
    }

    @Test
    public void onlyOwnCommentsCanBeDeletedAndAnyCopied() throws Exception {
        MainActivity main = start();
        signIn();
        MyEmojiFeatureItem f = feature("f04");
        View page = openComments(main, f);
        page.findViewById(R.id.input_comment).performClick();
        send(inputDialog(), "下班快乐");
        waitFor("the posted comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        String other = person("路过");
        post(other, "f04", null, "别人的评论");
        // Closing and reopening the page makes it load the other person's comment from the server.
        main.getSupportFragmentManager().popBackStackImmediate();
        page = openComments(main, f);

        row(page, "别人的评论").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("回复", "复制"), Arrays.asList(shadowOf(menu).getItems()));
        // Item 1 is copy; the clipboard must then hold the comment's text.
        shadowOf(menu).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("别人的评论", clipboard.getText().toString());

        row(page, "下班快乐").performClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        // Only the signed-in user's own comment adds a third item, delete, which item 2 picks.
        assertEquals(Arrays.asList("回复", "复制", "删除"), Arrays.asList(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(2);
        final ListView list = (ListView) page.findViewById(R.id.newcommentlist);
        waitFor("the deletion", () -> !texts(list).contains("下班快乐"));
        // After the deletion, only the other person's comment is left on the server.
        assertEquals(Arrays.asList("别人的评论"), serverTexts(other, "f04"));
    }

    @Test
    public void deletingOwnCommentAfterLoadingMoreListsEachOtherCommentOnce() throws Exception {
        MainActivity main = start();
        signIn();
        View page = openComments(main, feature("f13"));
        page.findViewById(R.id.input_comment).performClick();
        send(inputDialog(), "我的一条");
        waitFor("the posted comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        String other = person("话多的人");
        // One own post plus ten more by another person make 11. The list is newest first, so a
        // refresh shows ten rows and the pull-up brings the own post as the 11th.
        for (int i = 1; i <= 10; i++) {
            post(other, "f13", null, "第" + i + "句");
        }
        View pull = page.findViewById(R.id.pulltorefreshview);
        final ListView list = (ListView) page.findViewById(R.id.newcommentlist);
        drag(pull, 100, 700);
        waitFor("the refreshed list", () -> list.getAdapter().getCount() == 10);
        drag(pull, 700, 100);
        waitFor("the next page", () -> list.getAdapter().getCount() == 11);
        row(page, "我的一条").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor("the deletion", () -> !texts(list).contains("我的一条"));
        // Ten distinct texts and ten rows: deleting from a list that grew by loading more must not
        // leave any row twice.
        assertEquals(10, new java.util.HashSet<>(texts(list)).size());
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void thePublishButtonTakesAnotherCommentAfterAPost() {
        MainActivity main = start();
        signIn();
        View page = openComments(main, feature("f14"));
        ((TextView) page.findViewById(R.id.input_comment)).setText("周末见");
        View publish = page.findViewById(R.id.btn_publish_comment);
        publish.performClick();
        waitFor("the posted comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a post the button must be clickable again so another comment can be sent.
        assertTrue(publish.isClickable());
    }

    @Test
    public void likingACommentCountsOnceAndUnlikingTakesItBack() throws Exception {
        MainActivity main = start();
        View page = openComments(main, feature("f07"));
        View row = row(page, "真的太难了");
        TextView count = (TextView) row.findViewById(R.id.likeCount);
        // The count and the selected state change at once on click, before any server answer.
        int before = Integer.parseInt(count.getText().toString());
        row.findViewById(R.id.upButton).performClick();
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        assertTrue(row.findViewById(R.id.upButton).isSelected());
        String other = person("看客");
        // The server's count is read as another person and must rise by exactly one.
        waitFor("the like on the server", () -> serverComment(other, "f07", "真的太难了").get("likeCount").getAsInt() == before + 1);

        // The row is rebuilt from the adapter to check that the liked state is kept in the list
        // data, not only in the old view.
        row = row(page, "真的太难了");
        final View up = row.findViewById(R.id.upButton);
        waitFor("the liked state", up::isSelected);
        up.performClick();
        // Unliking deselects at once, and the server's count must return to its starting value.
        assertFalse(up.isSelected());
        waitFor("the unlike on the server", () -> serverComment(other, "f07", "真的太难了").get("likeCount").getAsInt() == before);
    }

    /** A like that the server counts with another person's like shows the server's count. */
    @Test
    public void aLikedCommentShowsTheCountTheServerAnswers() throws Exception {
        MainActivity main = start();
        final View page = openComments(main, feature("f08"));
        String other = person("也来点赞");
        post(other, "f08", null, "新年好");
        drag(page.findViewById(R.id.pulltorefreshview), 100, 700);
        final ListView list = (ListView) page.findViewById(R.id.newcommentlist);
        waitFor("the refreshed list", () -> texts(list).contains("新年好"));
        // Another person likes c07 directly on the server after the page has loaded, so the page's
        // count lags by one. After this page's own like, the shown count must reach before + 2,
        // the count the server answers, not before + 1.
        api(other, "emoji/likecomment?commentid=c07&isLike=true", null);
        View row = row(page, "新年快乐，万事如意");
        final int before = Integer.parseInt(((TextView) row.findViewById(R.id.likeCount)).getText().toString());
        row.findViewById(R.id.upButton).performClick();
        waitFor("the server's count", () -> String.valueOf(before + 2).equals(
                ((TextView) row(page, "新年快乐，万事如意").findViewById(R.id.likeCount)).getText().toString()));
    }

    @Test
    public void pullDownRefreshesAndPullUpLoadsTheNextTen() throws Exception {
        MainActivity main = start();
        View page = openComments(main, feature("f09"));
        // f09 starts with no comments, so the empty marker is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.nocomments).getVisibility());
        String other = person("刷屏的人");
        // Eleven posts: the refresh must show the ten newest, led by number 11. The pull-up must
        // add number 1 as the 11th row.
        for (int i = 1; i <= 11; i++) {
            post(other, "f09", null, "第" + i + "条");
        }
        View pull = page.findViewById(R.id.pulltorefreshview);
        final ListView list = (ListView) page.findViewById(R.id.newcommentlist);
        drag(pull, 100, 700);
        waitFor("the refreshed list", () -> list.getAdapter().getCount() == 10);
        assertEquals("第11条", texts(list).get(0));
        assertEquals(View.GONE, page.findViewById(R.id.nocomments).getVisibility());

        drag(pull, 700, 100);
        waitFor("the next page", () -> list.getAdapter().getCount() == 11);
        assertEquals("第1条", texts(list).get(10));
    }

    /** Of two comment pages stacked, the one below still refreshes its own list once the top one is closed. */
    @Test
    public void thePageBelowRefreshesItsOwnListAfterTheTopPageCloses() throws Exception {
        MainActivity main = start();
        View page = openComments(main, feature("f10"));
        openComments(main, feature("f11"));
        // The f11 page is closed before f10 is refreshed. The wait ends when the f10 list's layout
        // height is positive, which this test takes as the list having been refreshed.
        main.getSupportFragmentManager().popBackStackImmediate();
        post(person("楼下的人"), "f10", null, "还有人吗");
        drag(page.findViewById(R.id.pulltorefreshview), 100, 700);
        final ListView list = (ListView) page.findViewById(R.id.newcommentlist);
        waitFor("the refreshed list", () -> list.getLayoutParams().height > 0);
    }

    @Test
    public void tappingTheLoadedPictureOpensTheFeatureDetail() {
        MainActivity main = start();
        MyEmojiFeatureItem f = feature("f06");
        View page = openComments(main, f);
        page.findViewById(R.id.gifview).performClick();
        // The first tap only loads the full picture. Once it is cached, the page is reopened, and
        // the second tap must open MyFeatureDetailFragment.
        waitFor("the full picture", () -> MyImageManage.getInstance().hasCache(AppSettings.getInstance().getBestImageUrl(f)));
        main.getSupportFragmentManager().popBackStackImmediate();
        page = openComments(main, f);
        page.findViewById(R.id.gifview).performClick();
        assertNotNull(shown(main, MyFeatureDetailFragment.class));
    }
}
