package layout.JCView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class JCVideoPlayerStandardShowTitleAfterFullscreen extends JCVideoPlayerStandard {

    public JCVideoPlayerStandardShowTitleAfterFullscreen(Context context) {
        super(context);
    }

    public JCVideoPlayerStandardShowTitleAfterFullscreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only after the base setup succeeds is U shown, and only when d_3 is true. On failure this
     * returns false and leaves U untouched.
     */
    @Override
    public boolean a(String url, Object... objects) {
        if (super.a(url, objects)) {
            if (d_3) {
                U.setVisibility(View.VISIBLE);
            } else {
                U.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        return false;
    }
}
