// Stand-in for the Flyme vendor flyme.support.v7.widget.RecyclerFastScrollLetter.
package flyme.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * A letter bar beside a list. Touching it at a fraction of its height asks the list's adapter
 * (a {@link c_2}) for the letter and the first row there, scrolls the list to that row and shows
 * the letter in a bubble coloured from the colour set.
 */
public class RecyclerFastScrollLetter extends View {
    private RecyclerView recyclerView;
    private final Map<String, String> colorSet = new HashMap<>();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String currentLetter;
    private float touchY;

    public RecyclerFastScrollLetter(Context context) {
        this(context, null);
    }

    public RecyclerFastScrollLetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setRecyclerView(RecyclerView view) {
        recyclerView = view;
    }

    /** Letter to colour string (for example "#FF8800"). */
    public void setBackgroundColorSet(Map<String, String> colors) {
        colorSet.clear();
        if (colors != null) {
            colorSet.putAll(colors);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || !(recyclerView.getAdapter() instanceof c_2) || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchY = Math.max(0, Math.min(event.getY(), getHeight()));
                float fraction = touchY / getHeight();
                c_2 letters = (c_2) recyclerView.getAdapter();
                currentLetter = letters.d(fraction);
                int position = letters.c(fraction);
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentLetter = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        canvas.drawRoundRect(w / 3, 0, w * 2 / 3, getHeight(), w / 6, w / 6, trackPaint);
        if (currentLetter != null) {
            int color = Color.DKGRAY;
            String value = colorSet.get(currentLetter);
            if (value != null) {
                try {
                    color = Color.parseColor(value);
                } catch (IllegalArgumentException e) {
                    color = Color.DKGRAY;
                }
            }
            bubblePaint.setColor(color);
            float radius = w / 2;
            float cy = Math.max(radius, Math.min(touchY, getHeight() - radius));
            canvas.drawCircle(w / 2, cy, radius, bubblePaint);
            canvas.drawText(currentLetter, w / 2, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /** The letters of a list: c = first row for a fraction of the bar, d = letter there. */
    public interface c_2 {
        int c(float position);

        String d(float position);
    }
}
