package layout.comment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sellelix.snapemoji.data.MyCommentItem;

import java.util.List;

public class ChildCommentAdapter extends BaseAdapter
{
	private List<MyCommentItem> comments;
	private Context context;
	private CommentItemHelper listener;
	private MyFeatureCommentFragment.CommentClickListener clickListener;

	public ChildCommentAdapter(Context context, List<MyCommentItem> comments, CommentItemHelper l)
	{
		// The list is kept even when empty, so rows added to it later are shown. A null list
		// reports zero rows.
		this.comments = comments;
		this.context = context;
		this.listener = l;
	}

	/**
	 * For a page's top comments: each row is a full MycommentItemView reporting to l.
	 */
	public ChildCommentAdapter(Context context, List<MyCommentItem> comments,
			MyFeatureCommentFragment.CommentClickListener l)
	{
		this.comments = comments;
		this.context = context;
		this.clickListener = l;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The first row has its own view type, so it never shares recycled views with later rows.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getCount()
	{
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return comments != null ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View listItem, ViewGroup parent)
	{
		// A new view is inflated every time; listItem is not reused.
		if (clickListener != null)
			return MycommentItemView.create(context, comments.get(position), clickListener);
		return (comments != null && comments.size() > 0) ? MyChildrenCommentView.createView(
				context, comments.get(position), listener, comments) : null;
	}
}
