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

	public ChildCommentAdapter(Context context, List<MyCommentItem> comments, CommentItemHelper l)
	{
		// A null or empty list is not kept. comments stays null, and the adapter reports zero
		// rows.
		if (comments != null && comments.size() > 0)
			this.comments = comments;
		this.context = context;
		this.listener = l;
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
		return (comments != null && comments.size() > 0) ? MyChildrenCommentView.createView(
				context, comments.get(position), listener, comments) : null;
	}
}
