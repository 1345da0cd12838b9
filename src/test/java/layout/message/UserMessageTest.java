/*
 * Runs Robolectric tests on the notice list, which shows answers to the app user's own comments.
 * myComment posts a comment as that user through DataLayer and waits until it succeeds. The start,
 * person, post and waitFor helpers from FeatureCommentTest create another user and post an answer.
 * The tests then check the badge, the content of a notice row, and opening the comment page from a
 * row. They also check that an answer to a removed comment only shows a toast.
 */
package layout.message;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.eMyParentResType;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import layout.comment.MyFeatureCommentFragment;

import static layout.comment.FeatureCommentTest.person;
import static layout.comment.FeatureCommentTest.post;
import static layout.comment.FeatureCommentTest.start;
import static layout.comment.FeatureCommentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {

    /** Posts a comment as the app's own user, through the app; returns its id. */
    static String myComment(String resId, String text) {
        // A new random resId makes each call a separate comment. Because resourceId and
        // parentResId both equal the target id and parentResType is Emoji, the comment sits
        // directly on that resource.
        MyCommentItem c = new MyCommentItem();
        c.resId = HashUtils.randomHash();
        c.resourceId = resId;
        c.parentResId = resId;
        c.parentResType = eMyParentResType.Emoji.ordinal();
        c.commentText = text;
        // The anonymous callback can't assign a local variable, so it records results in a list.
        // Failures are not recorded, so only a success lets the wait end.
        final List<Boolean> done = new ArrayList<>();
        DataLayer.getInstance().reportComment(c, new DataLayer.LoadCallback<Boolean>() {
            public void onFinish(Boolean ok, int n) {
                done.add(ok);
            }

            public void onFailed(HttpManage.eTYNetworkStatus s, Exception e, int n) {
            }

            public void onProgress(String m, long p, long t, int n) {
            }
        });
        waitFor("my comment", () -> done.contains(true));
        return c.resId;
    }

    /**
     * Takes the view of the last MyUserMessageFragment found and waits until its adapter has at
     * least one notice. That fragment must already be added: otherwise page stays null and
     * findViewById throws.
     */
    static ListView openMessages(MainActivity main) {
        AppHarness.idle();
        View page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyUserMessageFragment) {
                page = f.getView();
            }
        }
        final ListView list = (ListView) page.findViewById(R.id.message_list);
        waitFor("the notices", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void badgeOpensTheNoticesAndANoticeOpensItsComments() throws Exception {
        // start() runs once before posting and again at 191, so the activity checked below is
        // created after the answer exists.
        start();
        String mine = myComment("f12", "生日快乐呀");
        String other = person("回复者");
        // The other user answers comment mine on resource f12.
        post(other, "f12", mine, "同乐同乐");

        final MainActivity main = start();
        final TextView badge = (TextView) main.findViewById(R.id.message_count);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.message_remind).performClick();
        final ListView list = openMessages(main);
        assertEquals("消息", ((Toolbar) main.findViewById(R.id.message_toolbar)).getTitle().toString());
        // Passing null as convertView builds a fresh row from the adapter.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("回复者", text(row, R.id.name));
        assertEquals("同乐同乐", text(row, R.id.content));
        // A row shows the answerer's name, the answer, and the text of the original comment.
        assertEquals("生日快乐呀", text(row, R.id.original_text));

        // Tapping the row opens the comment page for the resource, found among the fragments by
        // its type.
        list.performItemClick(row, 0, 0);
        AppHarness.idle();
        MyFeatureCommentFragment page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFeatureCommentFragment) {
                page = (MyFeatureCommentFragment) f;
            }
        }
        assertEquals("生日快乐", ((TextView) page.getView().findViewById(R.id.giftitle_view)).getText().toString());

        // notices already listed are not counted again: one new answer shows 1
        post(other, "f12", mine, "再乐一次");
        // Asks for the count directly instead of waiting for a refresh. Only the unseen answer
        // counts, so the badge shows 1.
        DataLayer.getInstance().refreshCommentNoticeCount();
        waitFor("the new count", () -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void answerToADeletedCommentSaysSoAndOpensNothing() throws Exception {
        MainActivity main = start();
        String mine = myComment("f13", "无语了");
        post(person("回复者"), "f13", mine, "我也是");
        final List<Boolean> removed = new ArrayList<>();
        DataLayer.getInstance().removeComment(mine, "f13", new DataLayer.LoadCallback<Boolean>() {
            public void onFinish(Boolean ok, int n) {
                removed.add(ok);
            }

            public void onFailed(HttpManage.eTYNetworkStatus s, Exception e, int n) {
            }

            public void onProgress(String m, long p, long t, int n) {
            }
        });
        // Once removal succeeds, the answer still exists but its original comment does not.
        waitFor("the removal", () -> removed.contains(true));

        // Opens the notice list directly rather than through the badge.
        MyUserMessageFragment.show();
        ListView list = openMessages(main);
        int i = 0;
        // Makes no assumption about row order and scans until the answer's text matches. If no row
        // matches, the scan runs past the adapter's end.
        while (!"我也是".equals(text(list.getAdapter().getView(i, null, list), R.id.content))) {
            i++;
        }
        View row = list.getAdapter().getView(i, null, list);
        assertEquals("原评论已删除", text(row, R.id.original_text));
        list.performItemClick(row, i, i);
        // The tap only shows a toast with the same text as the row, and no comment page is added.
        assertEquals("原评论已删除", ShadowToast.getTextOfLatestToast());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertTrue(!(f instanceof MyFeatureCommentFragment));
        }
    }
}
