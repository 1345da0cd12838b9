/*
 * Adds a mute toggle to the standard video player view and keeps it in step across every player
 * instance in the process. AppState's ready flag means "muted". A click either sets the music
 * stream to 0 or restores the level that AppState.getCounter() returns. It then sends a local
 * MUTE_MODE_EVENT broadcast, and every registered receiver reacts by re-reading the flag into its
 * own button. The receiver is registered in init and unregistered on detach. It is registered
 * again on a later attach, so broadcasts sent while the view is detached are not seen; on
 * re-attach the view re-syncs its button from AppState.
 */
package layout.JCView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sellelix.snapemoji.AppState;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.utils.ThreadUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import fm.jiecao.jcvideoplayer_lib.JCVolumeStore;
import fm.jiecao.jcvideoplayer_lib.JCVolumeStoreHolder;

public class JCVideoPlayerStandardShowShareButtonAfterFullscreen extends JCVideoPlayerStandard {

    /**
     * Non-null exactly while registered with LocalBroadcastManager; onAttachedToWindow uses null
     * to decide whether to re-register, and onDetachedFromWindow sets it back to null.
     */
    BroadcastReceiver muteReceiver;


    public ImageView muteButton;




    public JCVideoPlayerStandardShowShareButtonAfterFullscreen(Context context) {
        super(context);
    }

    public JCVideoPlayerStandardShowShareButtonAfterFullscreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void init(Context mContext) {
        super.init(mContext);

        // The layout returned by getLayoutId must contain mute_bt, or every later use of
        // muteButton fails.
        muteButton = (ImageView) findViewById(R.id.mute_bt);

        // Clicks on the button go through this view's onClick, which first lets the base player
        // handle its own controls.
        muteButton.setOnClickListener(this);

        // The selected state mirrors AppState.isReady(), and onClick treats selected as muted.
        if (AppState.isReady()) {
            muteButton.setSelected(true);
        } else {
            muteButton.setSelected(false);
        }

        // Because init registers the receiver, onAttachedToWindow finds muteReceiver non-null and
        // does not register it a second time.
        registerMuteReceiver();

    }

    /**
     * The layout must provide the mute_bt view that init looks up.
     */
    @Override
    public int getLayoutId() {
        return R.layout.jc_layout_standard_with_share_button;
    }  //init レイアウトの指定


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Toggles from the button's current state. If it is selected (muted), it clears the flag
        // and restores the saved level. Otherwise it sets the flag and drops the stream to 0. Flag
        // 0 shows no system volume UI.
        if (v.getId() == R.id.mute_bt) {

            if (muteButton.isSelected()) {
                AppState.setReady(false);

                muteButton.setSelected(false);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AppState.getCounter(), 0);
            } else {

                AppState.setReady(true);
                muteButton.setSelected(true);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
            // Sent after AppState is updated, so every receiver, this view's included, reads the
            // new flag.
            Intent intent = new Intent("MUTE_MODE_EVENT");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }


    }

    /**
     * Only delegates; the mute button's state is not touched on player state changes.
     */
    @Override
    public void setState(int state) {
        super.setState(state);
    }

    /**
     * The player's volume gesture calls this right after it sets the music stream; the new level
     * is kept through the registered volume store (AppState's counter), which unmute restores.
     */
    @Override
    public void showVolumeDialog(float deltaY, int volumePercent) {
        super.showVolumeDialog(deltaY, volumePercent);
        // The store comes from a shared holder; if none is registered, the new level is simply not
        // kept.
        JCVolumeStore volumeStore = JCVolumeStoreHolder.getInstance().getVolumeStore();
        if (volumeStore != null) {
            volumeStore.saveVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * One receiver serves two actions. VOLUME_ACTION_EVENT only unselects the button, while
     * MUTE_MODE_EVENT re-reads the shared flag.
     */
    void registerMuteReceiver() {
        IntentFilter filter = new IntentFilter("VOLUME_ACTION_EVENT");

        filter.addAction("MUTE_MODE_EVENT");
        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Unselects the button without changing AppState's flag, so the two can differ
                // until the next mute broadcast or re-attach.
                if (action.equals("VOLUME_ACTION_EVENT")) {
                    muteButton.setSelected(false);
                }else if (action.equals("MUTE_MODE_EVENT")){
                   // MUTE_MODE_EVENT carries no extras; the shared AppState flag is the only
                   // source of the new state.
                   if(AppState.isReady()){
                       ThreadUtils.runOnMain(new Runnable() {
                           @Override
                           public void run() {
                               muteButton.setSelected(true);
                           }
                       });
                   }else {
                       ThreadUtils.runOnMain(new Runnable() {
                           @Override
                           public void run() {
                               muteButton.setSelected(false);
                           }
                       });
                   }
                }

            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(muteReceiver, filter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null receiver means the view was detached. The button is re-synced from AppState
        // before re-registering because broadcasts sent in the meantime were missed.
        if (muteReceiver == null) {
            muteButton.setSelected(AppState.isReady());
            registerMuteReceiver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The receiver is unregistered and cleared before the base detach runs, so a later attach
        // registers a fresh one.
        if (muteReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(muteReceiver);
            muteReceiver = null;
        }
        super.onDetachedFromWindow();
    }

}
