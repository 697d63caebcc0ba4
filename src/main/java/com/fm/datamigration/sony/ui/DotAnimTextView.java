/*
 * Draws a text label that, in state 1, shows two small circles after the end of its last line; the
 * circles slide right and fade in and out in a loop. In state 0 it draws only the text, centred.
 * setState switches between the two states and starts or cancels one AnimatorSet built in the
 * constructor. The animators' listeners write the dot offsets and the dot paints' alpha, and
 * onDraw reads them back through drawText. Two piecewise alpha ramps put the right dot's fade
 * cycle 160 units ahead of the left dot's.
 */
package com.fm.datamigration.sony.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.fm.datamigration.sony.R;

import app.util.Logger;

public class DotAnimTextView extends AppCompatTextView {
    /**
     * Only 0 and 1 are ever stored: 0 draws the text alone and 1 draws it with the animated dots.
     */
    private int state;
    private Paint leftDotPaint;
    private Paint rightDotPaint;
    /**
     * Both offsets get the same value from offsetAnim, 0 to 20 px, and it is added to each dot's
     * x, so the pair slides right together.
     */
    private float dotOffset1;
    private float dotOffset2;
    /**
     * Added to every x drawn in state 1, so it shifts text and dots together.
     */
    private int horizontalOffset = 0;

    public DotAnimTextView(Context context, AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public DotAnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes sure onDraw is called; the override below does not call super, so all drawing goes
        // through drawText.
        setWillNotDraw(false);
        // initPaints also sets state to 0, so the view starts without dots.
        initPaints();
        setupAnimators();
    }

    private void drawText(Canvas canvas) {
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        // Baseline that centres the text vertically: ascent is negative, so subtracting the mean
        // of descent and ascent pushes the baseline below the middle. For example, height 100,
        // ascent -30 and descent 8 give 50 - (4 - 15) = 61. The height is halved with integer
        // division.
        float textYCenter = canvas.getHeight()/2 - (textPaint.descent()/2 + textPaint.ascent()/2);
        CharSequence text = getText();
        float lastLineWidth = 0;
        String firstString = null;
        String secondText = null;
        // Null text becomes empty with lastLineWidth 0, so in state 1 the dots sit just right of
        // the centre, for example at 204 and 224 on a 400 px view.
        if (text == null) {
            text = "";
        } else {
            String str = text.toString();
            // Text over 36 chars is split at the last space. The second part keeps that leading
            // space, and lastLineWidth is the width of this second part, so the dots follow the last
            // line.
            if (text.length() > 36 && str.lastIndexOf(" ") >= 0) {
                // Only the last space is used, so the first line is never wrapped further, however
                // long it is.
                lastLineWidth = textPaint.measureText(str.substring(str.lastIndexOf(" ")));
                firstString = str.substring(0, str.lastIndexOf(" "));
                secondText = str.substring(str.lastIndexOf(" "));
            } else {
                lastLineWidth = textPaint.measureText(text.toString());
            }
        }
        switch (state) {
            case 0:
                // State 0 wraps the text at the canvas width and centres it horizontally, drawing
                // from the canvas top rather than at textYCenter.
                TextPaint tp = new TextPaint(textPaint);
                StaticLayout layout = new StaticLayout(text.toString(), tp, canvas.getWidth(),
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                layout.draw(canvas);
                break;
            case 1:
                if (firstString != null) {
                    // The two lines sit 32 px above and 28 px below the centred baseline, and each
                    // is centred on its own measured width.
                    canvas.drawText(firstString, (getMeasuredWidth() - textPaint.measureText(firstString))/2 + horizontalOffset,
                            textYCenter - 32.0f, textPaint);
                    canvas.drawText(secondText, (getMeasuredWidth() - lastLineWidth)/2 + horizontalOffset, textYCenter + 28.0f, textPaint);
                    // (width + lastLineWidth)/2 is the right edge of the centred last line. The
                    // dots are 4 px radius circles placed 4 px and 24 px past it, plus the
                    // animated offset. For example, width 400 and last-line width 200 put the edge
                    // at 300, with dots at 304 and 324 plus 0 to 20.
                    canvas.drawCircle((getMeasuredWidth() + lastLineWidth)/2 + 4.0f + dotOffset1 + horizontalOffset,
                            textYCenter + 28.0f, 4.0f, leftDotPaint);
                    canvas.drawCircle((getMeasuredWidth() + lastLineWidth)/2 + 24.0f + dotOffset2 + horizontalOffset,
                            textYCenter + 28.0f, 4.0f, rightDotPaint);
                } else {
                    // Single-line text is drawn on the centred baseline with the same dot spacing.
                    canvas.drawText(text.toString(),
                            (getMeasuredWidth() - lastLineWidth)/2 + horizontalOffset,
                            textYCenter, textPaint);
                    canvas.drawCircle((getMeasuredWidth() + lastLineWidth)/2 + 4.0f + dotOffset1 + horizontalOffset,
                            textYCenter, 4.0f, leftDotPaint);
                    canvas.drawCircle((getMeasuredWidth() + lastLineWidth)/2 + 24.0f + dotOffset2 + horizontalOffset,
                            textYCenter, 4.0f, rightDotPaint);
                }
                break;
        }
    }

    private void initPaints() {
        // The dots take the text paint's colour as it is at construction, so later text colour
        // changes do not reach them.
        int color = getPaint().getColor();
        leftDotPaint = new Paint();
        leftDotPaint.setAntiAlias(true);
        leftDotPaint.setColor(color);
        leftDotPaint.setTextSize(getResources()
                .getDimension(R.dimen.mz_text_size_medium));
        rightDotPaint = new Paint();
        rightDotPaint.setAntiAlias(true);
        rightDotPaint.setColor(color);

        rightDotPaint.setTextSize(getResources()
                .getDimension(R.dimen.mz_text_size_medium));
        // Starting at 0 lets the first setState(1) start the animation, since setState returns
        // early when the state is unchanged.
        state = 0;
        invalidate();
    }

    private AnimatorSet animatorSet;
    private void setupAnimators() {
        // Slides the dots from 0 to 20 px over 1243 ms along the given cubic Bezier curve,
        // restarting from 0 on each loop. Its listener is the only one that calls invalidate, so
        // it also drives the redraws that show the alpha changes.
        ValueAnimator offsetAnim = ValueAnimator.ofFloat(0.0f, 20.0f);
        offsetAnim.setInterpolator(
                PathInterpolatorCompat.create(0.11f, 0.0f, 0.12f, 1.0f));
        offsetAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                dotOffset1 = offset;
                dotOffset2 = offset;
                invalidate();
            }
        });
        offsetAnim.setDuration(1243L);
        offsetAnim.setRepeatMode(ValueAnimator.RESTART);
        offsetAnim.setRepeatCount(ValueAnimator.INFINITE);
        // Uses the same 1243 ms as offsetAnim so each fade cycle lines up with a slide cycle. The
        // animated int, 0 to 1243, is passed to the ramps as t.
        final int fadeDuration = 1243;
        final ValueAnimator animAlpha = ValueAnimator.ofInt(0, fadeDuration).setDuration(fadeDuration);
        animAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int appearLeft, appearRight;
                int animatedValue = (int) animAlpha.getAnimatedValue();
                appearLeft = getLeftDotAlpha(animatedValue);
                appearRight = getRightDotAlpha(animatedValue);
                leftDotPaint.setAlpha(appearLeft);
                rightDotPaint.setAlpha(appearRight);
            }
        });
        // Dots are hidden at start and at end. Cancelling from setState(0) also ends the animator,
        // so the dots finish hidden.
        animAlpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                leftDotPaint.setAlpha(0);
                rightDotPaint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                leftDotPaint.setAlpha(0);
                rightDotPaint.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animAlpha.setRepeatMode(ValueAnimator.RESTART);
        animAlpha.setRepeatCount(ValueAnimator.INFINITE);

        // Both animators run together, and setState starts or cancels them as one set.
        animatorSet = new AnimatorSet();
        animatorSet.play(offsetAnim).with(animAlpha);
    }

    // alpha of the left dot at time t (ms) within one animation cycle
    private int getLeftDotAlpha(int t) {
        int alpha = 255;
        if(0 <= t && t <= 160) {
            alpha = 0;
        } else if(160 < t && t <= 243) {
            // Ramps from 0 to about 255 over 83 units: at t=200, (200-160)*3.07 gives 122. A t
            // outside 0..1243 falls through to 255.
            alpha = (int)((t-160) * 3.072289156626506);
        } else if(243 < t && t <= 1160) {
            alpha = 255;
        } else if(1160 < t && t <= 1243) {
            // Mirror ramp down: at t=1200, (1200-1243)*-3.07 gives 132, reaching 0 at 1243.
            alpha = (int)((t-1243) * -3.072289156626506);
        }
        return alpha;
    }

    // alpha of the right dot at time t (ms) within one animation cycle
    private int getRightDotAlpha(int t) {
        int alpha = 255;
        if(0 <= t && t <= 83) {
            // The right dot fades in over 0..83 and out over 1000..1083, each ramp 160 units
            // before the left dot's matching one; at t=40 its alpha is 122.
            alpha = (int)(t * 3.072289156626506);
        } else if(83 < t && t <= 1000) {
            alpha = 255;
        } else if(1000 < t && t <= 1083) {
            alpha = (int)((t-1083) * -3.072289156626506);
        } else if(1083 < t && t <= 1243) {
            alpha = 0;
        }
        return alpha;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawText(canvas);
    }

    public void setState(int state) {
        // Returning early keeps a repeated setState(1) from restarting the running animation.
        if(this.state == state) {
            return;
        }
        // Old and new state are joined with no separator, so a change from 0 to 1 logs as 01.
        Logger.log("DotAnimButton", "setState = " + this.state + state);
        switch (state) {
            case 1:
                this.state = state;
                animatorSet.start();
                break;
            case 0:
                this.state = state;
                animatorSet.cancel();
                break;
            default:
                break;
        }
        // Redraws at once so the dots appear or vanish with the state change.
        invalidate();
    }
}
