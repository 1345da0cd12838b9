/*
 * Shows a full-screen list of comment notices with pull-to-refresh and paged loading. onCreateView
 * hides the bottom bar, installs the toolbar and list, and starts a load. Refresh and load-more
 * gestures post delayed handler messages that reset or advance pageIndex and call loadNotices.
 * Results go into the shared notices list that MessageAdapter reads, and an empty first page shows
 * the empty view instead of the list. onDetach restores the bottom bar and, when
 * MyItemDetailFragment allows it, clears fullscreen.
 */
package layout.message;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.pullfresh.PullToRefreshView;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import layout.MyItemDetailFragment;
import layout.comment.MyFeatureCommentFragment;

public class MyUserMessageFragment extends Fragment {

    RelativeLayout userMessageLayout;
    ListView messageList;
    MessageAdapter messageAdapter;
    Toolbar toolbar;
    TextView emptyView;


    /**
     * Despite its name, this holds the bottom bar's visibility from before the screen opened, and
     * onDetach restores it.
     */
    boolean previousFullscreen = false;

    /**
     * The data MessageAdapter reads. A page-0 result replaces its contents and later pages append
     * to it.
     */
    ArrayList<MyCommentNoticeItem> notices = new ArrayList<MyCommentNoticeItem>();
    private PullToRefreshView refreshView;
    /**
     * Zero-based page index used by loadNotices. Load-more advances it first, and a failed load
     * steps it back.
     */
    int pageIndex= 0;
    /**
     * Turns false when a page comes back null or empty, which stops load-more from asking for
     * further pages.
     */
    boolean hasMore = true;

    public static MyUserMessageFragment newInstance() {
        return new MyUserMessageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fullscreen is set on the shared activity window, and onDetach clears it only when
        // MyItemDetailFragment.isNotDiyCustomTop() returns true.
        MainActivity.getInstance().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read before the bar is hidden so onDetach can put it back as it was.
        previousFullscreen = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);
        View rootView = inflater.inflate(R.layout.fragment_my__user_message, container, false);
        userMessageLayout = (RelativeLayout)rootView.findViewById(R.id.user_message_frag);
        userMessageLayout.setBackgroundColor(Color.WHITE);
        toolbar = (Toolbar)rootView.findViewById(R.id.message_toolbar);
        toolbar.setTitle("消息");

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        messageList = (ListView)rootView.findViewById(R.id.message_list);
        messageAdapter = new MessageAdapter(this.getContext());
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				Statistics.getInstance().reportActionCount("点击提醒item", "提醒详情页面");
				// The click index maps straight into notices, because getItem reads that list by
				// position.
				MyCommentNoticeItem noticeItem = (MyCommentNoticeItem) (messageAdapter.getItem(index));
				// Only status 0 opens the comment screen, and 1 and 2 show a toast. Any other
				// status does nothing, and exceptions from opening are swallowed.
				try {
					if (noticeItem.commentStatus == 0){
						MyFeatureCommentFragment.openFragment(noticeItem.resource, "消息列表");
					}
					else if (noticeItem.commentStatus == 1){
						Toast.makeText(MyUserMessageFragment.this.getContext(), "原评论已删除", Toast.LENGTH_SHORT).show();
					}
					else if (noticeItem.commentStatus == 2){
						Toast.makeText(MyUserMessageFragment.this.getContext(), "图片已删除", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}

        });

        refreshView = (PullToRefreshView) rootView
                .findViewById(R.id.pulltorefreshview);
        refreshView.setOnRefreshListener(new PullToRefreshView.RefreshListener() {

			@Override
			public void onRefresh() {
				// Both gestures wait 1.5 s and then go through refreshHandler. Message 1 means
				// refresh and message 2 means load more.
				refreshHandler.sendEmptyMessageDelayed(1, 1500);
			}

			@Override
			public void onLoadMore() {
				refreshHandler.sendEmptyMessageDelayed(2, 1500);
			}
        });
        emptyView = (TextView)rootView.findViewById(R.id.no_message);

        // A new instance starts at page 0, so the first load fills the list from scratch.
        loadNotices();

        return rootView;
    }
    /**
     * Created without a Looper argument, so it handles messages on the looper of the thread that
     * constructs the fragment.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        // 当有消息发送出来的时候就执行Handler的处理方法
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshView.finishLoading(true, false, false);
                // Refresh restarts at page 0, so handleNotices clears notices before adding the
                // new page.
                pageIndex = 0;
                loadNotices();
            }
            if (msg.what == 2){
                refreshView.finishLoading(false, hasMore, false);
                // The next page is requested only if the last result had items. If that request
                // fails, onFailed undoes the increment.
                if (hasMore == true){
                    pageIndex++;
                    loadNotices();
                }

            }
        }
    };
    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the bottom bar visibility captured in onCreateView.
        MainActivity.getInstance().setBottomBarVisible(previousFullscreen);
        if(MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Adds a new instance over fragment_container with fade animations and puts it on the back
     * stack, so Back removes it. There is no check for an instance already shown, so each call
     * adds another.
     */
    public static void show() {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            final FragmentManager fm = activity.getSupportFragmentManager();
            final Fragment fragment = MyUserMessageFragment.newInstance();
            boolean result = (fragment != null);
            if (result) {
                fm.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.fragment_container, fragment)
                        .addToBackStack("commentfragment")
                        .commit();
            }
        }
    }




    void loadNotices(){
        // Requests the current pageIndex with a page size of 50. The callback decides between
        // replacing and appending by reading the fragment's pageIndex field.
        DataLayer.getInstance().loadCommentNotices(pageIndex, 50, new DataLayer.LoadCallback() {
            @Override
            public void onProgress(String url, long pos, long total, int for1) {

            }
            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int for1) {
                // Undoes the load-more increment so a retry asks for the same page. For example,
                // after failing on page 3 the index goes back to 2.
                if(pageIndex>0){
                    pageIndex--;
                }
                // The callback is expected on the main thread, which the Toast below also needs.
                Assert.assertTrue(ThreadUtils.isMainThread());
                // A user cancel shows nothing. Any other status shows its message, followed by the
                // exception's localized message on a new line when an exception is given.
                if ( status != HttpManage.eTYNetworkStatus.UserCancel){
                    String message = DataLayer.getInstance().getStatusMessage(status);
                    if ( e != null ){
                        message += "\n";
                        message += e.getLocalizedMessage();
                    }
                    Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish(Object obj, int for1) {
                // Unchecked cast: a successful load is expected to hand over a list of notices.
                List<MyCommentNoticeItem> noticeItems = (List<MyCommentNoticeItem>)obj;
                handleNotices(noticeItems, for1);
            }
            public void handleNotices(List<MyCommentNoticeItem> noticeItems, int pageIndex) {
                // A null or empty page stops further load-more; after page 0 it changes nothing else.
                // Page 0 replaces the list (an empty page 0 shows the empty view), and later pages append to it.
                hasMore = noticeItems!=null&&noticeItems.size()>0;
                if(hasMore||MyUserMessageFragment.this.pageIndex==0){
                    if(MyUserMessageFragment.this.pageIndex==0){
                        notices.clear();
                    }
                    if(noticeItems!=null){
                        notices.addAll(noticeItems);
                    }
                    // The list and visibility updates are posted to the main thread because they
                    // touch views.
                    ThreadUtils.runOnMain(new Runnable() {
						@Override
						public void run() {
							 // Notifying the adapter redraws the list from notices.
							 messageAdapter.notifyDataSetChanged();
		                        // A non-empty list is shown and load-more is enabled. An empty
		                        // first page shows emptyView and turns load-more off.
		                        if (notices.size() > 0) {
		                            messageList.setVisibility(View.VISIBLE);
		                            emptyView.setVisibility(View.GONE);
		                            refreshView.setCanLoad(true);
		                        } else if (MyUserMessageFragment.this.pageIndex == 0) {
		                            messageList.setVisibility(View.GONE);
		                            emptyView.setVisibility(View.VISIBLE);
		                            refreshView.setCanLoad(false);
		                        }						
						}
                    });
                }
            }
        });
    }


    /**
     * Reads the fragment's notices list directly, so it shows whatever handleNotices last put
     * there once notifyDataSetChanged runs.
     */
    public class MessageAdapter extends BaseAdapter {
        private Context context;
        
        public MessageAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The recycled view is ignored and a fresh row is inflated for every call. The null
            // result applies only when notices is empty, and then getCount returns 0.
            View resultView =null;
            int count = getCount();
            if(notices.size()>0){
                resultView= MyMessageItemView.create(context, notices.get(position));
            }
            return resultView;
        }


    }

}
