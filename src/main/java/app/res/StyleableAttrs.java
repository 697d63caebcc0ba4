package app.res;

/**
 * Attribute id arrays for reading styled attributes, with index constants that point into them.
 */
public final class StyleableAttrs {
    /**
     * Index constants count from zero, so highIndex 2 reads the third entry of an array.
     */
    public static final int highIndex = 2;
    public static final int lowIndex = 0;
    public static final int midIndex = 1;
    public static final int[] layoutAttrs;
    public static final int[] customAttrs;
    public static final int[] colorAttrs;
    public static final int[] dividerAttrs;
    public static final int[] dialogAttrs;
    public static final int[] textAttrs;
    public static final int[] sizeAttrs;

    /**
     * firstIndex and secondIndex reuse positions 0 and 1 and must stay within the length of the
     * array they index.
     */
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;

    static {
        // Each array is in ascending order, so keep that order when adding ids.
        layoutAttrs = new int[]{
            16843173,
            16843551,
            16844359,
            2130968659,
            2130969225
        };
        customAttrs = new int[]{
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969110,
            2130969111
        };
        colorAttrs = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969103,
            2130969112,
            2130969113,
            2130969114,
            2130970288
        };
        dividerAttrs = new int[]{
            16842755,
            16842960,
            16842961
        };
        // dialogAttrs repeats the first and third entries of dividerAttrs, so its indexes differ
        // for the same id.
        dialogAttrs = new int[]{
            16842755,
            16842961
        };
        textAttrs = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
        };
        // sizeAttrs starts with the same id as the first entry of layoutAttrs.
        sizeAttrs = new int[]{
            16843173,
            16844052
        };
    }
}
