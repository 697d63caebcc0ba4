package app.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Lays the typed code out over the code boxes: the span covers the whole text and takes the
 * width of the box row, and character i is drawn centred in box i of count equal boxes.
 */
public class CodeBoxSpan extends ReplacementSpan {
    private final Config config;

    public CodeBoxSpan(Config config) {
        this.config = config;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return config.boxWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        int count = Math.max(config.count, 1);
        float cell = config.boxWidth / (float) count;
        for (int i = start; i < end && i - start < count; i++) {
            float left = x + (i - start) * cell + (cell - config.charWidth) / 2;
            canvas.drawText(text, i, i + 1, left, y, paint);
        }
    }

    /** The box row: number of boxes, width of one character, and width of the whole row. */
    public static class Config {
        public int count;
        public float charWidth;
        public int boxWidth;
    }
}
