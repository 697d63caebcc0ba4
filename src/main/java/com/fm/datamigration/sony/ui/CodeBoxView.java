package com.fm.datamigration.sony.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.fm.datamigration.sony.R;

import app.util.SystemUtils;

public class CodeBoxView extends View {

    private int boxColor;

    private int lineWidth;

    private int step;

    private int boxWidth;

    private int boxHeight;

    private int cornerRadius;

    private Drawable background;

    public CodeBoxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Paint paint;

    private RectF rect = new RectF();


    @Override
    protected void onDraw(Canvas canvas) {
        // Four boxes of equal width, separated by "step" and centred with half a step on each side
        // Integer division. With boxWidth 400 and step 20, each box is 80 wide and the boxes start
        // at 10, 110, 210 and 310. The last one ends at 390, leaving half a step on the right as
        // well.
        int boxClipWidth = (boxWidth / 4 - step);
        int xPos = step/2;
        int yPos = 0;

        for (int i = 0; i<4; i++) {
            rect.left = xPos;
            rect.top = yPos;
            rect.right = xPos + boxClipWidth;
            rect.bottom = yPos + boxHeight;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            xPos += step + boxClipWidth ;
        }
    }


    public CodeBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boxColor = SystemUtils.getColorCompat(context, R.color.migration_sender_code_box);
        lineWidth =  getResources().getDimensionPixelOffset(R.dimen.migration_sender_code_box_line_width);
        // Adds the line width to the gap, because a FILL_AND_STROKE shape grows by half the stroke
        // on each side; the visible gap between boxes then stays at the space dimension.
        step = getResources().getDimensionPixelOffset(R.dimen.migration_sender_code_box_space) + lineWidth;
        boxWidth = getResources().getDimensionPixelOffset(R.dimen.migration_sender_code_box_width);
        boxHeight = getResources().getDimensionPixelOffset(R.dimen.migration_sender_code_box_height);
        cornerRadius = getResources().getDimensionPixelOffset(R.dimen.migration_sender_code_box_corners);
        background = SystemUtils.getDrawableCompat(context, R.drawable.migration_sender_code_box);
        paint = new Paint();
        paint.setColor(boxColor);
        paint.setStrokeWidth(lineWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Must come after setColor, which replaces the alpha with the alpha of the colour.
        paint.setAlpha(65);

    }
}
