package it.sephiroth.android.library.viewrevealanimator;

import android.graphics.Point;

/**
 * How a ViewRevealAnimator switches its visible child: the strategies animate the switch and
 * report its start and end back to the animator.
 */
abstract class RevealStrategy {

    final ViewRevealAnimator viewAnimator;

    RevealStrategy(ViewRevealAnimator animator) {
        viewAnimator = animator;
    }

    /**
     * Animates the switch from child fromIndex to child toIndex. point, when not null, is where
     * the reveal starts, in the animator's coordinates.
     */
    public abstract void revealChild(int fromIndex, int toIndex, Point point);

    /**
     * Shows child toIndex and hides the others at once, stopping any running switch.
     */
    public abstract void showChildWithoutAnimation(int fromIndex, int toIndex);

    /**
     * Whether revealChild may be called now.
     */
    public abstract boolean canStartReveal();
}
