/*
 * Builds and drives one top-level comment row. create inflates the layout and stores the comment,
 * then bindViews fills the name, like count, time and text and sets up a nested list of replies.
 * The like state is read from DataLayer on the IO pool and applied on the main thread only if the
 * row still shows the same comment. Likes, replies and reply deletions are sent through DataLayer;
 * when a reply or deletion succeeds, the shared item.childrenComments list is changed, the child
 * list is rebound or notified, and the fragment's comment list is refreshed. Deleting the top
 * comment itself is handed to the CommentClickListener.
 */
package layout.comment;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.eMyParentResType;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.CircularImage;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * 创建评论列表中的每一项View
 *
 */
public class MycommentItemView extends LinearLayout
{
	// 显示评论作者的icon
	CircularImage authorIcon;
	// 显示评论作者的name
	TextView nameText;
	// 显示评论被创建的时间
	TextView timeText;
	// 评论被点赞的数量
	TextView likeCountText;
	// 评论文字内容
	TextView contentText;
	// 下级评论的类表
	ListView childrenList;
	/**
	 * Shows item.childrenComments by reference, so adding to or removing from that list and then
	 * rebinding or notifying updates the nested rows.
	 */
	ChildCommentAdapter childrenAdapter;
	// 评论Item的View实例
	MycommentItemView itemView;
	// 当前的评论条目
	MyCommentItem item;
	// 点赞按钮
	ImageButton upButton;
	// 用于回复二级评论
	ImageButton replyButton;
	//点赞动画
	Animation applaudAnimation;
	//动画文字
	TextView animationText;

	/**
	 * Only the background like lookup writes this field; the like button's click handler reads the
	 * button's selected state instead.
	 */
	boolean liked = false;

	private MyFeatureCommentFragment.CommentClickListener listener;

	public MycommentItemView(Context context)
	{
		super(context);
	}

	public MycommentItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MycommentItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * The item must be set before bindViews, which reads it to fill every control. The listener is
	 * read only inside click callbacks, so setting it afterwards is enough. The layout's root must
	 * be a MycommentItemView, or the cast throws ClassCastException.
	 */
	public static MycommentItemView create(Context context, MyCommentItem comment,
			MyFeatureCommentFragment.CommentClickListener l)
	{
		MycommentItemView commentView = (MycommentItemView) View.inflate(context,
				R.layout.comment_list_item_view, null);
		commentView.item = comment;
		commentView.bindViews();
		commentView.listener = l;
		return commentView;
	}

	/**
	 * An empty or null URL leaves the icon unchanged. Both callbacks apply a result only while the
	 * item still has the avatar URL that was requested, and a failed load shows the default author
	 * icon. Exceptions thrown while starting the load are swallowed.
	 */
	void loadAuthorImage()
	{
		if (TextUtils.isEmpty(this.item.authorInfo.userImageUrl))
			return;
		try
		{
			final String imageUrl = this.item.authorInfo.userImageUrl;
			MyImageManage.getInstance().loadImageWithFallback(imageUrl,
					"jpg", null, new MyImageManage.ImageLoadListener()
					{
						@Override
						public void onProgress2(String url, float percent)
						{
						}

						@Override
						public void onLoaded(String url, String resId, Drawable drawable)
						{
							if (item != null && item.authorInfo != null
									&& imageUrl.equals(item.authorInfo.userImageUrl))
								authorIcon.setImageDrawable(drawable);
						}

						@Override
						public void onFailed2(String url, Exception e, Drawable error)
						{
							if (item != null && item.authorInfo != null
									&& imageUrl.equals(item.authorInfo.userImageUrl))
								authorIcon.setImageResource(R.drawable.author_icon);
						}
					});
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 绑定View中该显示的控件
	 */
	private void bindViews()
	{
		authorIcon = (CircularImage) findViewById(R.id.author_icon);
		nameText = (TextView) findViewById(R.id.name);
		timeText = (TextView) findViewById(R.id.time_text);
		likeCountText = (TextView) findViewById(R.id.likeCount);
		contentText = (TextView) findViewById(R.id.content);
		childrenList = (ListView) findViewById(R.id.children_commentlist);
		upButton = (ImageButton) findViewById(R.id.upButton);
		replyButton = (ImageButton) findViewById(R.id.replyButton);

		applaudAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.applaud_animation);
		animationText = (TextView) findViewById(R.id.animation);

		try
		{
			// A null item returns from bindViews here, after the views are found but before any
			// listener, text or child list is set, so every later step can treat item as non-null.
			if (item == null)
				return;
			// The id is captured so the main-thread check below can tell whether the row still
			// shows the same comment when the lookup returns.
			final String resId = item.resId; 
			ThreadUtils.getIoPool().execute(new Runnable()
			{
				@Override
				public void run()
				{
					// hasUserLiked runs on the IO pool, and only its result is posted back to the
					// main thread to touch the button.
					final boolean isLiked = DataLayer.getInstance().hasUserLiked(resId);
					ThreadUtils.runOnMain(new Runnable()
					{
						@Override
						public void run()
						{
							if (item == null || item.resId == null || !item.resId.equals(resId))
								return;
							liked = isLiked;
							upButton.setSelected(liked);
						}
					});
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		upButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Statistics.getInstance().reportActionCount("评论点赞", "评论页面");
				// The new state is the opposite of the button's current selection, and the count
				// shown is derived from item.likeCount. With likeCount 5, liking shows 6 and
				// unliking shows 4. With likeCount 1, unliking gives 0 and the count text is
				// cleared.
				boolean liked = !upButton.isSelected();
				if (liked) { //点击之后点赞则加一
					animationText.setText("+1");
					likeCountText.setText("" + (item.likeCount+1));
				} else {//点击之前赞是被选中，点击之后赞取消掉则减一
					animationText.setText("-1");
					likeCountText.setText("" + (item.likeCount-1));
					if ((item.likeCount-1) == 0) {
						likeCountText.setText("");
					}
				}
                //DataLayer里完成点击赞按钮所触发的事件
				DataLayer.getInstance().likeComment(item, liked);
				//改变赞按钮的底图
				upButton.setSelected(liked);
				//按中之后显示按压后的赞+1和—的动画效果
				animationText.setVisibility(VISIBLE);
				// The +1 or -1 label is shown and animated, then hidden one second later by a
				// Handler that onClick creates on the main thread.
				animationText.startAnimation(applaudAnimation);
				//延迟一秒动画结束
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						animationText.setVisibility(GONE);
					}
				}, 1000);
			}
		});

		if (item != null && item.authorInfo != null)
		{
			// 填写名字
			if (!TextUtils.isEmpty(item.authorInfo.nickName))
			{
				String nick = item.authorInfo.nickName;
				// A name longer than 20 characters keeps its first 19 and gains an ellipsis, so a
				// 25-character name shows as 22 characters.
				if (nick.length() > 20)
				{
					nick = nick.substring(0, 19);
					nick += "...";
				}
				nameText.setText(nick);
			}

			// 填写赞星的数量
			if (item.likeCount > 0)
			{
				// Only a positive count is written and made visible; zero or less leaves the text
				// as the layout gives it.
				likeCountText.setText("" + item.likeCount);
				likeCountText.setVisibility(View.VISIBLE);
			}
			// 延迟加载用户头像
			ThreadUtils.runOnMainDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// This runs 300 ms after binding, on the main thread, rather than during
					// inflation.
					loadAuthorImage();
				}
			}, 300);

			// 填写评论时间
			showTime(item);
		}

		contentText.setText(item.commentText);
		replyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Statistics.getInstance().reportActionCount("点击评论的评论按钮", "评论页面");
				showReplyDialog();
			}
		});

		// 点击评论项弹出操作菜单
		itemView = (MycommentItemView) findViewById(R.id.comment_item);
		// Tapping the row opens the comment menu for this top-level comment. Delete is forwarded
		// to the listener given to create rather than handled here, and copy puts the text on the
		// clipboard.
		itemView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CommentDialog.showCommentMenu(MainActivity.getInstance(), item, new CommentDialog.CommentMenuCallback() {
					
					@Override
					public void onReply() {
						Statistics.getInstance().reportActionCount("点击评论选择回复", "评论页面");
						showReplyDialog();
						
					}
					
					@Override
					public void onDelete(MyCommentItem comment) {
						listener.onCommentClick(comment);	
					}
					
					@Override
					public void onCopy() {
						ClipboardManager copy = (ClipboardManager) MainActivity.getInstance().getSystemService(getContext().CLIPBOARD_SERVICE);
						copy.setText(item.commentText);
						Toast.makeText(MainActivity.getInstance(), "已复制到剪切板！", 0).show();
					}
				});
				
			}
		});
		// 次级评论处理
		if (item.childrenComments == null)
		{
			// A missing list is replaced with an empty one stored back on item, so the adapter and
			// the reply code below share one list object.
			ArrayList<MyCommentItem> childrens = new ArrayList<MyCommentItem>();
			item.childrenComments = childrens;
		}
		// Tapping a reply's content opens the same menu for that reply. Reply opens the child
		// reply dialog anchored at the tapped view, and delete goes through deleteChildComment.
		// Taps on names do nothing.
		childrenAdapter = new ChildCommentAdapter(getContext(), item.childrenComments,
				new CommentItemHelper(getContext(), new CommentItemHelper.CommentActionListener()
				{

					// 点击下级评论弹出操作菜单
					@Override
					public void onContentClick(final View view, final MyCommentItem comment, TYUserPublicInfo towho)
					{
						CommentDialog.showCommentMenu(MainActivity.getInstance(), comment, new CommentDialog.CommentMenuCallback() {
							
							@Override
							public void onReply()
							{
								Statistics.getInstance().reportActionCount("点击子评论回复", "评论页面");
								showChildMenu(view, comment);
							}

							@Override
							public void onDelete(MyCommentItem comment) {
								deleteChildComment(comment);
								
							}

							@Override
							public void onCopy() {
								ClipboardManager copy = (ClipboardManager) MainActivity.getInstance().getSystemService(getContext().CLIPBOARD_SERVICE);
								copy.setText(comment.commentText);
								Toast.makeText(MainActivity.getInstance(), "已复制到剪切板！", 0).show();
								
							}
						});
					}

					@Override
					public void onReceiverClick(View view, TYUserPublicInfo authorInfo) {}

					@Override
					public void onCommentatorClick(View view, TYUserPublicInfo authorInfo) {}
				}));
		// With no replies the list gets no adapter until the first successful reply sets it in
		// showReplyDialog; the height is fixed either way.
		if (childrenAdapter.getCount() > 0) 
			childrenList.setAdapter(childrenAdapter);
		CommentDialog.fixListViewHeight(childrenList, null);
	}
	
	//“回复”后弹出窗口显示的内容
	private void showReplyDialog() {
		// The dialog title uses the author's nickname when author info exists, and a generic
		// prompt otherwise.
		String topTitle = item.authorInfo != null ? "回复" + item.authorInfo.nickName: "我要说";
		CommentDialog.showInputDialog(MainActivity.getInstance(), topTitle, new CommentDialog.InputCallback() {
			
			@Override
			public void onSelectionChanged(int[] checkedItem) {
				
			}
			
			@Override
			public void onSubmit(Dialog dialog, EditText text, TextView sender) {
				String content = text.getText().toString();
				// Whitespace-only input shows a toast and leaves the dialog and send control as
				// they are; otherwise the send control is disabled before the report starts.
				if (content.trim().equals("")) {
					Toast.makeText(getContext(), "评论不能为空", 0).show();
				} else {
					sender.setClickable(false);
					// The reply belongs to the same resource as this comment and gets a random id.
					// It names this comment as its parent by resId, with the Comment parent type.
					final MyCommentItem comment = new MyCommentItem();
					comment.resourceId = item.resourceId;
					comment.resId = HashUtils.randomHash();
					comment.parentResId = item.resId;
					comment.parentResType = eMyParentResType.Comment.ordinal();
					comment.commentText = content;
					comment.authorInfo = MyFeatureCommentFragment.currentUser;
					DataLayer.getInstance().reportComment(comment, new DataLayer.LoadCallback() {
						
						@Override
						public void onProgress(String taskId, long doneSize, long totalSize, int userData) {
							
						}
						
						@Override
						public void onFinish(Object result, int userData) {
							// result is cast to Boolean and unboxed, so a null or non-Boolean
							// result throws here.
							handleResult((Boolean)result, userData);
						}
						
						public void handleResult(Boolean result, int userData){
							if (result) {
								// On the main thread, the reply is added to the shared children list,
								// then the list view is rebound and resized.
								ThreadUtils.runOnMain(new Runnable()
								{

									@Override
									public void run()
									{
										item.childrenComments.add(comment);
										// setAdapter is used rather than notifyDataSetChanged
										// because the adapter is not yet attached when the list
										// started empty.
										childrenList.setAdapter(childrenAdapter);
										CommentDialog.fixListViewHeight(childrenList, null);
										MyFeatureCommentFragment.refreshNewCommentList();
										Toast.makeText(getContext(), "评论成功", 0).show();
									}
								});
							}else{
								Toast.makeText(getContext(), "评论失败", 0).show();
							}
						}
						
						@Override
						public void onFailed(HttpManage.eTYNetworkStatus nCode, Exception error,
								int userData) {
							// The failure callback is expected on the main thread, and the JUnit
							// assertion throws AssertionFailedError otherwise. A user cancel shows
							// nothing. Any other failure shows the status message, plus the
							// exception's message on a new line when there is one.
							Assert.assertTrue(ThreadUtils.isMainThread());
							if (nCode == HttpManage.eTYNetworkStatus.UserCancel)
								return; // 忽视错误
							String text = DataLayer.getInstance().getStatusMessage(nCode);
							if (error != null)
							{
								text += "\n";
								text += error.getLocalizedMessage();
							}
							Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
						}
					});

				}
			}
			
			@Override
			public void onCancel() {}
		});
		
	}
	
	//删除子评论 
	private void deleteChildComment(final MyCommentItem comment) {
		// The call takes the reply's id and this parent comment's id.
		DataLayer.getInstance().removeComment(comment.resId, item.resId, new DataLayer.LoadCallback() {
			
			@Override
			public void onProgress(String taskId, long doneSize, long totalSize, int userData) {				
			}
			
			@Override
			public void onFinish(Object result, int userData) {
				handleResult((Boolean)result, userData);
			}
			
		
			public void handleResult(Boolean result, int userData) {
				if (result) {
					// The reply is removed from the shared list on the callback's thread; only the
					// adapter notification and the fragment refresh are posted to the main thread.
					item.childrenComments.remove(comment);
					ThreadUtils.runOnMain(new Runnable() {						
						@Override
						public void run() {
							childrenAdapter.notifyDataSetChanged();
							MyFeatureCommentFragment.refreshNewCommentList();
						}
					});
				}else{
					ThreadUtils.runOnMain(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(MainActivity.getInstance(), "删除失败", Toast.LENGTH_SHORT).show();							
						}
					});
				}
				
			}
			
			@Override
			public void onFailed(HttpManage.eTYNetworkStatus nCode, Exception error, int userData) {
				// Failures are handled the same way as in the reply callback in showReplyDialog.
				Assert.assertTrue(ThreadUtils.isMainThread());
				if (nCode == HttpManage.eTYNetworkStatus.UserCancel)
					return; // 忽视错误
				String text = DataLayer.getInstance().getStatusMessage(nCode);
				if (error != null)
				{
					text += "\n";
					text += error.getLocalizedMessage();
				}
				Toast.makeText(MainActivity.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	private void showTime(MyCommentItem comment)
	{
		// The creation time is formatted to the minute and parsed back, so seconds are dropped
		// before the age is measured. If parsing fails, date stays at the current time and the age
		// comes out near zero.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		String result = simpleDateFormat.format(comment.createdTime);

		Date date = new Date();
		try
		{
			date = simpleDateFormat.parse(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (date != null)
		{
			// Integer division truncates toward zero. A comment 90 minutes old gives hours 1 and
			// shows 1小时前, one 30 minutes old shows 30分钟前, and one under a minute old shows 刚刚. At
			// 24 hours or more, or a minute or more in the future (minutes negative), the
			// formatted date from above is shown.
			long time = new Date(System.currentTimeMillis()).getTime() - date.getTime();
			long hours = (time / (60 * 60 * 1000));
			long minutes = time / (60 * 1000);
			if (hours < 24)
			{
				if (hours > 0)
				{
					result = hours + "小时前";

				}
				else
				{
					if (minutes > 0)
						result = minutes + "分钟前";
					else if (minutes == 0)
						result = "刚刚";
				}
			}
		}
		timeText.setText(result);
	}
	
	/**
	 * Opens the child reply dialog anchored at the tapped reply view within childrenList. When the
	 * dialog finishes, the list is rebound and resized and the fragment's list is refreshed, all
	 * on the main thread.
	 */
	public void showChildMenu(View position, final MyCommentItem comment) {
		CommentDialog.showChildReplyDialog(MainActivity.getInstance(), childrenList, position, comment, new CommentDialog.ChildListCallback() {

			@Override
			public void onFinished() {
				ThreadUtils.runOnMain(new Runnable()
				{
					@Override
					public void run()
					{
						childrenList.setAdapter(childrenAdapter);
						CommentDialog.fixListViewHeight(childrenList, null);
						MyFeatureCommentFragment.refreshNewCommentList();
					}
				});
			}
		});
	}	
}
