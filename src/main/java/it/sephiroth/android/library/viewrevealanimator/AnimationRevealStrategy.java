/*
 * Switches the visible child of the shared ViewRevealAnimator using its view Animations,
 * inAnimation and outAnimation. revealChild attaches a listener to the in animation, starts it on
 * the target child and starts the out animation on each other visible child, leaving only the
 * target visible. The listener forwards start, end and finished notifications with the two
 * indices. showChildWithoutAnimation makes the same visibility switch at once. canStartReveal uses
 * isAnimating and the animator's isReady and allowWhileBusy flags to decide whether a new switch
 * may begin.
 */
package it.sephiroth.android.library.viewrevealanimator;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;

public class AnimationRevealStrategy extends RevealStrategy {

    AnimationRevealStrategy(ViewRevealAnimator animator) {
        super(animator);
    }

    /**
     * Bound to one pair of indices per reveal; on end it sends notifyRevealEnd before
     * notifyRevealFinished, and repeats are ignored.
     */
    class RevealAnimationListener implements Animation.AnimationListener {

        final int fromIndex;
        final int toIndex;

        public RevealAnimationListener(int from_index, int to_index) {
            fromIndex = from_index;
            toIndex = to_index;
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            viewAnimator.notifyRevealStart(fromIndex, toIndex);
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            viewAnimator.notifyRevealEnd(fromIndex, toIndex);
            viewAnimator.notifyRevealFinished(fromIndex, toIndex);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
    }

    @Override
    public void revealChild(int fromIndex, int toIndex, Point point) {
        viewAnimator.inAnimation.setAnimationListener(new RevealAnimationListener(fromIndex, toIndex));

        final int count = viewAnimator.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewAnimator.getChildAt(i);
            // The target child gets the in animation and becomes visible, and isReady is cleared.
            if (i == toIndex) {
                if (null != viewAnimator.inAnimation) {
                    child.startAnimation(viewAnimator.inAnimation);
                }
                child.setVisibility(View.VISIBLE);
                viewAnimator.isReady = false;
            } else {
                // Only currently visible children play the out animation; a hidden child still
                // holding the in animation from an earlier reveal has the listener detached before
                // clearing, so that listener does not report the old indices.
                if (null != viewAnimator.outAnimation
                    && child.getVisibility() == View.VISIBLE) {
                    child.startAnimation(viewAnimator.outAnimation);
                } else if (child.getAnimation() == viewAnimator.inAnimation) {
                    viewAnimator.inAnimation.setAnimationListener(null);
                    child.clearAnimation();
                }
                child.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showChildWithoutAnimation(int fromIndex, int toIndex) {
        for (int i = 0; i < viewAnimator.getChildCount(); i++) {
            View child = viewAnimator.getChildAt(i);
            child.setVisibility(i == toIndex ? View.VISIBLE : View.GONE);
            // Detaching the listener before clearing keeps the in animation's listener from
            // sending notifications for this switch.
            if (child.getAnimation() == viewAnimator.inAnimation) {
                viewAnimator.inAnimation.setAnimationListener(null);
                child.clearAnimation();
            } else if (child.getAnimation() == viewAnimator.outAnimation) {
                child.clearAnimation();
            }
        }
    }

    /**
     * True while either animation has started and not yet ended.
     */
    public boolean isAnimating() {
        return (null != viewAnimator.inAnimation && viewAnimator.inAnimation.hasStarted() && !viewAnimator.inAnimation.hasEnded())
            || (null != viewAnimator.outAnimation && viewAnimator.outAnimation.hasStarted() && !viewAnimator.outAnimation.hasEnded());
    }

    @Override
    public boolean canStartReveal() {
        // Example: isReady false, both animations set and neither running gives true; once the in
        // animation has started and not ended, isAnimating makes it false.
        return (!viewAnimator.isReady || viewAnimator.allowWhileBusy)
            && !isAnimating()
            && null != viewAnimator.inAnimation && null != viewAnimator.outAnimation;
    }
}
