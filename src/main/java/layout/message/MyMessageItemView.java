/*
 * Builds one row of the comment-notice list and fills it from a MyCommentNoticeItem. create
 * inflates the row layout, attaches the notice and then binds it, so noticeItem is already set
 * when bindViews reads it. Binding shortens the sender's nickname and downloads the avatar on the
 * IO pool, then sets it on the main thread. The time is shown as a relative phrase when it is
 * recent, and the original-text line is chosen by commentStatus.
 */
package layout.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.CircularImage;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MyMessageItemView extends LinearLayout {


    CircularImage avatarView;
    TextView nameView;
    TextView timeView;
    TextView contentView;
    TextView originalTextView;

    boolean unread =false;


    MyCommentNoticeItem noticeItem;

    MyMessageItemView commentItemView;



    public MyMessageItemView(Context context) {
        super(context);
    }

    public MyMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * The cast needs the root of message_list_item_view to be a MyMessageItemView, and the notice
     * must be assigned before bindViews because binding reads it.
     */
    public static MyMessageItemView create(Context context, MyCommentNoticeItem notice){
        MyMessageItemView messageItemView = (MyMessageItemView) View.inflate(context, R.layout.message_list_item_view, null);
        messageItemView.noticeItem = notice;
        messageItemView.bindViews();
        return messageItemView;
    }
    private void bindViews() {


        avatarView = (CircularImage) findViewById(R.id.author_icon);
        nameView = (TextView) findViewById(R.id.name);
        timeView = (TextView) findViewById(R.id.time_text);
        contentView = (TextView) findViewById(R.id.content);

        originalTextView = (TextView)findViewById(R.id.original_text);

        // With no notice or no sender info, only the view lookups run and every text view keeps
        // its layout default.
        if(noticeItem !=null&&noticeItem.fromAuthorInfo!=null){
            if(!TextUtils.isEmpty(noticeItem.fromAuthorInfo.nickName)){
                String name = noticeItem.fromAuthorInfo.nickName;
                // Names longer than 20 characters keep the first 19 plus "...". A 25-character
                // name shows as 22 characters, while a name of exactly 20 is shown whole.
                if(noticeItem.fromAuthorInfo.nickName.length()>20){
                    name =  noticeItem.fromAuthorInfo.nickName.substring(0,19) +"...";
                }
                nameView.setText(name);
            }

            if(noticeItem.fromAuthorInfo.userImageUrl!=null){
                try{
                    // The download runs on the IO pool and the result is posted to the main
                    // thread, because views may only be changed there. Any exception thrown while
                    // scheduling is swallowed, so binding goes on.
                    ThreadUtils.getIoPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = BitmapUtils.downloadBitmap(noticeItem.fromAuthorInfo.userImageUrl);
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    avatarView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }catch(Exception e){
                }

            }
            setTimeText(noticeItem);
            contentView.setText(noticeItem.commentText);
            contentView.setSingleLine(true);

            // A commentStatus other than 0, 1 or 2 leaves the original-text view as the layout set
            // it.
            if(noticeItem.commentStatus==0){
                originalTextView.setText(noticeItem.parentCommentText);
            }else if(noticeItem.commentStatus==1){
                originalTextView.setText("原评论已删除");
            }else if(noticeItem.commentStatus==2){
                originalTextView.setText("图片已删除");
            }
        }

        commentItemView = (MyMessageItemView) findViewById(R.id.comment_item);
    }

    /**
     * Formats createdTime to the minute and parses it back, which drops the seconds, so the age is
     * measured from the start of that minute. If parsing fails, date stays at the current time, so
     * the age is about zero and the just-now label is shown.
     */
    private void setTimeText(MyCommentNoticeItem commentNoticeItem) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        format.setTimeZone(TimeZone.getDefault());
        String formatCommentTime = format.format(commentNoticeItem.createdTime);
        // Falls back to the formatted date when no relative text applies
        String cameTime = formatCommentTime;
        Date date = new Date();
        try{
            date  = format.parse(formatCommentTime);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(date!=null){
            Date currentD = new Date(System.currentTimeMillis());
            // The age comes from truncating integer division. For example, 90 minutes gives hours
            // 1 and shows the hours label, 45 minutes gives hours 0 and mins 45, and 30 seconds
            // gives mins 0, the just-now label.
            long diff = currentD.getTime()- date.getTime();
            long hours = diff/(60*60*1000);
            long mins = diff/(60*1000);
            // An age of 24 hours or more keeps the formatted date. So does a time more than a
            // minute in the future, because mins is then negative and no branch matches.
            if(hours<24){
                if(hours>0){
                    cameTime = hours+"小时前";
                }else if(mins>0){
                    cameTime = mins+"分钟前";
                }else if(mins==0){
                    cameTime = "刚刚";
                }
            }
        }
        timeView.setText(cameTime);
    }

}
