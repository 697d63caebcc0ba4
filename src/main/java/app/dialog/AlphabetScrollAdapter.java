/*
 * Feeds a fast-scroll letter bar. A scroll fraction picks a letter from a string resource, and
 * that letter maps to the first row whose item starts with it. buildLetterIndex runs once in the
 * constructor over items, storing a first row index and a cycled color for each distinct first
 * letter. d chooses the letter shown, falling back to the nearest earlier letter that has rows,
 * and c turns that same letter into a row index.
 */
package app.dialog;

import android.content.Context;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import flyme.support.v7.widget.RecyclerFastScrollLetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Use {@link RecyclerFastScrollLetter.c_2} to provide letters information for
 * the fast scroller.
 */
public class AlphabetScrollAdapter extends ActionDetailAdapter implements RecyclerFastScrollLetter.c_2 {
    /**
     * For each first letter, the index of its first row; later rows with the same letter don't
     * overwrite it.
     */
    private final Map<String, Integer> letterIndexMap = new HashMap<>();
    /**
     * Colors are handed out in order of first appearance and cycle: with 3 colors, the fourth
     * distinct letter gets colors[0] again.
     */
    private Map<String, String> letterColorMap = new HashMap<>();
    private String letters;

    public AlphabetScrollAdapter(Context context, ActionBase action) {
        super(context, action);

        letters = this.context.getString(R.string.migration_fast_scroller_letter);
        buildLetterIndex();
    }

    private float clamp(float min, float max, float value) {
        return Math.min(Math.max(min, value), max);
    }

    private String letterAt(float position) {
        return String.valueOf(letters.charAt(indexForPosition(position)));
    }

	private void buildLetterIndex() {
        String[] colors = context.getResources().getStringArray(R.array.migration_fast_scroller_colors);
        int colorCount = 0;
        for (int i = 0; i < items.size(); i++) {
            String firstLetter = String.valueOf(items.get(i).firstLetter);
            if (letterIndexMap.get(firstLetter) == null) {
                letterIndexMap.put(firstLetter, i);
                letterColorMap.put(firstLetter, colors[colorCount % colors.length]);
                colorCount++;
            }
        }
    }

    @Override
    public int c(float position) {
        String letter = d(position);
        Integer index = letterIndexMap.get(letter);
        if (index == null) {
            return 0;
        }

        return index;
    }

    @Override
    public String d(float position) {
        String letter = letterAt(position);
        Integer pos = letterIndexMap.get(letter);
        if (pos == null) {
            int index = letters.indexOf(letter);
            String preLetter = null;
            for (int i = index - 1; i >= 0; i--) {
                preLetter = String.valueOf(letters.charAt(i));
                pos = letterIndexMap.get(preLetter);
                if (pos != null) {
                    break;
                }
            }

            if (pos == null) {
                return String.valueOf(items.get(0).firstLetter);
            }
            return preLetter;
        }
        return letter;
    }

    /**
     * Get the index in letters for the position
     *
     * @param position should be [0, 1]
     * @return the letter's index in letters
     */
    private int indexForPosition(float position) {
        // Example with 26 letters: 0.5 gives 13, and 1.0 gives 26, which is clamped to 25.
        // Negative positions clamp to 0.
        return (int) clamp(0, letters.length() - 1, position * letters.length());
    }

    public Map<String, String> getLetterColors() {
        return letterColorMap;
    }
}
