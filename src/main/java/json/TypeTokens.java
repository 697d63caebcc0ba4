package json;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson types of the JSON kept in preferences.
 */
public final class TypeTokens {

    private TypeTokens() {
    }

    /**
     * The contacts' index pairs: [[start, end], ...].
     */
    public static Type indexPairsType() {
        return new TypeToken<List<List<Integer>>>() {
        }.getType();
    }
}
