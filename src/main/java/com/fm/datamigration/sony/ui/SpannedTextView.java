/*
 * Displays a short digit code either as plain centered text or as rolling digit columns. Four
 * DigitColumn objects each hold a position value; in scrolling mode each column's own repeating
 * animator sets that value, and onDraw renders a strip of digits offset by it, faded at the top
 * and bottom by gradient paints. Switching to input mode gives each column a speed from the text's
 * digits, and a one-second mode animator advances every column until it lands on its digit, then
 * returns to idle and notifies the listener. The view's height is fixed to a dimension resource.
 */
package com.fm.datamigration.sony.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.fm.datamigration.sony.R;

import app.util.Logger;
import app.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SpannedTextView extends AppCompatTextView {
    private static final String TAG = "SpannedTextView";
    /**
     * Two passes of 0 to 9, so a column whose value ends above 1 after a wrap-around roll still
     * has a digit at the baseline.
     */
    private String digitSequence = "01234567890123456789";
    private int charSpace = 0;
    private Paint topPaint;
    private Paint bottomPaint;
    /**
     * One '0' per column, used only to measure the width of the rolling layout.
     */
    private String blankText;
    /**
     * 0 is idle (static text), 1 is free scrolling, and 2 is the roll to the entered digits;
     * onDraw resets any other value to 0.
     */
    private int mode = 0;
    /**
     * Last value seen from modeAnimator, so each update advances the columns only by the
     * difference.
     */
    private float progress = 0;
    private int columnCount = 0;
    /**
     * Height of one digit slot in pixels; also the view's measured height and the span of the
     * bottom gradient.
     */
    private int viewHeight = 0;
    private List<DigitColumn> digitColumns;
    private ValueAnimator modeAnimator;
    private ModeChangeListener modeChangeListener;

    /**
     * One cycle of value from 0 to 1 passes ten digit slots. While scrolling, the repeating
     * animator sets value directly; during a roll, advance adds speed times each progress step.
     */
    private class DigitColumn {
        public ValueAnimator animator;
        public float value;
        public float speed;

        public DigitColumn(long duration) {
            animator = ValueAnimator.ofFloat(0, 1);
            // Multiplied by ten because one cycle from 0 to 1 passes ten digits.
            animator.setDuration(duration * 10);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Overwrites value, so any position reached by a roll is replaced once
                    // scrolling starts again.
                    value = (float) animator.getAnimatedValue();
                    invalidate();
                }
            });
        }

        /**
         * Speed is the distance covered over the whole 1.0 of mode progress. Example: value 0.35
         * and target 7 give 0.7 > 0.45, so speed 0.35 and the column ends at 0.7; target 3 gives
         * 0.3, not ahead by more than 0.1, so speed 0.95 and it ends at 1.3, which draws index 13
         * of the sequence, also a 3.
         */
        public void setTarget(int target) {
            float result = target / 10.0f;
            if (result > value + 0.1) {
                speed = result - value;
            } else {
                speed = result - value + 1;
            }
        }

        public void advance(float advancement) {
            value += speed * advancement;
        }
    }

    public interface ModeChangeListener {
        void onModeChanged(int mode);
    }

    public SpannedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpannedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpannedTextView,
                defStyleAttr, 0);
        charSpace = typedArray.getDimensionPixelOffset(R.styleable.SpannedTextView_charSpace, 0);
        viewHeight = context.getResources().getDimensionPixelOffset(R.dimen.migration_receiver_code_view_height);
        typedArray.recycle();
        setWillNotDraw(false);
        initColumns(context);
    }

    /**
     * Integer arithmetic: viewHeight 100 and speed 40 give 400, which DigitColumn turns into 4000
     * ms per cycle. The shift dimensions must be nonzero, since integer division by zero throws
     * ArithmeticException.
     */
    private long computeDuration(int speed) {
        return viewHeight * 160 / speed;
    }

    private void initColumns(Context context) {
        // create digit columns
        digitColumns = new ArrayList<>();
        int speed = context.getResources().getDimensionPixelOffset(R.dimen.migration_receiver_shift_a);
        DigitColumn digitColumn = new DigitColumn(computeDuration(speed));
        digitColumns.add(digitColumn);
        speed = context.getResources().getDimensionPixelOffset(R.dimen.migration_receiver_shift_b);
        digitColumn = new DigitColumn(computeDuration(speed));
        digitColumns.add(digitColumn);
        speed = context.getResources().getDimensionPixelOffset(R.dimen.migration_receiver_shift_c);
        digitColumn = new DigitColumn(computeDuration(speed));
        digitColumns.add(digitColumn);
        speed = context.getResources().getDimensionPixelOffset(R.dimen.migration_receiver_shift_d);
        digitColumn = new DigitColumn(computeDuration(speed));
        digitColumns.add(digitColumn);
        columnCount = digitColumns.size();

        // setup the blank text string
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < columnCount; ++i) {
            builder.append("0");
        }
        blankText = builder.toString();

        int featherHeight = context.getResources().getDimensionPixelOffset(R.dimen.migration_receiver_code_feather_height);
        int solidColor = SystemUtils.getColorCompat(context, R.color.migration_receiver_backgroud_color);
        int transColor = SystemUtils.getColorCompat(context, R.color.migration_receiver_backgroud_color_transparent);

        topPaint = new Paint();
        // The top band fades from the background color to transparent over featherHeight pixels
        // and the bottom band does the reverse; CLAMP keeps the inner part of each drawn half
        // transparent.
        Shader topShader = new LinearGradient(0, 0, 0, featherHeight, new int[]{solidColor, transColor}, null, Shader.TileMode.CLAMP);
        topPaint.setShader(topShader);
        bottomPaint = new Paint();
        Shader bottomShader = new LinearGradient(0, viewHeight - featherHeight, 0, viewHeight, new int[]{transColor, solidColor}, null, Shader.TileMode.CLAMP);
        bottomPaint.setShader(bottomShader);
    }

    public void setCharSpace(int space) {
        charSpace = space;
        invalidate();
    }

    /**
     * The listener gets the requested value even when an unknown one falls back to idle, so it can
     * differ from the stored mode.
     */
    public void setMode(int mode) {
        Logger.debug(TAG, "setMode : " + mode);
        switch (mode) {
            case 0:
                showIdle();
                break;
            case 1:
                startScrolling();
                break;
            case 2:
                showInputDigits();
                break;
            default:
                showIdle();
                break;
        }
        if (modeChangeListener != null) {
            modeChangeListener.onModeChanged(mode);
        }
    }

    public void setOnModeChangeListener(ModeChangeListener l) {
        modeChangeListener = l;
    }

    /**
     * The text must have at least columnCount characters, or charAt throws; each character is read
     * as a digit by subtracting '0'. Free scrolling stops first so the roll starts from the
     * columns' current positions.
     */
    private void showInputDigits() {
        mode = 2;
        setColumnsRunning(false);
        CharSequence s = getText();
        for (int i = 0; i < columnCount; ++i) {
            int d = s.charAt(i) - '0';
            digitColumns.get(i).setTarget(d);
        }
        runModeAnimator(true);
    }

    private void showIdle() {
        mode = 0;
        setColumnsRunning(false);
        runModeAnimator(false);
    }

    /**
     * start() runs each column animator from its beginning, so scrolling resumes from value 0.
     */
    private void startScrolling() {
        mode = 1;
        setColumnsRunning(true);
        runModeAnimator(false);
    }

    private void drawStaticText(Canvas canvas) {
        Paint paint = getPaint();
        // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down by half the glyph height, centering the text vertically.
        float baseline = canvas.getHeight() / 2 - (paint.descent() / 2 + paint.ascent() / 2);
        CharSequence s = getText();
        if (s == null) {
            return;
        }
        float charWidth = paint.measureText("0");
        int textLength = s.length();
        float viewWidth = canvas.getWidth();
        float totalWidth = paint.measureText(s.toString());
        // Centers the whole run including gaps, then places each character at a fixed step of the
        // width of '0' plus charSpace; this matches the measured total when every character is as
        // wide as '0'.
        float startX = (viewWidth - totalWidth - charSpace * (textLength - 1)) / 2;
        for (int i = 0; i < textLength; ++i) {
            canvas.drawText(String.valueOf(s.charAt(i)), startX + (charWidth + charSpace) * i, baseline, paint);
        }
    }

    private void drawScrollingDigits(Canvas canvas) {
        CharSequence s = getText();
        if (s == null) {
            return;
        }
        Paint paint = getPaint();
        float charWidth = paint.measureText("0");
        float baseline = canvas.getHeight() / 2 - (paint.descent() / 2 + paint.ascent() / 2);
        float viewWidth = canvas.getWidth();
        float totalWidth = paint.measureText(blankText);
        float startX = (viewWidth - totalWidth - charSpace * (columnCount - 1)) / 2;
        canvas.save();
        for (int i = 0; i < columnCount; ++i) {
            DigitColumn digitColumn = digitColumns.get(i);
            // Digit j sits at baseline + (10 * value - j) * viewHeight, so index 10 * value lands
            // on the baseline; for example, value 0.7 puts the 7 there, with its neighbours one
            // slot above and below.
            float y = baseline + digitColumn.value * viewHeight * 10;
            float x = startX + (charWidth + charSpace) * i;
            for (int j = 0; j < digitSequence.length(); ++j) {
                String c = digitSequence.substring(j, j + 1);
                canvas.drawText(c, x, y - viewHeight * j, paint);
            }
        }
        canvas.restore();
        // The fades are drawn after the digits so they cover them at the top and bottom edges.
        canvas.drawRect(0, 0, getMeasuredWidth(), viewHeight / 2, topPaint);
        canvas.drawRect(0, viewHeight / 2, getMeasuredWidth(), viewHeight, bottomPaint);
    }

    /**
     * Passing true starts a fresh one-second roll from progress 0; passing false cancels and drops
     * the current roll, if there is one.
     */
    private void runModeAnimator(boolean isStart) {
        if (isStart) {
            // A roll still running is stopped first, so only one animator advances the columns.
            runModeAnimator(false);
            progress = 0;
            modeAnimator = ValueAnimator.ofFloat(0, 1);
            modeAnimator.setDuration(1000);
            modeAnimator.setRepeatCount(0);
            modeAnimator.setInterpolator(new LinearInterpolator());
            modeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    for (int i = 0; i < columnCount; ++i) {
                        // Advancing by the delta makes the total added per column equal its speed
                        // once progress reaches 1, so each column ends on its target.
                        digitColumns.get(i).advance(value - progress);
                    }
                    progress = value;
                    invalidate();
                }
            });
            // Both end and cancel return to mode 0 and report it to the listener; a roll that
            // setMode stops itself is detached first and reports nothing.
            modeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mode = 0;
                    setColumnsRunning(false);
                    if (modeChangeListener != null) {
                        modeChangeListener.onModeChanged(mode);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mode = 0;
                    setColumnsRunning(false);
                    if (modeChangeListener != null) {
                        modeChangeListener.onModeChanged(mode);
                    }
                }
            });
            modeAnimator.start();
        } else {
            if (modeAnimator != null) {
                modeAnimator.removeAllListeners();
                modeAnimator.cancel();
                modeAnimator = null;
            }
        }
    }

    /**
     * Stopping cancels only running animators; each column's value field keeps the last position
     * it was given.
     */
    private void setColumnsRunning(boolean running) {
        if (running) {
            for (int i = 0; i < columnCount; ++i) {
                digitColumns.get(i).animator.start();
            }
        } else {
            for (int i = 0; i < columnCount; ++i) {
                ValueAnimator valueAnimator = digitColumns.get(i).animator;
                if (valueAnimator.isRunning()) {
                    valueAnimator.cancel();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (mode) {
            case 0:
                // With no spacing, normal TextView drawing is enough; custom drawing is needed
                // only to insert gaps.
                if (charSpace > 0) {
                    drawStaticText(canvas);
                } else {
                    super.onDraw(canvas);
                }
                break;
            case 1:
            case 2:
                drawScrollingDigits(canvas);
                break;
            default:
                mode = 0;
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the normal measure pass, while height is always viewHeight, whatever
        // the layout asks for.
        this.setMeasuredDimension(getMeasuredWidth(), viewHeight);
    }
}
