/*
 * Runs reveal transitions with the platform circular reveal animator. revealChild picks one of two
 * paths by getHideBeforeReveal. When it is false, performCircularTransition runs directly, growing
 * or shrinking one of the two views. When it is true, revealViewFromPoint first shrinks the
 * current child to radius 0, and its end chains into performCircularTransition with show set,
 * which grows the target. animationRunning and currentAnimator are shared by both steps:
 * canStartReveal refuses while animationRunning is set, and showChildWithoutAnimation cancels
 * currentAnimator.
 */
package it.sephiroth.android.library.viewrevealanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;

class CircularRevealStrategy extends RevealStrategy {

    /**
     * The most recently started reveal animator, cancelled by showChildWithoutAnimation.
     */
    private Animator currentAnimator;
    /**
     * Set when either step starts; cleared on end or cancel, or when the view never gets a size.
     */
    private boolean animationRunning;

    CircularRevealStrategy(ViewRevealAnimator animator) {
        super(animator);
    }

    @TargetApi ( Build.VERSION_CODES.LOLLIPOP )
    private void revealViewFromPoint(final int fromIndex, final int toIndex, final Point point) {
        animationRunning = true;
        View v = viewAnimator.getChildAt(fromIndex);
        int radius = viewAnimator.getRevealRadius(v);
        Point p = viewAnimator.getCenter(v);

        // With a touch point, the radius grows by the point's distance from the center so a circle
        // centred on the point still covers the view, and the point is made relative to the view.
        // Example: left 100, top 50, point (150, 80) gives centre (50, 30).
        if (null != point) {
            radius += ViewRevealAnimator.distance(point, p);
            p = new Point(point.x - v.getLeft(), point.y - v.getTop());
        }
        Animator revealAnimation = ViewAnimationUtils.createCircularReveal(v, p.x, p.y, radius, 0);

        revealAnimation.addListener(new AnimatorListenerAdapter() {

            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                viewAnimator.notifyRevealStart(fromIndex, toIndex);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // Animator calls onAnimationEnd after a cancel as well, so this flag stops a
                // cancelled collapse from chaining into the second step.
                cancelled = true;
                animationRunning = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    super.onAnimationEnd(animation);

                    // perform circular reveal
                    performCircularTransition(fromIndex, toIndex, true, point);
                }
            }

        });

        currentAnimator = revealAnimation;

        revealAnimation.setDuration(viewAnimator.getAnimationDuration());
        revealAnimation.setInterpolator(viewAnimator.getInterpolator());
        revealAnimation.start();
    }

    @TargetApi ( Build.VERSION_CODES.LOLLIPOP )
    private void performCircularTransition(final int fromIndex, final int toIndex, final boolean show, final Point point) {
        animationRunning = true;
        // With show set, the incoming view always grows from 0. Otherwise a higher target index
        // grows the incoming view, and a lower one shrinks the outgoing view to 0 over the already
        // visible incoming one.
        boolean goingForward = show ? true : toIndex > fromIndex;

        final View viewToShow = viewAnimator.getChildAt(toIndex);
        final View viewToHide = viewAnimator.getChildAt(fromIndex);
        final View handleView = goingForward ? viewToShow : viewToHide;

        if (show) {
            showChildWithoutAnimation(fromIndex, toIndex);
        } else {
            // Both views stay visible during the animation; the outgoing one is set GONE in
            // onAnimationEnd.
            viewToShow.setVisibility(View.VISIBLE);
        }

        // A circular reveal needs a laid-out view, so this waits one pre-draw and retries. If the
        // view is still zero-sized, it switches instantly and reports the reveal finished. The
        // listener removes itself first, so it runs only once.
        if (handleView.getWidth() == 0 || handleView.getHeight() == 0) {
            handleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    handleView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (handleView.getWidth() == 0 || handleView.getHeight() == 0) {
                        animationRunning = false;
                        showChildWithoutAnimation(fromIndex, toIndex);
                        viewAnimator.notifyRevealFinished(fromIndex, toIndex);
                    } else {
                        performCircularTransition(fromIndex, toIndex, show, point);
                    }
                    return true;
                }
            });
            return;
        }

        int endRadius = viewAnimator.getRevealRadius(handleView);
        Point p = viewAnimator.getCenter(handleView);

        if (null != point) {
            endRadius += ViewRevealAnimator.distance(point, p);
            p = new Point(point.x - handleView.getLeft(), point.y - handleView.getTop());
        }

        // Example: endRadius 300 going forward animates 0 to 300; going backward animates 300 to
        // 0.
        float startRadius = goingForward ? 0 : endRadius;
        float endRadius_ = goingForward ? endRadius : 0;
        Animator reveal = ViewAnimationUtils.createCircularReveal(handleView, p.x, p.y, startRadius, endRadius_);

        reveal.addListener(new AnimatorListenerAdapter() {

            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs even after a cancel, so the flag is cleared and the hidden view removed;
                // notifications are sent only on a normal end.
                animationRunning = false;

                if (!show) {
                    viewToHide.setVisibility(View.GONE);
                }

                if (!cancelled) {
                    viewAnimator.notifyRevealEnd(fromIndex, toIndex);
                    viewAnimator.notifyRevealFinished(fromIndex, toIndex);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                cancelled = true;
                animationRunning = false;
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationStart(final Animator animation) {
                // On the show path, revealViewFromPoint already sent the start notification, so it
                // is not repeated.
                if (!show) {
                    viewAnimator.notifyRevealStart(fromIndex, toIndex);
                }
            }
        });

        currentAnimator = reveal;

        reveal.setDuration(viewAnimator.animationDuration);
        reveal.setInterpolator(viewAnimator.interpolator);
        reveal.start();
    }

    @Override
    public void revealChild(final int fromIndex, final int toIndex, final Point point) {
        if (!viewAnimator.getHideBeforeReveal()) {
            // Here getHideBeforeReveal is false, so show is passed as false.
            performCircularTransition(fromIndex, toIndex, viewAnimator.getHideBeforeReveal(), point);
        } else {
            revealViewFromPoint(fromIndex, toIndex, point);
        }
    }

    @Override
    public void showChildWithoutAnimation(final int fromIndex, final int toIndex) {
        for (int i = 0; i < viewAnimator.getChildCount(); i++) {
            View child = viewAnimator.getChildAt(i);
            child.setVisibility(i == toIndex ? View.VISIBLE : View.GONE);
        }
        // Cancelling fires the cancel listeners, which clear animationRunning.
        if (null != currentAnimator) {
            currentAnimator.cancel();
        }
    }

    @Override
    public boolean canStartReveal() {
        // Example: no animation running and isReady false gives true; while running, the result is
        // false whatever the flags.
        return !animationRunning && (viewAnimator.allowWhileBusy || !viewAnimator.isReady);
    }
}
