package layout.comment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.TYUserPublicInfo;

import org.xml.sax.XMLReader;

/**
 * Turns the commentator, receiver and content tags of a children comment line (see
 * MyChildrenCommentView) into clickable spans. A tap reads the comment back from the tapped view's
 * tag and reports it to the listener.
 */
public class CommentItemHelper implements Html.TagHandler {

    /**
     * Taps on the parts of a children comment line.
     */
    public interface CommentActionListener {
        void onCommentatorClick(View view, TYUserPublicInfo authorInfo);

        void onReceiverClick(View view, TYUserPublicInfo authorInfo);

        /**
         * towho is the comment's author, the one a reply would answer.
         */
        void onContentClick(View view, MyCommentItem comment, TYUserPublicInfo towho);
    }

    private final int nameColor;
    private final CommentActionListener listener;
    private int start;

    public CommentItemHelper(Context context, CommentActionListener listener) {
        this.nameColor = ContextCompat.getColor(context, R.color.colorPrimary);
        this.listener = listener;
    }

    @Override
    public void handleTag(boolean opening, final String tag, Editable output, XMLReader xmlReader) {
        if (!tag.equals("commentator") && !tag.equals("receiver") && !tag.equals("content")) {
            return;
        }
        if (opening) {
            start = output.length();
            return;
        }
        output.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MyCommentItem comment = (MyCommentItem) widget.getTag(-20162);
                if (tag.equals("commentator")) {
                    listener.onCommentatorClick(widget, comment.authorInfo);
                } else if (tag.equals("receiver")) {
                    listener.onReceiverClick(widget, comment.towhoInfo);
                } else {
                    listener.onContentClick(widget, comment, comment.authorInfo);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Names are coloured; the content keeps the text colour. Neither is underlined.
                if (!tag.equals("content")) {
                    ds.setColor(nameColor);
                }
                ds.setUnderlineText(false);
            }
        }, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
