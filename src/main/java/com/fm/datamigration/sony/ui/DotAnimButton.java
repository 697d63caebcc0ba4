/*
 * Draws a button by hand: onDraw fills the whole view with a background colour and centres the
 * text, and in state 1 also draws two small dots right of the text that slide and fade in a loop.
 * The touch listener and setEnabled only swap the background colour. setState starts or cancels
 * the AnimatorSet, whose update callbacks change the dot offsets and paint alphas and request
 * redraws. The set is also cancelled when the view leaves its window.
 */
package com.fm.datamigration.sony.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.fm.datamigration.sony.R;

import app.util.Logger;
import app.util.SystemUtils;

public class DotAnimButton extends AppCompatButton {
    private Context context;
    private Paint leftDotPaint;
    private Paint rightDotPaint;
    private Paint backgroundPaint;
    private Paint textPaint;
    /**
     * Added to the text and both dots in state 1; starts at 0.
     */
    private int textOffset = 0;
    private int textColor;
    /**
     * 0 draws the text alone, 1 adds the animated dots; changed through setState.
     */
    private int state;
    /**
     * Horizontal shift of each dot, from 0 to 20px, written by the offset animator.
     */
    private float leftDotOffset;
    private float rightDotOffset;
    private AnimatorSet animatorSet;

    public DotAnimButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    public DotAnimButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setWillNotDraw(false);
        initPaints();
        initAnimators();
    }

    private void drawContent(Canvas canvas) {
        // Baseline that centres the text vertically; ascent is negative, so with height 100,
        // ascent -30 and descent 8 it is 50 - (4 - 15) = 61.
        float y = canvas.getHeight() / 2 - (textPaint.descent() / 2 + textPaint.ascent() / 2);
        CharSequence text = getText();
        if (text == null)
            text = "";
        float width = textPaint.measureText(text.toString());
        switch (state) {
            case 0:
                canvas.drawText(text.toString(), (getMeasuredWidth() - width) / 2, y, textPaint);
                break;
            case 1:
                canvas.drawText(text.toString(), (getMeasuredWidth() - width) / 2 + textOffset,
                        y, textPaint);
                // The dots sit on the baseline with radius 4, starting 4px and 24px past the end
                // of the centred text, and both move by the same animated offset.
                canvas.drawCircle((getMeasuredWidth() + width) / 2f + 4 + leftDotOffset + textOffset, y, 4, leftDotPaint);
                canvas.drawCircle((getMeasuredWidth() + width) / 2f + 24 + rightDotOffset + textOffset, y, 4, rightDotPaint);

                break;
        }
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns false so normal click handling still runs; only the background colour
            // changes.
            if (!isClickable())
                return false;
            textColor = getCurrentTextColor();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                backgroundPaint.setColor(SystemUtils.getColorCompat(context, R.color.mz_theme_color_blue_pressed));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                backgroundPaint.setColor(SystemUtils.getColorCompat(context, R.color.mz_theme_color_blue));
            }
            invalidate();
            return false;
        }
    };

    /**
     * textPaint is the TextView's own paint from getPaint. The dot paints are copies made after
     * its colour is set, so fading them leaves the text's alpha alone.
     */
    private void initPaints() {
        setGravity(Gravity.CENTER);
        textColor = getResources().getColor(R.color.white);
        backgroundPaint = new Paint();
        backgroundPaint.setShader(null);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(SystemUtils.getColorCompat(context, R.color.mz_theme_color_blue));
        backgroundPaint.setStyle(Paint.Style.FILL);
        textColor = getCurrentTextColor();
        textPaint = getPaint();
        textPaint.setColor(textColor);
        leftDotPaint = new Paint(textPaint);
        rightDotPaint = new Paint(textPaint);
        setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);
        state = 0;
        setClickable(true);
        // This setEnabled sets the normal background colour and needs backgroundPaint, which is
        // created above.
        setEnabled(true);
        setOnTouchListener(touchListener);
        invalidate();
    }

    /**
     * Both animators share a 1243ms cycle and repeat forever together; only the offset animator
     * invalidates, and that redraw also shows the alpha changes made by the other.
     */
    private void initAnimators() {
        ValueAnimator dotOffsetAnimator = ValueAnimator.ofFloat(0, 20);
        dotOffsetAnimator.setInterpolator(PathInterpolatorCompat.create(0.11f, 0.0f, 0.12f, 1.0f));
        dotOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                leftDotOffset = value;
                rightDotOffset = value;
                invalidate();
            }
        });
        dotOffsetAnimator.setDuration(1243);
        dotOffsetAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotOffsetAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // Counts 0 to 1243 over 1243ms, so the value is about the elapsed milliseconds in each
        // cycle and feeds the two alpha functions.
        final ValueAnimator dotAlphaAnimator = ValueAnimator.ofInt(0, 1243).setDuration(1243);
        dotAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) dotAlphaAnimator.getAnimatedValue();
                int leftAlpha = getLeftDotAlpha(value);
                int rightAlpha = getRightDotAlpha(value);
                leftDotPaint.setAlpha(leftAlpha);
                rightDotPaint.setAlpha(rightAlpha);
            }
        });
        // Both dots start and end fully transparent.
        dotAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                leftDotPaint.setAlpha(0);
                rightDotPaint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                leftDotPaint.setAlpha(0);
                rightDotPaint.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        dotAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);

        animatorSet = new AnimatorSet();
        animatorSet.play(dotOffsetAnimator).with(dotAlphaAnimator);
    }

    /**
     * Same shape as the right dot but 160ms later: 0 up to 160, fades in over 161 to 243 (200
     * gives (200 - 160) * 255 / 83 = 122), 255 through 1160, fades out over 1161 to 1243, and 255
     * for values below 0 or above 1243.
     */
    private int getLeftDotAlpha(int progress) {
        int progressTime = 1243;
        int dotFadeInTime = 83;
        int dotFadeOutTime = 160;
        int result;
        if (progress < 0 || progress > dotFadeOutTime) {
            if (dotFadeOutTime < progress && progress <= dotFadeInTime + dotFadeOutTime) {
                // The divisor reduces to dotFadeInTime, 83.
                result = (int) ((double) (progress - dotFadeOutTime) *
                        (255.0 / (double) (dotFadeInTime + dotFadeOutTime - dotFadeOutTime)));
                return result;
            } else if (dotFadeInTime + dotFadeOutTime < progress
                    && progress <= 1000 + dotFadeOutTime) {
                return 255;
            } else if (1000 + dotFadeOutTime < progress
                    && progress <= 1000 + (dotFadeOutTime + dotFadeInTime)) {
                result = (int) ((double) (1000 + (dotFadeOutTime + dotFadeInTime)
                        - progress)
                        * (255.0 / (double) (dotFadeInTime + dotFadeOutTime - dotFadeOutTime)));
                return result;
            } else if (1000 + (dotFadeOutTime + dotFadeInTime) < progress
                    && progress <= progressTime) {
                return 0;
            }
            return 255;
        }
        return 0;
    }

    /**
     * Fades in over 0 to 83 (41 gives 41 * 255 / 83 = 125), holds 255 through 1000, fades out over
     * 1001 to 1083 and is 0 up to 1243; values outside 0 to 1243 give 255.
     */
    private int getRightDotAlpha(int progress) {
        int progressTime = 1243;
        int dotFadeInTime = 83;
        if (progress >= 0 && progress <= dotFadeInTime) {
            return  (int) ((double) progress
                    * (255.0 / (double) dotFadeInTime));
        } else if (dotFadeInTime < progress && progress <= 1000) {
            return  255;
        } else if (1000 < progress && progress <= 1000 + dotFadeInTime) {
            return (int) ((double) (1000 + dotFadeInTime - progress)
                    * (255.0 / (double) dotFadeInTime));
        } else if (1000 + dotFadeInTime < progress && progress <= progressTime) {
            return 0;
        }
        return 255;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        drawContent(canvas);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textColor = getCurrentTextColor();
        if (enabled)
            backgroundPaint.setColor(SystemUtils.getColorCompat(context, R.color.mz_theme_color_blue));
        else
            backgroundPaint.setColor(SystemUtils.getColorCompat(context, R.color.wa_button_disabled_background));
    }

    /**
     * A repeat of the current state is ignored. Values other than 0 or 1 leave the state as it is
     * but still redraw. Cancelling ends the set, whose end callback makes both dots transparent
     * again.
     */
    public void setState(int state) {
        if (this.state == state)
            return;
        // Old and new states are joined without a separator, e.g. 01.
        Logger.log("DotAnimButton", "setState = " + this.state + state);
        switch (state) {
            case 0:
                this.state = state;
                animatorSet.cancel();
                break;
            case 1:
                this.state = state;
                animatorSet.start();
                break;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animatorSet.cancel();
    }
}
