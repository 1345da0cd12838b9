/*
 * Builds one reply row as a TextView whose text is HTML wrapped in custom commentator, receiver
 * and content tags. Html.fromHtml hands those tags to the given TagHandler. The reply and the list
 * it belongs to are stored as view tags, and CommentMovementMethod handles touches on the text.
 */
package layout.comment;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;

import java.util.List;

public class MyChildrenCommentView extends TextView {

	public MyChildrenCommentView(Context context) {
		super(context);
	}

	public static TextView createView(Context context, final MyCommentItem comment,
			Html.TagHandler tagHandler, List<MyCommentItem> childrenComments) {
		TextView itemView = (TextView) View.inflate(context, R.layout.children_comment_item_view,
				null);
		// 用自定义标签包住评论者、被回复者和内容，交给 tagHandler 处理
		String html;
		// Without a receiver the text reads "name: content"; with one, the author name, 回复 and the
		// receiver name come first.
		if (comment.towhoInfo == null) {
			html = String.format("<html><%s>%s</%s>: <%s>%s</%s></html>",
					"commentator", htmlText(comment.authorInfo.nickName),
					"commentator",
					"content", htmlText(comment.commentText), "content");
		} else {
			html = String.format("<html><%s>%s</%s> 回复 <%s>%s</%s>: <%s>%s</%s></html>",
					"commentator", htmlText(comment.authorInfo.nickName),
					"commentator",
					"receiver", htmlText(comment.towhoInfo.nickName), "receiver",
					"content", htmlText(comment.commentText), "content");
		}
		// Html.fromHtml does not know the three custom tags, so it passes each of them to
		// tagHandler.
		itemView.setText(Html.fromHtml(html, null, tagHandler));

		itemView.setClickable(true);
		itemView.setMovementMethod(LinkMovementMethod.getInstance());

		// 记下当前评论和所在列表，供点击处理时取回
		itemView.setTag(-20162, comment);
		itemView.setTag(-200162, childrenComments);
		// This replaces the LinkMovementMethod set above.
		itemView.setMovementMethod(CommentMovementMethod.getInstance());
		return itemView;
	}

	/**
	 * Escapes markup characters so a name or text cannot open or close a tag; null stays null.
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

}
