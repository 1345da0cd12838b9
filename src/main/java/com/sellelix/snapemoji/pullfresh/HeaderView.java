/*
 * Pull-to-refresh header that inflates header_view into itself and shows one of four states by
 * changing the hint text, the arrow's rotation and the progress bar. The owning view picks the
 * state by calling the show and reverse methods. Each resets the arrow with clearAnimation before
 * any new rotation. Both 180 ms rotations pivot on the arrow's center and keep their end pose, so
 * the arrow stays flipped up after the release hint until another state clears or reverses it.
 */
package com.sellelix.snapemoji.pullfresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelix.snapemoji.R;

/**
 * 头部下拉刷新视图
 */
public class HeaderView extends FrameLayout {
    private TextView textView;          // 提示文字
    private ImageView arrowImage;       // 箭头图片
    private ProgressBar progressBar;    // 刷新进度条
    private TextView subTextView;       // 辅助文字

    private RotateAnimation flipUpAnimation;    // 向上翻转动画
    private RotateAnimation flipDownAnimation;  // 向下翻转动画

    public HeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.header_view, this);

        textView = (TextView) findViewById(R.id.pull_to_refresh_text);
        progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
        subTextView = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
        arrowImage = (ImageView) findViewById(R.id.pull_to_refresh_image);

        // Rotates 0 to -180 degrees; flipDownAnimation starts at -180, so reversing from the
        // release hint turns the arrow back from where this one left it.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setDuration(180);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setDuration(180);
        flipDownAnimation.setFillAfter(true);
    }

    private String pullText = "下拉刷新";
    private String releaseText = "释放刷新";
    private String refreshingText = "正在刷新";

    /**
     * 下拉刷新提示
     */
    public void showPullHint() {
        textView.setText(pullText);
        arrowImage.setVisibility(VISIBLE);
        // Clearing drops any kept rotation, so the arrow snaps back unrotated without animating;
        // reversePullHint is the animated way back.
        arrowImage.clearAnimation();
        progressBar.setVisibility(GONE);
    }

    /**
     * 反向下拉刷新提示
     */
    public void reversePullHint() {
        textView.setText(pullText);
        arrowImage.clearAnimation();
        arrowImage.setVisibility(VISIBLE);
        // Animates from -180 back to 0, for use after the release hint has left the arrow flipped
        // up.
        arrowImage.startAnimation(flipDownAnimation);
        progressBar.setVisibility(GONE);
    }

    /**
     * 释放刷新提示
     */
    public void showReleaseHint() {
        textView.setText(releaseText);
        arrowImage.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        // Cleared first so the flip always starts from the unrotated pose.
        arrowImage.clearAnimation();
        arrowImage.startAnimation(flipUpAnimation);
    }

    /**
     * 正在刷新提示
     */
    public void showRefreshing() {
        textView.setText(refreshingText);
        arrowImage.clearAnimation();
        // Cleared before hiding so a kept rotation does not linger when the arrow is shown again.
        arrowImage.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

}
