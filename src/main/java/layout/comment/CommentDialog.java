package layout.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.eMyParentResType;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.HashUtils;

import java.util.List;

import layout.user.RegisterLoginFragment;

/**
 * Dialogs of the comment pages (the input box for a comment or a reply, the menu of a comment) and
 * the sizing of comment lists that are shown whole inside a scrolling page.
 */
public class CommentDialog {

    /**
     * What the input dialog reports.
     */
    public interface InputCallback {
        /**
         * The send view was tapped. The callback checks the text and dismisses the dialog itself.
         */
        void onSubmit(Dialog dialog, EditText editText, TextView sendView);

        /**
         * Checked items of a dialog with choices. The input dialog has none and does not call it.
         */
        void onSelectionChanged(int[] selectedIndexes);

        /**
         * The dialog was cancelled with back or a tap outside it.
         */
        void onCancel();
    }

    /**
     * Runs once the step it waited for (signing in) is done.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * The entries of a comment's menu. onDelete is offered only for the user's own comments.
     */
    public interface CommentMenuCallback {
        void onReply();

        void onDelete(MyCommentItem comment);

        void onCopy();
    }

    /**
     * Called after a reply was added to a children list, so the owner can redraw it.
     */
    public interface ChildListCallback {
        void onFinished();
    }

    /**
     * Shows the input dialog for a comment or a reply. An anonymous user signs in first, and the
     * dialog opens once the login has finished.
     */
    public static void showInputDialog(final Activity activity, final String title, final InputCallback callback) {
        if (DataLayer.getInstance().isAnonymous()) {
            RegisterLoginFragment.showFragment(new ActionCallback() {
                @Override
                public void onAction() {
                    show(activity, title, callback);
                }
            });
            return;
        }
        show(activity, title, callback);
    }

    /**
     * Shows the input dialog at once, whoever is signed in: a title, a text box and a send view.
     */
    public static void show(Activity activity, String title, final InputCallback callback) {
        final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.comment_input_dialog);
        ((TextView) dialog.findViewById(R.id.comment_input_title)).setText(title);
        final EditText editText = (EditText) dialog.findViewById(R.id.comment_input_text);
        final TextView sendView = (TextView) dialog.findViewById(R.id.comment_input_send);
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSubmit(dialog, editText, sendView);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onCancel();
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Offers reply and copy for any comment, and delete when the signed-in user wrote it.
     */
    public static void showCommentMenu(Activity activity, final MyCommentItem comment, final CommentMenuCallback callback) {
        TYUserPublicInfo me = DataLayer.getInstance().getUserInfo();
        boolean own = me != null && me.userId != null && comment.authorInfo != null
                && me.userId.equals(comment.authorInfo.userId);
        String[] entries = own ? new String[]{"回复", "复制", "删除"} : new String[]{"回复", "复制"};
        new AlertDialog.Builder(activity).setItems(entries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    callback.onReply();
                } else if (which == 1) {
                    callback.onCopy();
                } else {
                    callback.onDelete(comment);
                }
            }
        }).show();
    }

    /**
     * Replies to a comment shown in a children list. The reply goes to the same top comment (the
     * child's parent) and names the child's author as the one answered. On success it is added to
     * the list kept under the tapped view's tag, and the callback redraws the list.
     */
    public static void showChildReplyDialog(final Activity activity, ListView childrenList, final View itemView,
                                            final MyCommentItem comment, final ChildListCallback callback) {
        String title = comment.authorInfo != null ? "回复" + comment.authorInfo.nickName : "我要说";
        showInputDialog(activity, title, new InputCallback() {
            @Override
            public void onSubmit(Dialog dialog, EditText editText, TextView sendView) {
                String content = editText.getText().toString();
                if (content.trim().equals("")) {
                    Toast.makeText(activity, "评论不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendView.setClickable(false);
                final MyCommentItem reply = new MyCommentItem();
                reply.resourceId = comment.resourceId;
                reply.resId = HashUtils.randomHash();
                reply.parentResId = comment.parentResId;
                reply.parentResType = eMyParentResType.Comment.ordinal();
                reply.commentText = content;
                reply.authorInfo = MyFeatureCommentFragment.currentUser;
                reply.towhoInfo = comment.authorInfo;
                DataLayer.getInstance().reportComment(reply, new DataLayer.LoadCallback<Boolean>() {
                    @Override
                    public void onProgress(String taskId, long doneSize, long totalSize, int userData) {
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onFinish(Boolean result, int userData) {
                        if (result) {
                            ((List<MyCommentItem>) itemView.getTag(-200162)).add(reply);
                            callback.onFinished();
                            Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "评论失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception error, int userData) {
                        if (status != HttpManage.eTYNetworkStatus.UserCancel) {
                            Toast.makeText(activity, DataLayer.getInstance().getStatusMessage(status), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onSelectionChanged(int[] selectedIndexes) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so a list inside a scrolling
     * page shows every row. A footer, when given, is shown only while the list has rows.
     */
    public static void fixListViewHeight(ListView listView, View footer) {
        ListAdapter adapter = listView.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        int width = listView.getWidth() > 0 ? listView.getWidth()
                : listView.getResources().getDisplayMetrics().widthPixels;
        int height = 0;
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, count - 1);
        listView.setLayoutParams(params);
        if (footer != null) {
            footer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sizes a feed item's hot-comment list and shows its "more comments" footer only when the
     * list has comments.
     */
    public static void attachTo(ListView listView, TextView footer) {
        fixListViewHeight(listView, footer);
    }
}
