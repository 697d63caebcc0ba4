package contacts;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An iCloud contact: its name and its phone numbers. In the saved contacts text each contact is
 * one JSON object, {"name": ..., "phones": [{"label": ..., "number": ...}]}, found through its
 * [start, end) index pair.
 */
public class ContactPair {

    private String name;

    @SerializedName("phones")
    private List<NumberPair> numbers;

    public ContactPair() {
    }

    public ContactPair(String name, List<NumberPair> numbers) {
        this.name = name;
        this.numbers = numbers;
    }

    public String getName() {
        return name;
    }

    public List<NumberPair> getNumbers() {
        return numbers;
    }

    /**
     * Cuts the text at each [start, end) pair and parses each piece as one contact. Pairs that
     * do not fit the text, or pieces that do not parse, are left out.
     */
    public static List<ContactPair> fromIndexPairs(String text, List indexPairs) {
        List<ContactPair> pairs = new ArrayList<>();
        if (text == null || indexPairs == null) {
            return pairs;
        }
        Gson gson = new Gson();
        for (Object o : indexPairs) {
            if (!(o instanceof List) || ((List) o).size() < 2) {
                continue;
            }
            int start = ((Number) ((List) o).get(0)).intValue();
            int end = ((Number) ((List) o).get(1)).intValue();
            if (start < 0 || end > text.length() || start >= end) {
                continue;
            }
            try {
                ContactPair pair = gson.fromJson(text.substring(start, end), ContactPair.class);
                if (pair != null) {
                    pairs.add(pair);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return pairs;
    }
}
