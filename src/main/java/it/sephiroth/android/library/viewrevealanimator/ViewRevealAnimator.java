package it.sephiroth.android.library.viewrevealanimator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A FrameLayout showing one child at a time; its RevealStrategy animates the switch between
 * children. Reads android:inAnimation, android:outAnimation, android:animationDuration,
 * android:interpolator and vra_hideBeforeReveal.
 */
public class ViewRevealAnimator extends FrameLayout {

    Animation inAnimation;
    Animation outAnimation;
    int animationDuration;
    Interpolator interpolator;
    // true from the start of a reveal until it is finished; a new reveal then needs allowWhileBusy
    boolean isReady;
    boolean allowWhileBusy;
    private boolean hideBeforeReveal;

    public ViewRevealAnimator(Context context) {
        this(context, null);
    }

    public ViewRevealAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewRelealAnimator);
        animationDuration = a.getInt(R.styleable.ViewRelealAnimator_android_animationDuration,
            getResources().getInteger(android.R.integer.config_mediumAnimTime));
        int interpolatorId = a.getResourceId(R.styleable.ViewRelealAnimator_android_interpolator, 0);
        interpolator = interpolatorId != 0 ? AnimationUtils.loadInterpolator(context, interpolatorId)
            : new AccelerateDecelerateInterpolator();
        int inId = a.getResourceId(R.styleable.ViewRelealAnimator_android_inAnimation, 0);
        if (inId != 0) {
            inAnimation = AnimationUtils.loadAnimation(context, inId);
        }
        int outId = a.getResourceId(R.styleable.ViewRelealAnimator_android_outAnimation, 0);
        if (outId != 0) {
            outAnimation = AnimationUtils.loadAnimation(context, outId);
        }
        hideBeforeReveal = a.getBoolean(R.styleable.ViewRelealAnimator_vra_hideBeforeReveal, false);
        a.recycle();
    }

    /**
     * Radius of the circle around the view's centre that covers the whole view.
     */
    int getRevealRadius(View view) {
        return (int) Math.ceil(Math.hypot(view.getWidth(), view.getHeight()) / 2);
    }

    /**
     * The view's centre, in the view's own coordinates.
     */
    Point getCenter(View view) {
        return new Point(view.getWidth() / 2, view.getHeight() / 2);
    }

    static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Whether the outgoing child is hidden with a reveal before the incoming one is revealed.
     */
    public boolean getHideBeforeReveal() {
        return hideBeforeReveal;
    }

    void notifyRevealStart(int fromIndex, int toIndex) {
        isReady = true;
    }

    /**
     * The reveal animation has run to its end: redraw without its clipping.
     */
    void notifyRevealEnd(int fromIndex, int toIndex) {
        invalidate();
    }

    /**
     * Child toIndex is now the one shown.
     */
    void notifyRevealFinished(int fromIndex, int toIndex) {
        isReady = false;
    }
}
