/*
 * Shows a migration header: a status icon with a background ring, a size or percent readout, and
 * tip text. setStatus chooses one of three visual states. The loading state spins the icon
 * endlessly, and the first time only it also shrinks and fades the background, then hides it. The
 * normal and interrupt states stop the spin. animateProgress and setProcess write the number and
 * its unit. setTips routes text according to whether the fail layout is showing, so which line
 * receives the text depends on the state set before it.
 */
package com.fm.datamigration.sony.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fm.datamigration.sony.R;

import app.util.FileUtils;
import app.util.SystemUtils;

public class StateView extends RelativeLayout {

    /**
     * This is non-null only while a spin is set up; setRotating checks it to avoid restarting a
     * running spin, and clears it when stopping.
     */
    private Animation spinAnimation;
    private Context context;
    private ImageView actionStateImage;
    private ImageView actionBackground;
    private TextView headerValue;
    private TextView headerScale;
    private TextView headerTips;
    private View doubleLineTips;
    private TextView singleLineTips;
    protected RelativeLayout failLayout;
    /**
     * This latch limits the shrink to once per view, because nothing here resets it: after a
     * normal state shows the background again, a later loading state leaves the background
     * visible.
     */
    private boolean shrinkStarted;

    public StateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void release() {

    }

    private void showInterruptState() {
        // The fail layout becomes visible here, so setTips calls made after this write to
        // singleLineTips instead of headerTips.
        doubleLineTips.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
        actionBackground.setVisibility(View.GONE);
        actionStateImage.setImageDrawable(SystemUtils.getDrawableCompat(context, R.drawable.dm_action_interrupt));
        setRotating(false);
    }

    private void showNormalState() {
        doubleLineTips.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        actionBackground.setVisibility(View.VISIBLE);
        actionStateImage.setImageDrawable(SystemUtils.getDrawableCompat(context, R.drawable.dm_action_normal));
        setRotating(false);
    }

    /**
     * Unlike the other states, this one does not set the background's visibility; it stays as it
     * was until the shrink's end listener hides it.
     */
    private void showLoadingState() {
        doubleLineTips.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        actionStateImage.setImageDrawable(SystemUtils.getDrawableCompat(context, R.drawable.dm_action_normal));
        setRotating(true);
        if (!shrinkStarted) {
            shrinkStarted = true;
            playShrinkAnimation();
        }
    }

    private void playShrinkAnimation() {
        // The background scales to 67% around its centre while fading to transparent; both take
        // 320 ms and run together in one set.
        Animation scaleAnimation = new ScaleAnimation(1, 0.67f, 1, 0.67f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setDuration(320L);
        scaleAnimation.setInterpolator(new PathInterpolator(0.33f, 0, 0.67f, 1));

        Animation alphaAnimation = new AlphaAnimation(1, 0f);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setDuration(320L);

        AnimationSet shrink = new AnimationSet(true);
        shrink.addAnimation(scaleAnimation);
        shrink.addAnimation(alphaAnimation);

        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without this the ring would snap back to full size and opacity when the effect
                // ends, since the animation does not keep its final frame.
                actionBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        actionBackground.startAnimation(shrink);
    }

    private void setRotating(boolean rotate) {
        if (rotate) {
            // Repeated setStatus(2) calls land here; replacing a running spin would make the icon
            // jump back to 0 degrees.
            if (spinAnimation != null && spinAnimation.hasStarted()) {
                return;
            }
            spinAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setRepeatMode(Animation.RESTART);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            // The icon makes one full turn every 7 seconds; the linear interpolator keeps the
            // speed constant across each loop.
            spinAnimation.setDuration(7000L);
            spinAnimation.setInterpolator(new LinearInterpolator());
            actionStateImage.startAnimation(spinAnimation);
        } else {
            actionStateImage.clearAnimation();
            spinAnimation = null;
        }
    }

    /**
     * 跟踪另外一个进度值，并 动画追平到这个进度
     */
    public void animateProgress(final long progress, final long progressWas) {
        // The range may be negative, so the readout can count down. For example, progressWas 1000
        // and progress 3000 give a range of 2000. At animated value 50, current is 1000 +
        // 2000*50/100 = 2000, and at 100 it lands exactly on 3000. Equal values skip the animation
        // and leave the header untouched.
        final long range = progress - progressWas;
        if (range != 0) {
            final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
            valueAnimator.setDuration(350);
            // With both control points near x = 0.01, the value reaches half the change in roughly
            // the first eighth of the 350 ms, then settles slowly.
            valueAnimator.setInterpolator(new PathInterpolator(0.01f, 0.00f, 0.01f, 1.00f));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    long current = progressWas + range * (int) valueAnimator.getAnimatedValue() / 100;
                    FileUtils.FormattedSize formattedSize = FileUtils.formatSize(current, true);
                    headerValue.setText(formattedSize.value);
                    headerScale.setText(formattedSize.unit);
                }
            });
            valueAnimator.start();
        }
    }

    public void setProcess(double percent) {
        // This overwrites whatever size animateProgress last wrote, replacing the unit with a
        // literal percent sign.
        headerValue.setText(FileUtils.formatPercent(percent));
        headerScale.setText("%");
    }

    /**
     * @param headerState 当前的 upView 状态。仅支持：
     *                    1 正常;
     *                    2 加载中;
     *                    3 中断
     */
    public void setStatus(int headerState) {
        // Any value other than 1, 2 or 3 is ignored, and the current state stays as it is.
        switch (headerState) {
            case 1:
                showNormalState();
                break;
            case 2:
                showLoadingState();
                break;
            case 3:
                showInterruptState();
                break;
            default:
                break;
        }
    }

    /**
     * 失败布局可见时显示在单行提示中，否则显示在顶部提示中
     */
    public void setTips(String headerTipsMessage) {
        // Visibility is read at call time, so text set before switching to the interrupt state
        // stays in headerTips.
        if (failLayout.getVisibility() == View.VISIBLE) {
            singleLineTips.setText(headerTipsMessage);
        } else {
            headerTips.setText(headerTipsMessage);
        }
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true puts the children under this layout, which the
        // findViewById lookups below depend on.
        LayoutInflater.from(context).inflate(R.layout.action_state_view_layout, this, true);
        this.context = context;
        actionStateImage = findViewById(R.id.action_state_image);
        actionBackground = findViewById(R.id.action_background);
        headerValue = findViewById(R.id.migration_base_header_value);
        headerScale = findViewById(R.id.migration_base_header_scale);
        headerTips = findViewById(R.id.migration_base_header_tips);
        doubleLineTips = findViewById(R.id.migration_base_header_double_line_tips);
        singleLineTips = findViewById(R.id.migration_base_header_single_line_tips);
        failLayout = findViewById(R.id.migration_base_header_fail_layout);
        shrinkStarted = false;
        //推荐顶部字体最多48
        if (headerTips.getTextSize() > 48) {
            headerTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        }
    }


}
