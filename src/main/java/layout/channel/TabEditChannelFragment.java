/*
 * Edits which channels appear as tabs by moving them between a selected grid and an unselected
 * grid, then saving both lists. onCreateView loads both lists from ChannelManager into their
 * adapters. A tap appends the channel to the other adapter, waits 50 ms, then animates a bitmap
 * snapshot of the tapped cell from its spot to the new last cell on an overlay over the decor
 * view. When the animation ends the target cell is shown and the source item is removed. The
 * animating flag blocks taps throughout. Saving rewrites storage from the two adapters, runs the
 * listener and pops the page; the bottom bar is hidden while the page is attached.
 */
package layout.channel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.Action;
import com.sellelix.snapemoji.utils.channel.a.ChannelAdapter;
import com.sellelix.snapemoji.utils.channel.a.UserChannelAdapter;
import com.sellelix.snapemoji.utils.channel.bean.ChannelItem;
import com.sellelix.snapemoji.utils.channel.bean.ChannelManager;
import com.sellelix.snapemoji.utils.channel.db.ChannelDbHelper;
import com.sellelix.snapemoji.utils.channel.view.DragGrid;
import com.sellelix.snapemoji.utils.channel.view.OtherGridView;

import java.util.ArrayList;

import layout.MyItemDetailFragment;

public class TabEditChannelFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The adapters hold the working lists; saveChannels reads the final order from them, not from
     * the two list fields.
     */
    UserChannelAdapter userAdapter;
    ChannelAdapter otherAdapter;
    ArrayList<ChannelItem> otherChannels = new ArrayList<>();
    ArrayList<ChannelItem> userChannels = new ArrayList<>();
    private DragGrid userGrid;
    private OtherGridView otherGrid;
    private ChannelDbHelper channelDb;
    /**
     * The save button reads this field from the static instance, so a listener must be set on
     * getInstance() to be run.
     */
    private Action listener;

    public void setListener(Action listener) {
        this.listener = listener;
    }

    /**
     * Created eagerly and never shown: show() adds a separate new fragment, and this instance
     * serves here only to hold the listener.
     */
    private static TabEditChannelFragment instance = new TabEditChannelFragment();

    public static TabEditChannelFragment getInstance(){
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_tab_edit, container, false);

        ImageView saveImage = (ImageView) view.findViewById(R.id.tab_edit_save);
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChannels();
                if (TabEditChannelFragment.getInstance().listener != null) {
                    TabEditChannelFragment.getInstance().listener.run();
                }

                // Popping removes this page; onDetach then brings back the bottom bar.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.bringToFront();
        userGrid = (DragGrid)view.findViewById(R.id.userGridView);
        otherGrid = (OtherGridView)view.findViewById(R.id.otherGridView);
        // The casts require ChannelManager to return ArrayList instances.
        userChannels =
                (ArrayList<ChannelItem>) ChannelManager.getInstance(getChannelDb(), getContext()).getSelectedChannels();
        otherChannels =
                (ArrayList<ChannelItem>) ChannelManager.getInstance(getChannelDb(), getContext()).getUnselectedChannels();
        userAdapter = new UserChannelAdapter(getContext(), userChannels);
        userGrid.setAdapter(userAdapter);
        otherAdapter = new ChannelAdapter(getContext(), otherChannels);
        otherGrid.setAdapter(otherAdapter);
        otherGrid.setOnItemClickListener(this);
        userGrid.setOnItemClickListener(this);

        // Hidden while editing and shown again in onDetach.
        MainActivity.getInstance().setBottomBarVisible(false);
        return view;
    }

    /**
     * Created once on first use and reused by saveChannels.
     */
    public ChannelDbHelper getChannelDb() {
        if (channelDb == null) {
            channelDb = new ChannelDbHelper(getContext());
        }
        return channelDb;
    }

    /**
     * Set before the delayed move is posted and cleared when the animation ends or the move falls
     * back, so each move finishes before another tap is handled.
     */
    boolean animating = false;
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Ignores taps while a move is pending or its animation is running.
        if (animating) {
            return;
        }
        switch (parent.getId()){
            case R.id.userGridView:
                // The first selected channel is fixed: tapping it does nothing.
                if (position == 0) {
                    return;
                }
                // Snapshot and start location are taken before any adapter changes, while the
                // tapped cell still shows the item.
                final ImageView snapshotView = snapshot(view);
                if (snapshotView == null)
                    return;
                final TextView text = (TextView) view.findViewById(R.id.text_item);
                final int[] location = new int[2];
                text.getLocationInWindow(location);
                final ChannelItem item = ((UserChannelAdapter) parent.getAdapter()).getChannel(position);
                // The target adapter gets setHideLast(false) before the channel is appended, and
                // setHideLast(true) plus a refresh once the move completes.
                otherAdapter.setHideLast(false);
                otherAdapter.addChannel(item);
                animating = true;
                Handler handler = new Handler();
                // The 50 ms delay lets the target grid lay out the new cell before its location is
                // read. Any exception, such as no visible last child, drops the animation and
                // completes the move at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int[] toLocation = new int[2];
                            // The target is the last visible cell, which holds the new channel
                            // only if the grid's end is on screen.
                            View lastChild = otherGrid.getChildAt(otherGrid.getLastVisiblePosition());
                            lastChild.getLocationInWindow(toLocation);
                            animateMove(snapshotView, location, toLocation, item, userGrid);
                            // Marks the source item so that removeSelected() deletes it when the
                            // animation ends.
                            userAdapter.setSelectedPosition(position);
                        } catch (Exception e) {
                            otherAdapter.setHideLast(true);
                            otherAdapter.notifyDataSetChanged();
                            userAdapter.setSelectedPosition(position);
                            userAdapter.removeSelected();
                            animating = false;
                        }

                    }
                }, 50);

                break;
            // Same sequence in the other direction; every cell of this grid can be moved.
            case R.id.otherGridView:
                final ImageView snapshotView1 = snapshot(view);
                if (snapshotView1 == null)
                    return;
                final TextView text1 = (TextView) view.findViewById(R.id.text_item);
                final int[] location1 = new int[2];
                text1.getLocationInWindow(location1);
                final ChannelItem item1 = ((ChannelAdapter) parent.getAdapter()).getChannel(position);
                userAdapter.setHideLast(false);
                userAdapter.addChannel(item1);
                animating = true;
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int[] toLocation = new int[2];
                            View lastChild = userGrid.getChildAt(userGrid.getLastVisiblePosition());
                            lastChild.getLocationInWindow(toLocation);
                            animateMove(snapshotView1, location1, toLocation, item1, otherGrid);
                            otherAdapter.setSelectedPosition(position);
                        } catch (Exception e) {
                            userAdapter.setHideLast(true);
                            userAdapter.notifyDataSetChanged();
                            otherAdapter.setSelectedPosition(position);
                            otherAdapter.removeSelected();
                            animating = false;
                        }

                    }
                }, 50);
                break;
            default:
                break;
        }
    }

    /**
     * The snapshot is placed on the overlay using its window location as margins, then translated
     * from startLocation to toLocation over 300 ms. Example: starting at (100, 400) and ending at
     * (60, 900) moves the image by those offsets. toGrid is the grid the item left, which selects
     * the cleanup.
     */
    private void animateMove(View snapshotView, int[] startLocation, int[] toLocation, ChannelItem item, final GridView toGrid) {
        int[] fromLocation = new int[2];
        snapshotView.getLocationInWindow(fromLocation);
        final ViewGroup overlay = createOverlayLayer();
        final View movingView = placeView(overlay, snapshotView, fromLocation);
        TranslateAnimation animation = new TranslateAnimation(startLocation[0], toLocation[0], startLocation[1], toLocation[1]);
        animation.setDuration(300L);
        AnimationSet animSet = new AnimationSet(true);
        // The moving view is removed at the end, so keeping the final transform is not needed.
        animSet.setFillAfter(false);
        animSet.addAnimation(animation);
        movingView.startAnimation(animSet);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlay.removeView(movingView);
                // Removing the overlay from the decor view is deferred to a later message, after
                // this callback returns.
                overlay.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) overlay.getParent()).removeView(overlay);
                    }
                });
                // A DragGrid here means the item came from the selected grid: the unselected grid
                // shows its new last cell and the selected grid drops the marked item; otherwise
                // the roles swap.
                if (toGrid instanceof DragGrid) {
                    otherAdapter.setHideLast(true);
                    otherAdapter.notifyDataSetChanged();
                    userAdapter.removeSelected();
                } else {
                    userAdapter.setHideLast(true);
                    userAdapter.notifyDataSetChanged();
                    otherAdapter.removeSelected();
                }
                animating = false;
            }
        });
    }

    boolean editable = true;

    /**
     * Uses LinearLayout parameters because the overlay created below is a LinearLayout; the
     * margins place the view at the given window position.
     */
    private View placeView(ViewGroup parent, View view, int[] location) {
        int x = location[0];
        int y = location[1];
        parent.addView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Full-size layer added to the decor view so the moving image can travel over both grids and
     * this fragment's views.
     */
    private ViewGroup createOverlayLayer(){
        ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
        LinearLayout overlay = new LinearLayout(getContext());
        overlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        decor.addView(overlay);
        return overlay;
    }

    /**
     * destroyDrawingCache forces a fresh capture, and Bitmap.createBitmap copies it so the cache
     * can be disabled right afterwards.
     */
    private ImageView snapshot(View view) {
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(cache);
        return image;
    }

    /**
     * Stored channels are cleared first, then both lists are written in the order the adapters now
     * hold.
     */
    private void saveChannels() {
        ChannelManager.getInstance(getChannelDb(), getContext()).clearChannels();
        ChannelManager.getInstance(getChannelDb(), getContext()).saveSelectedChannels(userAdapter.getChannels());
        ChannelManager.getInstance(getChannelDb(), getContext()).saveOtherChannels(otherAdapter.getChannels());
    }

    /**
     * Adds a new fragment under a unique "tabedit" plus timestamp tag on the back stack; nothing
     * happens when no main activity instance exists.
     */
    public static void show() {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            TabEditChannelFragment fragment = new TabEditChannelFragment();
            String tag = "tabedit" + System.currentTimeMillis();
            fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity.getInstance().setBottomBarVisible(true);
        // Besides bringing back the bottom bar, the fullscreen window flag is cleared when
        // MyItemDetailFragment.isNotDiyCustomTop() returns true.
        if (MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
