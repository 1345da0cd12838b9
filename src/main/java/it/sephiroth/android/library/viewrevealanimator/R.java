package it.sephiroth.android.library.viewrevealanimator;

public final class R {
    public static final class attr {
        public static final int vra_hideBeforeReveal = 2130772572;
    }

    public static final class styleable {
        public static final int[] ViewRelealAnimator = {16843018, 16843026, 16843073, 16843127, 16843128, 16843477, 2130772572};
        public static final int ViewRelealAnimator_android_animateFirstView = 5;
        public static final int ViewRelealAnimator_android_animationDuration = 1;
        public static final int ViewRelealAnimator_android_inAnimation = 3;
        public static final int ViewRelealAnimator_android_interpolator = 2;
        public static final int ViewRelealAnimator_android_measureAllChildren = 0;
        public static final int ViewRelealAnimator_android_outAnimation = 4;
        public static final int ViewRelealAnimator_vra_hideBeforeReveal = 6;
    }
}
